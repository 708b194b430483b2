// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/** A match as one account sees it (the turn status depends on who asked). */
public interface TurnBasedMatch extends Parcelable {
	int MATCH_STATUS_AUTO_MATCHING = 0;
	int MATCH_STATUS_ACTIVE = 1;
	int MATCH_STATUS_COMPLETE = 2;
	int MATCH_STATUS_EXPIRED = 3;
	int MATCH_STATUS_CANCELED = 4;

	int MATCH_TURN_STATUS_INVITED = 0;
	int MATCH_TURN_STATUS_MY_TURN = 1;
	int MATCH_TURN_STATUS_THEIR_TURN = 2;
	int MATCH_TURN_STATUS_COMPLETE = 3;

	int MATCH_VARIANT_DEFAULT = -1;

	String getMatchId();

	int getStatus();

	int getTurnStatus();

	ArrayList<Participant> getParticipants();

	/** Throws IllegalStateException for an id that is not in the match. */
	Participant getParticipant(String participantId);

	ArrayList<String> getParticipantIds();

	/** Throws IllegalStateException for an id that is not in the match. */
	int getParticipantStatus(String participantId);

	/** Null when nobody, or an open automatch slot, has the turn. */
	String getPendingParticipantId();

	/** Null until the first turn is taken. */
	byte[] getData();

	int getVariant();

	int getAvailableAutoMatchSlots();

	long getCreationTimestamp();

	long getLastUpdatedTimestamp();
}
