package com.wo.miclib;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound service to the main screen and syncs the screen with it, as onResume does.
 */
class ServiceConnector implements ServiceConnection {
	private final VoiceActivity activity;

	ServiceConnector(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.service = (ServiceBinder) binder;
		activity.updateState(activity.service.getState());
		if (activity.state == VoiceService.STATE_SERVER_CONNECTED)
			activity.setMuteChecked(activity.service.isMuted());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.service = null;
	}
}
