/*
 * Implements the encoder interface without compression, copying each sample out as two bytes.
 */
package com.wo.voice.lib.audio;

public class NullEncoder implements VoiceEncoder {
	public final int SAMPLES_PER_FRAME_8K = 160;

	public NullEncoder() {
	}

	@Override
	public boolean open() {
		return true;
	}

	@Override
	public void close() {
	}

	@Override
	public int encode(short[] data, int offset, int samplesPerFrame, byte[] out, int outOffset) {
		int outIndex = 0;
		int inIndex = 0;

		// Write each sample as little-endian 16-bit PCM
		for (int i = 0; i < samplesPerFrame; i++) {
			out[outOffset + (outIndex++)] = ((byte) (data[inIndex + offset] & 0xff));
			out[(outOffset + outIndex++)] = ((byte) (data[inIndex + offset] >> 8));
			inIndex++;
		}

		return samplesPerFrame * 2;
	}
}
