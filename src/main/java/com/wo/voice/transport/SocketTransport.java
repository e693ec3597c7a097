package com.wo.voice.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP server on the control port.
 */
class SocketTransport extends Transport {
	private final int mPort;
	private final InetAddress mBindAddress;
	private final boolean mUdpMedia;
	private ServerSocket mServerSocket;

	/**
	 * @param bindAddress where to listen; null for all interfaces
	 * @param udpMedia whether media goes as UDP to the peer rather than over the connection
	 */
	SocketTransport(TransportListener listener, int port, InetAddress bindAddress, boolean udpMedia) {
		super(listener);
		mPort = port;
		mBindAddress = bindAddress;
		mUdpMedia = udpMedia;
	}

	@Override
	void open() throws IOException {
		mServerSocket = new ServerSocket(mPort, 1, mBindAddress);
	}

	@Override
	SignalChannel accept() throws IOException {
		Socket socket = mServerSocket.accept();
		socket.setTcpNoDelay(true);
		String mediaHost = mUdpMedia ? socket.getInetAddress().getHostAddress() : null;
		return new SignalChannel(socket.getInputStream(), socket.getOutputStream(), socket, mediaHost);
	}

	@Override
	void closeServer() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
			// do nothing
		}
	}
}
