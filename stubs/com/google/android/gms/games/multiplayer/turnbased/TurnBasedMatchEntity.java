// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An immutable snapshot of a match; equal to another snapshot with the same values. Not
 * parcelable in the stand-in (it never leaves the process).
 */
public final class TurnBasedMatchEntity implements TurnBasedMatch {

	private final String matchId;
	private final int status;
	private final int turnStatus;
	private final List<Participant> participants = new ArrayList<>();
	private final String pendingParticipantId;
	private final byte[] data;
	private final int variant;
	private final int availableAutoMatchSlots;
	private final long creationTimestamp;
	private final long lastUpdatedTimestamp;

	public TurnBasedMatchEntity(TurnBasedMatch match) {
		this(match.getMatchId(), match.getStatus(), match.getTurnStatus(), match.getParticipants(),
				match.getPendingParticipantId(), match.getData(), match.getVariant(),
				match.getAvailableAutoMatchSlots(), match.getCreationTimestamp(), match.getLastUpdatedTimestamp());
	}

	TurnBasedMatchEntity(String matchId, int status, int turnStatus, List<? extends Participant> participants,
			String pendingParticipantId, byte[] data, int variant, int availableAutoMatchSlots,
			long creationTimestamp, long lastUpdatedTimestamp) {
		this.matchId = matchId;
		this.status = status;
		this.turnStatus = turnStatus;
		for (Participant p : participants) {
			this.participants.add(new ParticipantEntity(p));
		}
		this.pendingParticipantId = pendingParticipantId;
		this.data = data == null ? null : data.clone();
		this.variant = variant;
		this.availableAutoMatchSlots = availableAutoMatchSlots;
		this.creationTimestamp = creationTimestamp;
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

	@Override
	public String getMatchId() {
		return matchId;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public int getTurnStatus() {
		return turnStatus;
	}

	@Override
	public ArrayList<Participant> getParticipants() {
		return new ArrayList<>(participants);
	}

	@Override
	public Participant getParticipant(String participantId) {
		for (Participant p : participants) {
			if (p.getParticipantId().equals(participantId)) {
				return p;
			}
		}
		throw new IllegalStateException("Participant " + participantId + " is not in match " + matchId);
	}

	@Override
	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<>();
		for (Participant p : participants) {
			ids.add(p.getParticipantId());
		}
		return ids;
	}

	@Override
	public int getParticipantStatus(String participantId) {
		return getParticipant(participantId).getStatus();
	}

	@Override
	public String getPendingParticipantId() {
		return pendingParticipantId;
	}

	@Override
	public byte[] getData() {
		return data == null ? null : data.clone();
	}

	@Override
	public int getVariant() {
		return variant;
	}

	@Override
	public int getAvailableAutoMatchSlots() {
		return availableAutoMatchSlots;
	}

	@Override
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	@Override
	public long getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The library's entity writes its fields here so a match can travel in an Intent or Bundle;
	 * this one never does.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		throw new UnsupportedOperationException("The stand-in's matches stay in the process");
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TurnBasedMatchEntity)) {
			return false;
		}
		TurnBasedMatchEntity m = (TurnBasedMatchEntity) o;
		return matchId.equals(m.matchId) && status == m.status && turnStatus == m.turnStatus
				&& participants.equals(m.participants)
				&& Objects.equals(pendingParticipantId, m.pendingParticipantId) && Arrays.equals(data, m.data)
				&& variant == m.variant && availableAutoMatchSlots == m.availableAutoMatchSlots
				&& creationTimestamp == m.creationTimestamp && lastUpdatedTimestamp == m.lastUpdatedTimestamp;
	}

	@Override
	public int hashCode() {
		return Objects.hash(matchId, status, turnStatus, participants, pendingParticipantId, Arrays.hashCode(data),
				variant, availableAutoMatchSlots, creationTimestamp, lastUpdatedTimestamp);
	}

	@Override
	public String toString() {
		return "TurnBasedMatch{" + matchId + ", status " + status + ", turn status " + turnStatus + ", pending "
				+ pendingParticipantId + ", " + participants + "}";
	}
}
