// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.List;

/**
 * Implemented by {@link TurnBasedStandIn}. Every call needs a connected client
 * (IllegalStateException otherwise) and acts as the account the client is connected as.
 */
public interface TurnBasedMultiplayer {

	interface InitiateMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	interface LoadMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	/**
	 * The library's LoadMatchesResult is also Releasable; here only the LoadMatchesResponse it
	 * holds has release().
	 */
	interface LoadMatchesResult extends Result {
		LoadMatchesResponse getMatches();
	}

	/**
	 * The library's UpdateMatchResult declares getMatch(); this one declares nothing, so code
	 * holding it cannot read the match without a cast.
	 */
	interface UpdateMatchResult extends Result {
	}

	interface LeaveMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	/**
	 * The library's CancelMatchResult declares getMatchId(); this one declares no method.
	 */
	interface CancelMatchResult extends Result {
	}

	/** Replaces the client's listener. It hears of changes the other account makes. */
	void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener);

	Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers);

	PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config);

	PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId);

	PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId);

	void declineInvitation(GoogleApiClient client, String invitationId);

	void dismissInvitation(GoogleApiClient client, String invitationId);

	PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId);

	PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] matchTurnStatuses);

	PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData,
			String pendingParticipantId);

	PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
			List<ParticipantResult> results);

	PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId);

	PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId);

	PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId,
			String pendingParticipantId);

	PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId);

	void dismissMatch(GoogleApiClient client, String matchId);
}
