// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

/**
 * The matches of one account, grouped by turn status; a group not asked for is empty. After
 * release() the getters throw IllegalStateException.
 */
public final class LoadMatchesResponse {

	private final InvitationBuffer invitations;
	private final TurnBasedMatchBuffer myTurn;
	private final TurnBasedMatchBuffer theirTurn;
	private final TurnBasedMatchBuffer completed;
	private boolean released;

	LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurn, TurnBasedMatchBuffer theirTurn,
			TurnBasedMatchBuffer completed) {
		this.invitations = invitations;
		this.myTurn = myTurn;
		this.theirTurn = theirTurn;
		this.completed = completed;
	}

	private void checkNotReleased() {
		if (released) {
			throw new IllegalStateException("LoadMatchesResponse already released");
		}
	}

	public InvitationBuffer getInvitations() {
		checkNotReleased();
		return invitations;
	}

	public TurnBasedMatchBuffer getMyTurnMatches() {
		checkNotReleased();
		return myTurn;
	}

	public TurnBasedMatchBuffer getTheirTurnMatches() {
		checkNotReleased();
		return theirTurn;
	}

	public TurnBasedMatchBuffer getCompletedMatches() {
		checkNotReleased();
		return completed;
	}

	public void release() {
		released = true;
	}
}
