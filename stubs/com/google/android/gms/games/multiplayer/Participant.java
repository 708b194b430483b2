// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public interface Participant {
	int STATUS_NOT_INVITED_YET = 0;
	int STATUS_INVITED = 1;
	int STATUS_JOINED = 2;
	int STATUS_DECLINED = 3;
	int STATUS_FINISHED = 5;

	String getParticipantId();

	String getDisplayName();

	/** May be null. */
	Player getPlayer();

	int getStatus();

	/** Null until the match is finished with a result for this participant. */
	ParticipantResult getResult();
}
