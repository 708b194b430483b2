// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

import java.util.ArrayList;

/** An invitation to a turn-based match; its id is the match id. */
public interface Invitation extends Parcelable {
	String getInvitationId();

	long getCreationTimestamp();

	int getAvailableAutoMatchSlots();

	Participant getInviter();

	ArrayList<Participant> getParticipants();
}
