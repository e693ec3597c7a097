package com.wo.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the service's state and error broadcasts to the activity, and refreshes its info panel
 * on Wi-Fi changes.
 */
class WifiStateReceiver extends BroadcastReceiver {
	private final VoiceActivity activity;

	WifiStateReceiver(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (VoiceService.ACTION_UPDATE_STATE.equals(action))
			activity.applyState(intent.getIntExtra(VoiceService.EXTRA_STATE, activity.state));
		else if (VoiceService.ACTION_REPORT_ERROR.equals(action))
			activity.showError(intent.getIntExtra(VoiceService.EXTRA_ERROR, VoiceService.ERROR_NONE));
		else
			activity.updateInfoPanel();
	}
}
