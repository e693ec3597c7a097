/*
 * Keeps the bound binder in the activity and copies its state and mute flag into the activity.
 */
package com.wo.voice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the service's binder to the activity and syncs its state as onResume does.
 */
class VoiceServiceConnection implements ServiceConnection {
	private final VoiceActivity activity;

	VoiceServiceConnection(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.serviceController = (VoiceService.LocalBinder) service;
		activity.state = activity.serviceController.getState();
		activity.applyState(activity.state);
		// Mute is read in every state, but the icon is only redrawn while a client is connected.
		activity.muted = activity.serviceController.isMuted();
		if (activity.state == VoiceService.STATE_CONNECTED)
			activity.setMuteIcon(activity.muted);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The controller stays null until the next connect.
		activity.serviceController = null;
	}
}
