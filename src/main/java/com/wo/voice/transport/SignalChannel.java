package com.wo.voice.transport;

import com.wo.lib.net.UdpClient;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One accepted control connection. Media goes as UDP datagrams to the peer's address when the
 * transport names one (Wi-Fi); otherwise it shares the connection's stream (USB, Bluetooth).
 */
public class SignalChannel {
	private final InputStream mInput;
	private final OutputStream mOutput;
	private final Closeable mConnection;
	private final String mMediaHost;

	SignalChannel(InputStream input, OutputStream output, Closeable connection, String mediaHost) {
		mInput = input;
		mOutput = output;
		mConnection = connection;
		mMediaHost = mediaHost;
	}

	public InputStream getInputStream() throws IOException {
		return mInput;
	}

	public OutputStream getOutputStream() throws IOException {
		return mOutput;
	}

	public void close() throws IOException {
		mConnection.close();
	}

	/**
	 * @param port the peer's UDP port; unused when media shares the connection
	 */
	public MediaChannel getMediaChannel(int port) throws IOException {
		if (mMediaHost == null) {
			return new MediaChannel(mOutput);
		}
		UdpClient client = new UdpClient(mMediaHost, port);
		if (!client.open()) {
			throw new IOException("Cannot open UDP to " + mMediaHost + ":" + port);
		}
		return new MediaChannel(client);
	}
}
