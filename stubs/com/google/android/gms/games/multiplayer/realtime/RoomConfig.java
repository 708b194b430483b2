// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedStandIn;

public final class RoomConfig {

	private RoomConfig() {
	}

	/** The criteria read by the stand-in's createMatch; the bit mask is kept but not used. */
	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(TurnBasedStandIn.CRITERIA_MIN_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(TurnBasedStandIn.CRITERIA_MAX_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong(TurnBasedStandIn.CRITERIA_BIT_MASK, exclusiveBitMask);
		return criteria;
	}
}
