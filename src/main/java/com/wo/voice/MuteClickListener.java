/*
 * Flips the activity's mute flag on each click while connected, sends the new value to the service
 * and redraws the icon; clicks in any other state change nothing.
 */
package com.wo.voice;

import android.view.View;

/**
 * Flips the mute while a client is connected.
 */
class MuteClickListener implements View.OnClickListener {
	private final VoiceActivity activity;

	MuteClickListener(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.state == VoiceService.STATE_CONNECTED) {
			activity.muted = !activity.muted;
			activity.serviceController.setMuted(activity.muted);
			activity.setMuteIcon(activity.muted);
		}
	}
}
