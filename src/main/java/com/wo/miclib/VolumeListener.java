package com.wo.miclib;

import android.widget.SeekBar;

/**
 * The volume bar: its value is stored as the volume setting.
 */
class VolumeListener implements SeekBar.OnSeekBarChangeListener {
	private final VoiceActivity activity;

	VolumeListener(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.controller.setVolume(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
