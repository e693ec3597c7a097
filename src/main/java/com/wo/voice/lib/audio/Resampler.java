/*
 * Converts 16-bit sample arrays from one sampling rate to another through a native library, or
 * copies them unchanged when both rates match. Callers open before processing and close
 * afterwards; with equal rates both calls do nothing.
 */
package com.wo.voice.lib.audio;

public class Resampler {

	private int srcRate;
	private int destRate;
	private boolean mImmutable;
	
	public Resampler(int srcSamplingRate, int destSamplingRate) {
		srcRate = srcSamplingRate;
		destRate = destSamplingRate;
		// Equal rates make every later call skip native code.
		mImmutable = (srcRate == destRate);
	}
	
	public void open() {
		if(!mImmutable) {
			initResamplerNative(srcRate, destRate);
		}
	}
	
	public void close() {
		if(!mImmutable) {
			deinitResamplerNative();
		}
	}
	
	public boolean process(short[] srcArray, int srcPos, int srcLen, short[] dest) {
		boolean ret = true;
		if(mImmutable) {
			System.arraycopy(srcArray, srcPos, dest, 0, srcLen);
		} else {
			ret = (resampleNative(srcArray, srcPos, srcLen, dest) > 0);
		} 
		return ret;
	}
	
	private native void initResamplerNative(int srcRate, int destRate);
	private native void deinitResamplerNative();
	private native int resampleNative(short[] srcArray, int srcPos, int srcLen, short[] destArray);

	static {
		System.loadLibrary("codec-s");
	}
}
