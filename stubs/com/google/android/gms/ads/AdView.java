// Stand-in for Google Mobile Ads (not served): inert, requests nothing, shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty view, gone so that it takes no room. */
public final class AdView extends View {

	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
