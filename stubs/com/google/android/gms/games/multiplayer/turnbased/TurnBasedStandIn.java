// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantEntity;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The match store, shared by both accounts. Every call acts at once, as the account the client
 * is connected as; its result and the listener calls it causes are posted to the main looper.
 * Calls return snapshots ({@link TurnBasedMatchEntity}) seen by the calling account.
 *
 * <ul>
 * <li>createMatch: the creator is participant p_1, joined, and has the turn; invited players
 * follow, not yet invited; automatch criteria give open slots (their max count). Without
 * invitees, an automatch request instead joins a waiting match of the other account with the
 * same variant, if there is one: a waiting match has an open slot and its turn was passed to the
 * slot (takeTurn with a null participant). The joiner gets the turn. A match is AUTO_MATCHING
 * while its turn is with an open slot, else ACTIVE (until it ends).
 * <li>takeTurn stores the data and the next participant; a participant not yet invited becomes
 * invited then and gets an invitation (id = match id).
 * <li>finishMatch with data completes the match; the other joined participants then see it as
 * their turn until they call finishMatch(client, id) themselves.
 * <li>declineInvitation cancels the match; leaving marks the participant as left (a match nobody
 * can play any more is canceled); dismiss hides a match from the account's lists.
 * <li>Listeners registered by a client hear of changes made by another account to a match that
 * client's account is in: invitations sent to it and withdrawn, other changes as the updated
 * match. onTurnBasedMatchRemoved is never called.
 * </ul>
 *
 * Failures carry status code 1 and a message, except the two in GamesStatusCodes.
 */
public final class TurnBasedStandIn implements TurnBasedMultiplayer, Invitations {

	/** Keys of the automatch criteria Bundle made by RoomConfig.createAutoMatchCriteria. */
	public static final String CRITERIA_MIN_PLAYERS = "standin.min_automatch_players";
	public static final String CRITERIA_MAX_PLAYERS = "standin.max_automatch_players";
	public static final String CRITERIA_BIT_MASK = "standin.exclusive_bit_mask";

	public static final TurnBasedStandIn INSTANCE = new TurnBasedStandIn();

	/** Participant status of one who left; the app names no constant for it. */
	private static final int STATUS_LEFT = 4;
	private static final int FAILED = 1;

	private static final Map<String, StoredMatch> matches = new LinkedHashMap<>();
	private static final Map<GoogleApiClient, OnTurnBasedMatchUpdateReceivedListener> matchListeners = new LinkedHashMap<>();
	private static final Map<GoogleApiClient, OnInvitationReceivedListener> invitationListeners = new LinkedHashMap<>();
	private static int matchCount;
	private static long lastTimestamp;

	private TurnBasedStandIn() {
	}

	/** Called by GamesStandIn.reset(). */
	public static void reset() {
		matches.clear();
		matchListeners.clear();
		invitationListeners.clear();
		matchCount = 0;
	}

	/* Listeners */

	@Override
	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		GamesStandIn.accountOf(client);
		matchListeners.put(client, listener);
	}

	@Override
	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		GamesStandIn.accountOf(client);
		invitationListeners.put(client, listener);
	}

	/* Creating and joining */

	@Override
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
		GamesStandIn.accountOf(client);
		return new Intent(GamesStandIn.ACTION_SELECT_OPPONENTS)
				.putExtra(GamesStandIn.EXTRA_MIN_PLAYERS, minPlayers)
				.putExtra(GamesStandIn.EXTRA_MAX_PLAYERS, maxPlayers);
	}

	@Override
	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		String me = GamesStandIn.accountOf(client);
		Set<String> invitees = new LinkedHashSet<>(config.invitedPlayerIds);
		for (String id : invitees) {
			if (GamesStandIn.player(id) == null || id.equals(me)) {
				return GamesStandIn.deliver(failure(FAILED, "Cannot invite " + id, null));
			}
		}
		int slots = 0;
		if (config.autoMatchCriteria != null) {
			int min = config.autoMatchCriteria.getInt(CRITERIA_MIN_PLAYERS, 0);
			slots = Math.max(min, config.autoMatchCriteria.getInt(CRITERIA_MAX_PLAYERS, min));
		}
		if (invitees.isEmpty() && slots == 0) {
			return GamesStandIn.deliver(failure(FAILED, "A match needs opponents", null));
		}

		if (invitees.isEmpty()) {
			for (StoredMatch m : matches.values()) {
				if (m.status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING && m.slots > 0 && m.pending == null
						&& m.data != null && m.variant == config.variant && m.of(me) == null) {
					StoredParticipant joined = m.add(me, Participant.STATUS_JOINED);
					m.slots--;
					m.status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
					m.pending = joined.id;
					changed(m, me, null);
					return GamesStandIn.deliver(success(snapshot(m, me), null));
				}
			}
		}

		StoredMatch m = new StoredMatch("match_" + ++matchCount, config.variant);
		m.pending = m.add(me, Participant.STATUS_JOINED).id;
		for (String id : invitees) {
			m.add(id, Participant.STATUS_NOT_INVITED_YET);
		}
		m.slots = slots;
		m.status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
		matches.put(m.id, m);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	@Override
	public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch old = find(me, matchId);
		if (old == null) {
			return GamesStandIn.deliver(noMatch(matchId));
		}
		if (old.isActive()) {
			return GamesStandIn.deliver(failure(FAILED, "Match " + matchId + " is still in progress", null));
		}
		if (old.status != TurnBasedMatch.MATCH_STATUS_COMPLETE) {
			return GamesStandIn.deliver(failure(GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH,
					"Match " + matchId + " was not completed", null));
		}
		if (old.rematched) {
			return GamesStandIn.deliver(failure(GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED,
					"Match " + matchId + " was already rematched", null));
		}
		StoredMatch m = new StoredMatch("match_" + ++matchCount, old.variant);
		m.pending = m.add(me, Participant.STATUS_JOINED).id;
		for (StoredParticipant p : old.participants) {
			if (!p.playerId.equals(me)
					&& (p.status == Participant.STATUS_JOINED || p.status == Participant.STATUS_FINISHED)) {
				m.add(p.playerId, Participant.STATUS_NOT_INVITED_YET);
			}
		}
		if (m.participants.size() < 2) {
			return GamesStandIn.deliver(failure(FAILED, "Nobody to rematch in " + matchId, null));
		}
		m.status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
		old.rematched = true;
		matches.put(m.id, m);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	/* Invitations */

	@Override
	public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, invitationId);
		if (m == null || m.of(me).status != Participant.STATUS_INVITED) {
			return GamesStandIn.deliver(failure(FAILED, "No invitation " + invitationId, null));
		}
		if (!m.isActive()) {
			return GamesStandIn.deliver(inactive(m, me));
		}
		m.of(me).status = Participant.STATUS_JOINED;
		changed(m, me, null);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	@Override
	public void declineInvitation(GoogleApiClient client, String invitationId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, invitationId);
		if (m != null && m.isActive() && m.of(me).status == Participant.STATUS_INVITED) {
			m.of(me).status = Participant.STATUS_DECLINED;
			m.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
			m.pending = null;
			changed(m, me, null);
		}
	}

	@Override
	public void dismissInvitation(GoogleApiClient client, String invitationId) {
		dismissMatch(client, invitationId);
	}

	/* Loading */

	@Override
	public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		return GamesStandIn.deliver(m == null ? noMatch(matchId) : success(snapshot(m, me), null));
	}

	/**
	 * Lists the account's matches, newest update first, that it has not dismissed, left or
	 * declined, and whose turn status is asked for.
	 */
	@Override
	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] matchTurnStatuses) {
		String me = GamesStandIn.accountOf(client);
		Set<Integer> wanted = new HashSet<>();
		for (int s : matchTurnStatuses) {
			wanted.add(s);
		}
		List<StoredMatch> sorted = new ArrayList<>(matches.values());
		sorted.sort(Comparator.comparingLong((StoredMatch m) -> m.updated).reversed());

		List<Invitation> invitations = new ArrayList<>();
		List<TurnBasedMatch> myTurn = new ArrayList<>();
		List<TurnBasedMatch> theirTurn = new ArrayList<>();
		List<TurnBasedMatch> completed = new ArrayList<>();
		for (StoredMatch m : sorted) {
			StoredParticipant p = m.of(me);
			boolean listed = p != null && !m.dismissedBy.contains(me)
					&& (p.status == Participant.STATUS_JOINED || p.status == Participant.STATUS_FINISHED
					|| (p.status == Participant.STATUS_INVITED && m.isActive()));
			int turnStatus = listed ? turnStatus(m, p) : -1;
			if (!wanted.contains(turnStatus)) {
				continue;
			}
			switch (turnStatus) {
				case TurnBasedMatch.MATCH_TURN_STATUS_INVITED:
					invitations.add(new StoredInvitation(m, p));
					break;
				case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
					myTurn.add(snapshot(m, me));
					break;
				case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:
					theirTurn.add(snapshot(m, me));
					break;
				default:
					completed.add(snapshot(m, me));
			}
		}
		return GamesStandIn.deliver(success(null, new LoadMatchesResponse(new InvitationBuffer(invitations),
				new TurnBasedMatchBuffer(myTurn), new TurnBasedMatchBuffer(theirTurn),
				new TurnBasedMatchBuffer(completed))));
	}

	/* Turns */

	/** A null pendingParticipantId passes the turn to an open automatch slot. */
	@Override
	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData,
			String pendingParticipantId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		Outcome refused = refuseTurn(m, me, matchId, pendingParticipantId, true);
		if (refused != null) {
			return GamesStandIn.deliver(refused);
		}
		m.data = matchData == null ? null : matchData.clone();
		StoredParticipant invited = passTurn(m, pendingParticipantId);
		changed(m, me, invited);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	/** Results naming no participant (null id: an open slot) are skipped. */
	@Override
	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
			List<ParticipantResult> results) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		Outcome refused = refuseTurn(m, me, matchId, null, false);
		if (refused != null) {
			return GamesStandIn.deliver(refused);
		}
		for (ParticipantResult r : results) {
			if (r.getParticipantId() != null && m.byId(r.getParticipantId()) == null) {
				return GamesStandIn.deliver(failure(FAILED, "No participant " + r.getParticipantId(), null));
			}
		}
		for (ParticipantResult r : results) {
			if (r.getParticipantId() != null) {
				m.byId(r.getParticipantId()).result = r;
			}
		}
		m.data = matchData == null ? null : matchData.clone();
		m.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
		m.pending = null;
		m.of(me).status = Participant.STATUS_FINISHED;
		changed(m, me, null);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	/** Confirms a completed match for the caller (its turn status becomes COMPLETE). */
	@Override
	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		if (m == null) {
			return GamesStandIn.deliver(noMatch(matchId));
		}
		if (m.status != TurnBasedMatch.MATCH_STATUS_COMPLETE) {
			return GamesStandIn.deliver(failure(FAILED, "Match " + matchId + " is not complete", null));
		}
		if (m.of(me).status == Participant.STATUS_JOINED) {
			m.of(me).status = Participant.STATUS_FINISHED;
			changed(m, me, null);
		}
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	@Override
	public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		if (m == null) {
			return GamesStandIn.deliver(noMatch(matchId));
		}
		if (!m.isActive()) {
			return GamesStandIn.deliver(inactive(m, me));
		}
		StoredParticipant p = m.of(me);
		if (p.status != Participant.STATUS_JOINED || p.id.equals(m.pending)) {
			return GamesStandIn.deliver(failure(FAILED, p.status != Participant.STATUS_JOINED
					? "Not joined to " + matchId : "Your turn in " + matchId + ": leave during the turn", null));
		}
		p.status = STATUS_LEFT;
		cancelIfUnplayable(m);
		changed(m, me, null);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	@Override
	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId,
			String pendingParticipantId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		Outcome refused = refuseTurn(m, me, matchId, pendingParticipantId, true);
		if (refused == null && m.of(me).id.equals(pendingParticipantId)) {
			refused = failure(FAILED, "Cannot pass the turn to yourself when leaving", null);
		}
		if (refused != null) {
			return GamesStandIn.deliver(refused);
		}
		m.of(me).status = STATUS_LEFT;
		StoredParticipant invited = passTurn(m, pendingParticipantId);
		cancelIfUnplayable(m);
		changed(m, me, invited);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	@Override
	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		if (m == null) {
			return GamesStandIn.deliver(noMatch(matchId));
		}
		if (!m.isActive()) {
			return GamesStandIn.deliver(inactive(m, me));
		}
		if (m.of(me).status != Participant.STATUS_JOINED) {
			return GamesStandIn.deliver(failure(FAILED, "Not joined to " + matchId, null));
		}
		m.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
		m.pending = null;
		changed(m, me, null);
		return GamesStandIn.deliver(success(snapshot(m, me), null));
	}

	@Override
	public void dismissMatch(GoogleApiClient client, String matchId) {
		String me = GamesStandIn.accountOf(client);
		StoredMatch m = find(me, matchId);
		if (m != null) {
			m.dismissedBy.add(me);
		}
	}

	/* Helpers */

	/** The match if the account is in it and was invited (or created or joined it), else null. */
	private static StoredMatch find(String playerId, String matchId) {
		StoredMatch m = matches.get(matchId);
		StoredParticipant p = m == null ? null : m.of(playerId);
		return p == null || p.status == Participant.STATUS_NOT_INVITED_YET ? null : m;
	}

	/**
	 * Why the account may not end its turn (null if it may). With checkNext, also why the turn
	 * may not go to next: an unknown participant, one who left or declined, or (null) no open
	 * slot.
	 */
	private static Outcome refuseTurn(StoredMatch m, String me, String matchId, String next, boolean checkNext) {
		if (m == null) {
			return noMatch(matchId);
		}
		if (!m.isActive()) {
			return inactive(m, me);
		}
		StoredParticipant p = m.of(me);
		if (p.status != Participant.STATUS_JOINED || !p.id.equals(m.pending)) {
			return failure(FAILED, "Not your turn in " + matchId, null);
		}
		if (checkNext) {
			StoredParticipant n = next == null ? null : m.byId(next);
			if (next == null ? m.slots == 0 : n == null || (n.status != Participant.STATUS_JOINED
					&& n.status != Participant.STATUS_INVITED && n.status != Participant.STATUS_NOT_INVITED_YET)) {
				return failure(FAILED, "Cannot pass the turn to " + (next == null ? "an automatch slot" : next), null);
			}
		}
		return null;
	}

	/** Gives the turn; returns the participant this invites, if any. */
	private static StoredParticipant passTurn(StoredMatch m, String next) {
		m.pending = next;
		m.status = next == null ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE;
		StoredParticipant n = next == null ? null : m.byId(next);
		if (n != null && n.status == Participant.STATUS_NOT_INVITED_YET) {
			n.status = Participant.STATUS_INVITED;
			n.invitedAt = now();
			return n;
		}
		return null;
	}

	private static void cancelIfUnplayable(StoredMatch m) {
		for (StoredParticipant p : m.participants) {
			if (p.status == Participant.STATUS_JOINED || p.status == Participant.STATUS_INVITED
					|| p.status == Participant.STATUS_NOT_INVITED_YET) {
				return;
			}
		}
		m.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
		m.pending = null;
	}

	private static int turnStatus(StoredMatch m, StoredParticipant p) {
		if (m.isActive()) {
			if (p.status == Participant.STATUS_INVITED) {
				return TurnBasedMatch.MATCH_TURN_STATUS_INVITED;
			}
			if (p.status == Participant.STATUS_JOINED) {
				return p.id.equals(m.pending) ? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN
						: TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
			}
			return TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE;
		}
		// A completed match waits for each joined participant's finishMatch(client, id).
		return m.status == TurnBasedMatch.MATCH_STATUS_COMPLETE && p.status == Participant.STATUS_JOINED
				? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN : TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE;
	}

	private static TurnBasedMatch snapshot(StoredMatch m, String viewer) {
		return new TurnBasedMatchEntity(m.id, m.status, turnStatus(m, m.of(viewer)), m.participants, m.pending,
				m.data, m.variant, m.slots, m.created, m.updated);
	}

	/** Stamps the change and tells the other accounts' connected clients. */
	private static void changed(StoredMatch m, String actor, StoredParticipant invited) {
		m.updated = now();
		Set<GoogleApiClient> clients = new LinkedHashSet<>(matchListeners.keySet());
		clients.addAll(invitationListeners.keySet());
		for (GoogleApiClient client : clients) {
			if (!GamesStandIn.isConnected(client)) {
				continue;
			}
			String viewer = GamesStandIn.accountOf(client);
			StoredParticipant p = m.of(viewer);
			if (viewer.equals(actor) || p == null || m.dismissedBy.contains(viewer)) {
				continue;
			}
			OnInvitationReceivedListener invitationListener = invitationListeners.get(client);
			OnTurnBasedMatchUpdateReceivedListener matchListener = matchListeners.get(client);
			if (p.status == Participant.STATUS_INVITED && invitationListener != null) {
				if (!m.isActive()) {
					GamesStandIn.post(() -> invitationListener.onInvitationRemoved(m.id));
				} else if (p == invited) {
					Invitation invitation = new StoredInvitation(m, p);
					GamesStandIn.post(() -> invitationListener.onInvitationReceived(invitation));
				}
			} else if ((p.status == Participant.STATUS_JOINED || p.status == Participant.STATUS_FINISHED)
					&& matchListener != null) {
				TurnBasedMatch match = snapshot(m, viewer);
				GamesStandIn.post(() -> matchListener.onTurnBasedMatchReceived(match));
			}
		}
	}

	/** Strictly increasing, so every change has a new last-updated timestamp. */
	private static long now() {
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		return lastTimestamp;
	}

	private static Outcome success(TurnBasedMatch match, LoadMatchesResponse response) {
		return new Outcome(new Status(0, null), match, response);
	}

	private static Outcome failure(int code, String message, TurnBasedMatch match) {
		return new Outcome(new Status(code, message), match, null);
	}

	private static Outcome noMatch(String matchId) {
		return failure(FAILED, "No match " + matchId, null);
	}

	private static Outcome inactive(StoredMatch m, String viewer) {
		return failure(GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH, "Match " + m.id + " is not active",
				snapshot(m, viewer));
	}

	/** The result of every call; getMatch is the match after the call (on some failures too). */
	private static final class Outcome implements InitiateMatchResult, LoadMatchResult, LoadMatchesResult,
			UpdateMatchResult, LeaveMatchResult, CancelMatchResult {
		private final Status status;
		private final TurnBasedMatch match;
		private final LoadMatchesResponse matches;

		Outcome(Status status, TurnBasedMatch match, LoadMatchesResponse matches) {
			this.status = status;
			this.match = match;
			this.matches = matches;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public TurnBasedMatch getMatch() {
			return match;
		}

		@Override
		public LoadMatchesResponse getMatches() {
			return matches;
		}

		@Override
		public String toString() {
			return status + (match == null ? "" : " " + match);
		}
	}

	private static final class StoredMatch {
		final String id;
		final int variant;
		final long created = now();
		long updated = created;
		final List<StoredParticipant> participants = new ArrayList<>();
		int slots;
		int status;
		String pending;
		byte[] data;
		boolean rematched;
		final Set<String> dismissedBy = new HashSet<>();

		StoredMatch(String id, int variant) {
			this.id = id;
			this.variant = variant;
		}

		boolean isActive() {
			return status == TurnBasedMatch.MATCH_STATUS_ACTIVE || status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING;
		}

		StoredParticipant add(String playerId, int status) {
			StoredParticipant p = new StoredParticipant("p_" + (participants.size() + 1), playerId, status);
			participants.add(p);
			return p;
		}

		StoredParticipant of(String playerId) {
			for (StoredParticipant p : participants) {
				if (p.playerId.equals(playerId)) {
					return p;
				}
			}
			return null;
		}

		StoredParticipant byId(String participantId) {
			for (StoredParticipant p : participants) {
				if (p.id.equals(participantId)) {
					return p;
				}
			}
			return null;
		}
	}

	private static final class StoredParticipant implements Participant {
		final String id;
		final String playerId;
		int status;
		ParticipantResult result;
		long invitedAt;

		StoredParticipant(String id, String playerId, int status) {
			this.id = id;
			this.playerId = playerId;
			this.status = status;
		}

		@Override
		public String getParticipantId() {
			return id;
		}

		@Override
		public String getDisplayName() {
			return getPlayer().getDisplayName();
		}

		@Override
		public Player getPlayer() {
			return GamesStandIn.player(playerId);
		}

		@Override
		public int getStatus() {
			return status;
		}

		@Override
		public ParticipantResult getResult() {
			return result;
		}
	}

	/** A snapshot of an invitation to a match; the inviter is the match's creator. */
	private static final class StoredInvitation implements Invitation {
		private final String id;
		private final long created;
		private final int slots;
		private final Participant inviter;
		private final ArrayList<Participant> participants = new ArrayList<>();

		StoredInvitation(StoredMatch m, StoredParticipant invitee) {
			id = m.id;
			created = invitee.invitedAt;
			slots = m.slots;
			inviter = new ParticipantEntity(m.participants.get(0));
			for (StoredParticipant p : m.participants) {
				participants.add(new ParticipantEntity(p));
			}
		}

		@Override
		public String getInvitationId() {
			return id;
		}

		@Override
		public long getCreationTimestamp() {
			return created;
		}

		@Override
		public int getAvailableAutoMatchSlots() {
			return slots;
		}

		@Override
		public Participant getInviter() {
			return inviter;
		}

		@Override
		public ArrayList<Participant> getParticipants() {
			return new ArrayList<>(participants);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			throw new UnsupportedOperationException("The stand-in's invitations stay in the process");
		}
	}
}
