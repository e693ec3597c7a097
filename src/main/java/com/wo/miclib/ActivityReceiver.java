package com.wo.miclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's state and error broadcasts, and the Wi-Fi ones that change the address shown.
 */
class ActivityReceiver extends BroadcastReceiver {
	private final VoiceActivity activity;

	ActivityReceiver(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (VoiceService.ACTION_STATE.equals(action))
			activity.updateState(intent.getIntExtra(VoiceService.EXTRA_STATE, 0));
		else if (VoiceService.ACTION_ERROR.equals(action))
			activity.showError(intent.getIntExtra(VoiceService.EXTRA_ERROR, VoiceService.ALL_GOOD));
		else
			activity.updateStatusText();
	}
}
