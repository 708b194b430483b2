// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games;

public interface Player {
	String getPlayerId();

	String getDisplayName();
}
