/*
 * Encodes PCM frames to Opus through the native codec-o library, loaded when the class is first
 * used.
 */
package com.wo.voice.lib.audio;

public class OpusEncoder implements VoiceEncoder {
	static {
		System.loadLibrary("codec-o");
	}

	private static final int MAX_INPUT_SAMPLES = 2560;

	private int samplingRate;
	private int channels;
	private int frameDuration;

	public OpusEncoder(int rate, int ch, int duration) {
		samplingRate = rate;
		channels = ch;
		frameDuration = duration;
	}

	/**
	 * Accepts only 8, 12, 16, 24 or 48 kHz, one channel and 20 or 40 ms frames; otherwise returns
	 * false without calling native init.
	 */
	@Override
	public boolean open() {
		boolean ret = false;
		switch (samplingRate) {
		case 8000:
		case 12000:
		case 16000:
		case 24000:
		case 48000:
			break;
		default:
			return ret;
		}
		if (channels == 1 && (frameDuration == 20 || frameDuration == 40)) {
			initNative(samplingRate, channels, frameDuration);
			ret = true;
		}
		return ret;
	}

	@Override
	public void close() {
		deinitNative();
	}

	@Override
	public int encode(short[] data, int offset, int samplesPerFrame, byte[] out, int outOffset) {
		if (data.length > MAX_INPUT_SAMPLES) {
			return 0;
		} else {
			return encodeNative(data, offset, samplesPerFrame, out, outOffset);
		}
	}

	private native boolean initNative(int samplingRate, int channels, int frameDuration);

	private native void deinitNative();

	private native int encodeNative(short[] data, int offset, int samplesPerFrame, byte[] out, int outOffset);
}
