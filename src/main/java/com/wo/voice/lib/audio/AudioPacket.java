/*
 * Holds one frame of 16-bit samples with its sequence number and capture timestamp, and scales the
 * samples in place for volume steps.
 */
package com.wo.voice.lib.audio;

public class AudioPacket {
	/**
	 * Returns a frame of zero samples, e.g. 8000 Hz and 20 ms give 160, with sequence and
	 * timestamp 0.
	 */
	public static AudioPacket genSilencePacket(int samplingRate, int duration) {
		int samplesPerFrame = samplingRate * duration / 1000;
		short[] data = new short[samplesPerFrame];
		for (short v : data) {
			v = 0x00;
		}
		return new AudioPacket(0, 0, data);
	}

	private short[] mSamples;
	private int mSequence;
	private int mTimeStamp;

	public AudioPacket(int seq, int ts, short[] data) {
		this(seq, ts, data, 0, data.length);
	}

	/**
	 * Copies count samples from data starting at offset, so the caller may reuse its array.
	 */
	public AudioPacket(int seq, int ts, short[] data, int offset, int count) {
		mSequence = seq;
		mTimeStamp = ts;
		mSamples = new short[count];
		System.arraycopy(data, offset, mSamples, 0, count);
	}

	public short[] getSamples() {
		return mSamples;
	}

	public int getSequence() {
		return mSequence;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

	// Adjust audio volume in a non linear way.
	public void adjustVolume(int stepId) {
		switch (stepId) {
		case 0:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] = 0x00;
			}
			return;
		case 1:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] >>= 4;
			}
			return;
		case 2:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] >>= 3;
			}
			return;
		case 3:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] >>= 2;
			}
			return;
		case 4:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] >>= 1;
			}
			return;
		case 5:
			// Do nothing
			return;
		case 6:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] = shiftLeft(mSamples[i], 1);
			}
			return;
		case 7:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] = shiftLeft(mSamples[i], 2);
			}
			return;
		case 8:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] = shiftLeft(mSamples[i], 3);
			}
			return;
		case 9:
			for (int i = 0; i < mSamples.length; i++) {
				mSamples[i] = shiftLeft(mSamples[i], 4);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Shifts in int and clamps to the short range, e.g. 5000 shifted by 3 is 40000, saturated to
	 * 32767.
	 */
	private short shiftLeft(short sample, int bits) {
		int value = sample << bits;
		if (value > 0x7fff) {
			value = 0x7fff;
		}
		if (value < (short) 0x8000) {
			value = 0x8000;
		}
		return (short) value;
	}
}
