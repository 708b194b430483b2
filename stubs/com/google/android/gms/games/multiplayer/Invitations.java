// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;

/** Implemented by {@link com.google.android.gms.games.multiplayer.turnbased.TurnBasedStandIn}. */
public interface Invitations {
	/** Replaces the client's listener. It hears of invitations sent and withdrawn by the other account. */
	void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener);
}
