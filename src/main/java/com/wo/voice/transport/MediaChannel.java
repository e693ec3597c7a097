package com.wo.voice.transport;

import com.wo.lib.net.UdpClient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Carries media frames: each frame is one UDP datagram, or one write on a connection's stream.
 * Closing a stream channel leaves the connection open.
 */
public class MediaChannel {
	private final OutputStream mStream;
	private final UdpClient mUdpClient;

	public MediaChannel(OutputStream stream) {
		mStream = stream;
		mUdpClient = null;
	}

	MediaChannel(UdpClient udpClient) {
		mStream = null;
		mUdpClient = udpClient;
	}

	public void writeFrame(byte[] frame, int offset, int length) throws IOException {
		if (mUdpClient != null) {
			mUdpClient.send(frame, offset, length);
		} else {
			mStream.write(frame, offset, length);
			mStream.flush();
		}
	}

	public void close() {
		if (mUdpClient != null) {
			mUdpClient.close();
		}
	}
}
