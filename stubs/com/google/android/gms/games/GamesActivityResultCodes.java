// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games;

/** Result codes a Games screen may give back (the stand-in's screens are answered by tests). */
public final class GamesActivityResultCodes {
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
	public static final int RESULT_SIGN_IN_FAILED = 10002;

	private GamesActivityResultCodes() {
	}
}
