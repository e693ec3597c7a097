package com.wo.voice;

import java.util.TimerTask;

/**
 * Runs on the timer's thread and shows the interstitial on the UI thread.
 */
class PollTask extends TimerTask {
	private final VoiceActivity activity;

	PollTask(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showInterstitial();
			}
		});
	}
}
