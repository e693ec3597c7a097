/*
 * Wraps native Opus decoding from the codec-o library loaded with the class; open() and close()
 * call native init and deinit, and decode() returns the native samples.
 */
package com.wo.voice.lib.audio;

public class OpusDecoder {
	static {
		System.loadLibrary("codec-o");
	}

	public final int SAMPLES_PER_FRAME_16K = 320;

	public OpusDecoder() {
	}

	public void open() {
		initNative();
	}

	public void close() {
		deinitNative();
	}

	public short[] decode(byte[] in, int offset, int length) {
		return decodeNative(in, offset, length);
	}

	private native boolean initNative();

	private native void deinitNative();

	private native short[] decodeNative(byte[] in, int offset, int length);
}
