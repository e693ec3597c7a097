/*
 * Holds a handle from native code: open stores it, send passes it with a byte range, and close
 * hands it back once and resets it.
 */
package com.wo.lib.net;

public class UdpClient {
	
	private String host;
	private int port;
	/**
	 * Holds -1 until an open succeeds, and again after a failed open or a close.
	 */
	private int socket = -1;
	
	static {
		// Runs at class initialization, before any native method can be called.
		System.loadLibrary("udp");
	}
	
	public UdpClient(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public void send(byte[] buf, int offset, int len) {
		// Before open or after close, this passes -1 as the handle.
		sendDataNative(socket, buf, offset, len);
	}
	
	public boolean open() {
		socket = openClientSockNative(host, port);
		return socket != -1;
	}
	
	public void close() {
		if (socket != -1) {
			closeNative(socket);
			socket = -1;
		}
	}
	
	private native int openClientSockNative(String host, int port);
	private native void closeNative(int sock);
	private native void sendDataNative(int socket, byte[] buf, int offset, int len);
}
