/*
 * Stand-in for the ad service's ad request, which d_2 builds.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	AdRequest() {
	}
}
