/*
 * Stops whichever transport the service runs, through the same stopTransport call the bound
 * screen's stop uses, whenever this receiver gets a broadcast.
 */
package com.wo.miclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notification's ACTION_STOP: stops the server.
 */
class StopReceiver extends BroadcastReceiver {
	private final VoiceService service;

	StopReceiver(VoiceService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.stopTransport(service.transportType);
	}
}
