package com.wo.miclib.transport;

import android.os.Handler;

import com.wo.voice.transport.SignalChannel;
import com.wo.voice.transport.TransportListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One client connection. The older version has no control protocol: the frames go straight onto
 * the connection, for Wi-Fi too.
 */
public class Endpoint {
	/** The handler's message for a connection a transport accepted; obj is the Endpoint. */
	public static final int CONNECTED = 1;

	private final SignalChannel mChannel;

	Endpoint(SignalChannel channel) {
		mChannel = channel;
	}

	public OutputStream getOutputStream() throws IOException {
		return mChannel.getOutputStream();
	}

	public void close() {
		try {
			mChannel.close();
		} catch (IOException e) {
			// do nothing
		}
	}

	/**
	 * Posts each connection a transport accepts to the handler.
	 */
	static TransportListener listener(final Handler handler) {
		return new TransportListener() {
			@Override
			public void onConnecting(SignalChannel channel) {
				handler.obtainMessage(CONNECTED, new Endpoint(channel)).sendToTarget();
			}

			@Override
			public void onTransportFailure() {
				// The older version reports no failure once started: the server stays as it is.
			}
		};
	}
}
