package com.wo.miclib;

import android.os.Handler;
import android.os.Message;

import com.wo.miclib.transport.Endpoint;

/**
 * Runs on the service's thread what the transports and the streamer report.
 */
class ServiceHandler extends Handler {
	private final VoiceService service;

	ServiceHandler(VoiceService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Endpoint.CONNECTED:
			Endpoint endpoint = (Endpoint) msg.obj;
			// Only a started server with no client streams: maxConcurrent is 1, so a second
			// connection is closed.
			if (service.state == VoiceService.STATE_SERVER_STARTED)
				service.startStreaming(endpoint);
			else
				endpoint.close();
			break;
		case AudioStreamer.STREAM_ENDED:
			// An end reported after the server stopped changes nothing.
			if (service.state == VoiceService.STATE_SERVER_CONNECTED)
				service.onStreamingStopped();
			break;
		}
	}
}
