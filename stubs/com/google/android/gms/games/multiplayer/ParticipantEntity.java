// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

import java.util.Objects;

/** A copy of a participant; equal to another copy with the same values. */
public final class ParticipantEntity implements Participant {

	private final String participantId;
	private final String displayName;
	private final Player player;
	private final int status;
	private final ParticipantResult result;

	public ParticipantEntity(Participant participant) {
		participantId = participant.getParticipantId();
		displayName = participant.getDisplayName();
		player = participant.getPlayer();
		status = participant.getStatus();
		result = participant.getResult();
	}

	@Override
	public String getParticipantId() {
		return participantId;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public Player getPlayer() {
		return player;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public ParticipantResult getResult() {
		return result;
	}

	private String playerId() {
		return player == null ? null : player.getPlayerId();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParticipantEntity)) {
			return false;
		}
		ParticipantEntity p = (ParticipantEntity) o;
		return Objects.equals(participantId, p.participantId) && Objects.equals(displayName, p.displayName)
				&& Objects.equals(playerId(), p.playerId()) && status == p.status
				&& Objects.equals(result, p.result);
	}

	@Override
	public int hashCode() {
		return Objects.hash(participantId, displayName, playerId(), status, result);
	}

	@Override
	public String toString() {
		return "Participant{" + participantId + ", " + displayName + ", status " + status + "}";
	}
}
