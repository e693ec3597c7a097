package com.wo.miclib;

import android.widget.CompoundButton;

/**
 * The mute box: while a client is connected, the service mutes as the box is ticked.
 */
class MuteListener implements CompoundButton.OnCheckedChangeListener {
	private final VoiceActivity activity;

	MuteListener(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (activity.state == VoiceService.STATE_SERVER_CONNECTED)
			activity.service.setMuted(isChecked);
	}
}
