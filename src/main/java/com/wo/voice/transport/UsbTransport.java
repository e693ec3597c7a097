package com.wo.voice.transport;

import java.net.InetAddress;

/**
 * Listens on loopback, where adb forwarding brings the PC; media shares the connection.
 */
public class UsbTransport extends SocketTransport {
	public UsbTransport(TransportListener listener, int port) {
		super(listener, port, InetAddress.getLoopbackAddress(), false);
	}
}
