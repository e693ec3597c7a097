package com.wo.voice;

import com.google.android.gms.ads.AdListener;

/**
 * Loads the next interstitial when one closes.
 */
class InterstitialListener extends AdListener {
	private final VoiceActivity activity;

	InterstitialListener(VoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdClosed() {
		activity.loadInterstitial();
	}
}
