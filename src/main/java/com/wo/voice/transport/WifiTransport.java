package com.wo.voice.transport;

/**
 * Listens on all interfaces; media goes as UDP to the control peer's address.
 */
public class WifiTransport extends SocketTransport {
	public WifiTransport(TransportListener listener, int port) {
		super(listener, port, null, true);
	}
}
