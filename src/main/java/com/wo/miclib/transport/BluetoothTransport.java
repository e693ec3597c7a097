package com.wo.miclib.transport;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

/**
 * The Bluetooth server of the older service; each client reaches the handler as an Endpoint.
 */
public class BluetoothTransport extends com.wo.voice.transport.BluetoothTransport {
	public BluetoothTransport(Handler handler, BluetoothAdapter adapter) {
		super(Endpoint.listener(handler), adapter);
	}

	public boolean start() {
		return startListening();
	}

	public void stop() {
		stopListening();
	}
}
