package com.wo.miclib.transport;

import android.os.Handler;

/**
 * The Wi-Fi server of the older service; each client reaches the handler as an Endpoint.
 */
public class WifiTransport extends com.wo.voice.transport.WifiTransport {
	public WifiTransport(Handler handler, int port) {
		super(Endpoint.listener(handler), port);
	}

	public boolean start() {
		return startListening();
	}

	public void stop() {
		stopListening();
	}
}
