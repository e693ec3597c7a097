/*
 * Tests the native Opus encoder and decoder and the resampler by feeding them a generated sine
 * tone and checking that the output keeps the tone's frequency and level. tone builds input frames
 * from a running sample offset, so consecutive frames join without a phase jump, and measure
 * estimates frequency from sign changes and level as RMS. Each test opens its encoder, decoder or
 * resampler before feeding it.
 */
package com.wo.voice.lib.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like every test that loads the app's JNI libraries: a library loads into one
// class loader per JVM, and Robolectric's sandbox is the one they share.
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
	/**
	 * Peak amplitude is 8000. start is the index of the first sample in the whole signal, so frame
	 * k passed start k*320 continues the same wave.
	 */
	static short[] tone(double frequency, int rate, int samples, int start) {
		short[] data = new short[samples];
		for (int i = 0; i < samples; i++) {
			data[i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * (start + i) / rate));
		}
		return data;
	}

	/** The frequency from the sign changes, and the RMS level. */
	static double[] measure(short[] data, int rate) {
		int crossings = 0;
		double sum = 0;
		for (int i = 1; i < data.length; i++) {
			if ((data[i - 1] < 0) != (data[i] < 0)) {
				crossings++;
			}
			sum += (double) data[i] * data[i];
		}
		// Each period has two sign changes. For example, 320 samples of 500 Hz at 16000 give about
		// 20 crossings, and 20*16000/2/320 = 500. A sine of peak 8000 has an RMS of 8000/√2, about
		// 5657.
		return new double[] {crossings * rate / 2.0 / data.length, Math.sqrt(sum / data.length)};
	}

	@Test
	public void opusCarriesAToneThroughEncoderAndDecoder() {
		// 16000 Hz, mono, 20 ms frames, which is 320 samples per frame.
		OpusEncoder encoder = new OpusEncoder(16000, 1, 20);
		assertTrue(encoder.open());
		OpusDecoder decoder = new OpusDecoder();
		decoder.open();
		byte[] packet = new byte[1024];
		short[] decoded = null;
		// Ten frames are run, and only the last decoded frame is kept for measuring.
		for (int frame = 0; frame < 10; frame++) {
			// The packet is written from byte 6 of the buffer, and the decoder is given the same
			// offset and the returned length.
			int length = encoder.encode(tone(500, 16000, 320, frame * 320), 0, 320, packet, 6);
			assertTrue(length > 0);
			decoded = decoder.decode(packet, 6, length);
		}
		encoder.close();
		decoder.close();
		assertEquals(320, decoded.length);
		double[] measured = measure(decoded, 16000);
		// Loose tolerances (60 Hz, 1500 in level) because the codec is lossy.
		assertEquals(500, measured[0], 60);
		assertEquals(8000 / Math.sqrt(2), measured[1], 1500);
	}

	@Test
	public void opusRefusesRatesAndFramesItCannotEncode() {
		// open reports an unusable rate (44100) or frame length (30 ms) by returning false rather
		// than throwing.
		assertFalse(new OpusEncoder(44100, 1, 20).open());
		assertFalse(new OpusEncoder(16000, 1, 30).open());
	}

	@Test
	public void resamplerTurnsOneFrameAt44100Into320SamplesOfTheSameTone() {
		// At 44100 Hz a 20 ms frame is 882 samples, which becomes the 320 output samples at 16000
		// Hz.
		Resampler resampler = new Resampler(44100, 16000);
		resampler.open();
		short[] out = new short[320];
		for (int frame = 0; frame < 5; frame++) {
			assertTrue(resampler.process(tone(500, 44100, 882, frame * 882), 0, 882, out));
		}
		resampler.close();
		double[] measured = measure(out, 16000);
		assertEquals(500, measured[0], 60);
		assertEquals(8000 / Math.sqrt(2), measured[1], 1000);
		// A nonzero tail shows the output frame is filled to its end rather than left short.
		assertTrue(out[319] != 0 || out[318] != 0);
	}

	@Test
	public void resamplerCopiesWhenTheRatesAreEqual() {
		// With equal rates the output must match the input sample for sample.
		Resampler resampler = new Resampler(16000, 16000);
		resampler.open();
		short[] in = tone(500, 16000, 320, 0);
		short[] out = new short[320];
		assertTrue(resampler.process(in, 0, 320, out));
		assertArrayEquals(in, out);
	}
}
