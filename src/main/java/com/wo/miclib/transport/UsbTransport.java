package com.wo.miclib.transport;

import android.os.Handler;

/**
 * The USB server of the older service; each client reaches the handler as an Endpoint.
 */
public class UsbTransport extends com.wo.voice.transport.UsbTransport {
	public UsbTransport(Handler handler, int port) {
		super(Endpoint.listener(handler), port);
	}

	public boolean start() {
		return startListening();
	}

	public void stop() {
		stopListening();
	}
}
