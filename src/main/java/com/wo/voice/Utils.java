/*
 * Static helpers for debug logging: a timestamped log line, a decimal dump of at most 32 bytes,
 * and conversion of an int holding an IPv4 address to dotted text.
 */
package com.wo.voice;

import android.util.Log;

import java.util.Calendar;

public final class Utils {
	static final String TAG = "Utils";
	static final boolean D = false;
	public static final int MAX_JPEG_FRAME_SIZE = 200*1024; // 200K
	
	public static void logCurrentTime(String name) {
		long time = Calendar.getInstance().getTimeInMillis();
		Log.d("Now", name + time);
		
	}
	
	public static void dump(byte a[], int ofs, int length) {
		StringBuffer sb = new StringBuffer();
		// Caps the output at 32 values and starts a new log line after every 16.
		int len = Math.min(length, 32);
		for (int i = 0; i < len; i++) {
			if (i % 16 == 0 && i != 0) {
				Log.d("Array3: ", sb.toString());
				sb = new StringBuffer();
			}
			sb.append(a[i + ofs] & 0xFF);
			sb.append('\t');
		}
		Log.d("Array: ", sb.toString());
	}
	
	public static String ip2s(int address) {
		int unsignedByte = 0xff;
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < 32; i +=8) {
			if (i != 0)
				sb.append('.');
			int b = (address >> i) & unsignedByte;
			sb.append(b);
		}
		
		return sb.toString();
	}
}
