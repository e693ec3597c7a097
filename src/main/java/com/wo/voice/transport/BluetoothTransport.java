/*
 * Bluetooth form of the shared accept loop: open registers an RFCOMM server socket with a service
 * record, accept wraps each client socket in a SignalChannel, and closeServer ends the loop.
 */
package com.wo.voice.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Listens for RFCOMM connections on the serial port profile; media shares the connection.
 */
public class BluetoothTransport extends Transport {
	private static final UUID SERIAL_PORT_UUID =
			UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private BluetoothServerSocket mServerSocket;

	public BluetoothTransport(TransportListener listener, BluetoothAdapter adapter) {
		super(listener);
		mAdapter = adapter;
	}

	@Override
	void open() throws IOException {
		mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("Mic", SERIAL_PORT_UUID);
	}

	@Override
	SignalChannel accept() throws IOException {
		BluetoothSocket socket = mServerSocket.accept();
		// A null media host makes getMediaChannel return a channel on this socket's output stream,
		// so the frames share the connection.
		return new SignalChannel(socket.getInputStream(), socket.getOutputStream(), socket, null);
	}

	@Override
	void closeServer() {
		// Closing the server socket unblocks accept on the loop's thread; an error on close is
		// ignored.
		try {
			mServerSocket.close();
		} catch (IOException e) {
			// do nothing
		}
	}
}
