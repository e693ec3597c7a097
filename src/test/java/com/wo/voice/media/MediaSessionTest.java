/*
 * Checks that a media session whose codec cannot open still ends. For protocol versions 2 through
 * 4, with each bad codec and rate pair, startStreaming must close the channel within five seconds.
 * The channel is an anonymous subclass that counts a latch down on close, so that call is the only
 * thing observed.
 */
package com.wo.voice.media;

import static org.junit.Assert.assertTrue;

import com.wo.voice.Settings;
import com.wo.voice.transport.MediaChannel;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
	@Test
	public void aCodecThatCannotOpenEndsTheStreamAndClosesItsChannel() throws Exception {
		Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
		// An unknown codec, and Opus at a rate it does not take.
		int[][] codecAndRate = {{5, 16000}, {2, 44100}};
		for (int version = 2; version <= 4; version++) {
			for (int[] c : codecAndRate) {
				CountDownLatch closed = new CountDownLatch(1);
				MediaChannel channel = new MediaChannel(new ByteArrayOutputStream()) {
					@Override
					public void close() {
						closed.countDown();
					}
				};
				// Arguments are protocol version, channel, settings, sample rate, 20 ms frames and
				// codec id.
				MediaSessionFactory.getMediaSession(version, channel, settings, c[1], 20, c[0]).startStreaming();
				// Waiting on the latch lets the close happen on another thread. The message names
				// the failing pair.
				assertTrue("protocol " + version + ", codec " + c[0], closed.await(5, TimeUnit.SECONDS));
			}
		}
	}
}
