// Stand-in for Google Mobile Ads (not served): inert, requests nothing, shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads, so never shows. */
public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
