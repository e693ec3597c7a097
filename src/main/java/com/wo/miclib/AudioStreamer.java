package com.wo.miclib;

import android.os.Handler;

import com.wo.miclib.transport.Endpoint;
import com.wo.voice.Settings;
import com.wo.voice.media.MediaSession;
import com.wo.voice.media.MediaSessionProtocolV2;
import com.wo.voice.message.Request;
import com.wo.voice.transport.MediaChannel;

import java.io.IOException;

/**
 * Streams the microphone to one client in protocol-2 frames: Opus (codec 2), 20 ms each.
 */
class AudioStreamer {
	static final int STREAM_ENDED = 2;

	private final Handler handler;
	private final Endpoint endpoint;
	private final int sampleRate;
	private final Settings settings;
	private MediaSession session;
	private boolean muted;
	private volatile boolean stopping;

	AudioStreamer(Handler handler, Endpoint endpoint, int sampleRate, Settings settings) {
		this.handler = handler;
		this.endpoint = endpoint;
		this.sampleRate = sampleRate;
		this.settings = settings;
	}

	void start() throws IOException {
		// The session closes its channel when streaming ends. Unless stop() ended it, a write
		// failed (the client left), and the handler hears that the stream ended.
		MediaChannel channel = new MediaChannel(endpoint.getOutputStream()) {
			@Override
			public void close() {
				endpoint.close();
				if (!stopping)
					handler.sendEmptyMessage(STREAM_ENDED);
			}
		};
		session = new MediaSessionProtocolV2(channel, settings, sampleRate, 20, Request.CODEC_OPUS);
		session.startStreaming();
	}

	void stop() {
		stopping = true;
		// Closing the connection first ends a write that blocks on a client that no longer reads.
		endpoint.close();
		session.stopStreaming();
	}

	void setMuted(boolean muted) {
		this.muted = muted;
		session.setMuted(muted);
	}

	boolean isMuted() {
		return muted;
	}
}
