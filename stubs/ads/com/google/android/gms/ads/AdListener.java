/*
 * Stand-in for the Google Mobile Ads listener: the app overrides the two calls it uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
