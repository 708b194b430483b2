// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.games.GamesStandIn;

/**
 * The stand-in reports one failure only: no account is signed in. Signing in resolves it, so
 * {@link #hasResolution()} is always true.
 */
public final class ConnectionResult {

	private final int errorCode;

	/** Made by the stand-in's GoogleApiClient. */
	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return true;
	}

	/**
	 * Starts the stand-in's sign-in screen, an Intent with action
	 * {@link GamesStandIn#ACTION_SIGN_IN}, for result. No activity handles it: a test answers it
	 * (see {@link GamesStandIn#signInResult(String)}).
	 */
	public void startResolutionForResult(Activity activity, int requestCode)
			throws IntentSender.SendIntentException {
		activity.startActivityForResult(new Intent(GamesStandIn.ACTION_SIGN_IN), requestCode);
	}
}
