// Stand-in for Google Mobile Ads (not served): inert, requests nothing, shows nothing.
package com.google.android.gms.ads;

/** Two distinct sizes; each is its own HashMap key. */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();

	private AdSize() {
	}
}
