// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/** Both methods need a connected client (IllegalStateException otherwise). */
public interface Players {
	Player getCurrentPlayer(GoogleApiClient client);

	String getCurrentPlayerId(GoogleApiClient client);
}
