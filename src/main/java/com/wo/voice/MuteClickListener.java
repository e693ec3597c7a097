package com.wo.voice;

import android.view.View;

/**
 * Flips the mute while a client is connected (state 4).
 */
class MuteClickListener implements View.OnClickListener {
	private final VoiceActivity activity;

	MuteClickListener(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.state == 4) {
			activity.muted = !activity.muted;
			activity.serviceController.setMuted(activity.muted);
			activity.setMuteIcon(activity.muted);
		}
	}
}
