/*
 * Stand-in for the ad service's listener: told when an ad has loaded, opened and closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
