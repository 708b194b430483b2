// Stand-in for Google Mobile Ads (not served): inert, requests nothing, shows nothing.
package com.google.android.gms.ads;

/** Never called by the stand-in: no ad is ever shown, so none is closed. */
public abstract class AdListener {
	public void onAdClosed() {
	}
}
