// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer;

/** Intent and Bundle keys. The opponent selection result carries EXTRA_PLAYERS and the two counts. */
public interface Multiplayer {
	/** A TurnBasedMatch in connection hints (the stand-in passes no hints). */
	String EXTRA_TURN_BASED_MATCH = "turn_based_match";
	/** ArrayList of String: the player ids invited. */
	String EXTRA_PLAYERS = "players";
	/** int: fewest automatched opponents (0: no automatch). */
	String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	/** int: most automatched opponents. */
	String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
}
