/*
 * Stand-in for the ad service's full-screen ad (names as the app calls them): a(String) sets the
 * ad unit, a(listener) the listener, a(request) loads, a() says whether one is loaded, b() shows
 * the loaded ad, which opens and then closes.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private String mAdUnitId;
	private AdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void a(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void a(AdListener listener) {
		mListener = listener;
	}

	public void a(AdRequest request) {
		mLoaded = true;
		mListener.onAdLoaded();
	}

	public boolean a() {
		return mLoaded;
	}

	public void b() {
		mLoaded = false;
		mListener.onAdOpened();
		mListener.onAdClosed();
	}
}
