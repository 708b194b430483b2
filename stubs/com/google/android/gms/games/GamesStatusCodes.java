// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games;

/** Failure codes the app tests for. Other failures of the stand-in use code 1 and a message. */
public final class GamesStatusCodes {
	public static final int STATUS_MATCH_ERROR_INACTIVE_MATCH = 6501;
	public static final int STATUS_MATCH_ERROR_ALREADY_REMATCHED = 6505;

	private GamesStatusCodes() {
	}
}
