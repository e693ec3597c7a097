/*
 * Encodes sample arrays into packet bytes written at a given offset.
 */
package com.wo.voice.lib.audio;

public interface VoiceEncoder {

	boolean open();
	int encode(short[] audioSamples, int audioOffset, int sampleCount, byte[] encodedPacket, int packetOffset);
	void close();
}
