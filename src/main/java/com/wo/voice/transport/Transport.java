package com.wo.voice.transport;

import java.io.IOException;

/**
 * The accept loop that the Wi-Fi, USB and Bluetooth transports share: a thread hands each
 * accepted connection to the listener until stopListening.
 */
abstract class Transport {
	private final TransportListener mListener;
	private Thread mAcceptThread;
	private volatile boolean mListening;

	Transport(TransportListener listener) {
		mListener = listener;
	}

	/** Opens the server side; a failure leaves nothing open. */
	abstract void open() throws IOException;

	/** Blocks until a client connects. */
	abstract SignalChannel accept() throws IOException;

	/** Closes the server side, which ends a blocked accept. */
	abstract void closeServer();

	public boolean startListening() {
		try {
			open();
		} catch (IOException e) {
			return false;
		}
		mListening = true;
		mAcceptThread = new Thread() {
			@Override
			public void run() {
				while (mListening) {
					try {
						mListener.onConnecting(accept());
					} catch (IOException e) {
						if (mListening) {
							mListener.onTransportFailure();
						}
						return;
					}
				}
			}
		};
		mAcceptThread.start();
		return true;
	}

	public void stopListening() {
		mListening = false;
		closeServer();
		try {
			mAcceptThread.join();
		} catch (InterruptedException e) {
			// do nothing
		}
	}
}
