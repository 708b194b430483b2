// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedStandIn;

public final class Games {

	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();

	public static final Players Players = GamesStandIn.INSTANCE;
	public static final Achievements Achievements = GamesStandIn.INSTANCE;
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = TurnBasedStandIn.INSTANCE;
	public static final Invitations Invitations = TurnBasedStandIn.INSTANCE;

	private Games() {
	}

	/** The stand-in shows no popups; the client must be connected. */
	public static void setViewForPopups(GoogleApiClient client, View view) {
		GamesStandIn.accountOf(client);
	}

	/** Forgets the device's signed-in account and ends this client's connection. */
	public static void signOut(GoogleApiClient client) {
		GamesStandIn.signOut(client);
	}
}
