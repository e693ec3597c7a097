/*
 * Wraps a native audio encoder. The constructor only stores the sample rate, channel count and
 * application value, and init passes them to the native side. encode hands PCM samples to native
 * code that writes the encoded bytes into out, and release frees the native state. init is meant
 * to come before encode, and release comes last.
 */
package com.wo.lib.audio;

public class OpusEncoder implements AudioEncoder {
	static {
		System.loadLibrary("codec-o");
	}

	private int sampleRate;
	private int channels;
	private int application;

	private native int encodeNative(short[] pcm, int offset, int samples,
									byte[] out, int outOffset);

	private native boolean initNative(int sampleRate, 
                                      int channels, 
                                      int application);

	private native void deinitNative();

    public OpusEncoder(int sampleRate, int channels, int application) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.application = application;
	}

    @Override
    public int encode(short[] pcm, int offset, int samples,
                       byte[] out, int outOffset) {
        // Input buffers longer than 2560 samples are not encoded.
        if (pcm.length > 2560) 
            return 0; 
        return encodeNative(pcm, offset, samples, out, outOffset);
    }

    @Override
	public void init() {
		initNative(sampleRate, channels, application);
    }

    @Override
	public void release() {
		deinitNative();
    }
}
