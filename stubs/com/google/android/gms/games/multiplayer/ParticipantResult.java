// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer;

import java.util.Objects;

public final class ParticipantResult {
	public static final int MATCH_RESULT_WIN = 0;
	public static final int MATCH_RESULT_LOSS = 1;
	public static final int MATCH_RESULT_TIE = 2;

	private final String participantId;
	private final int result;
	private final int placing;

	public ParticipantResult(String participantId, int result, int placing) {
		this.participantId = participantId;
		this.result = result;
		this.placing = placing;
	}

	/** Read by the stand-in's finishMatch to find the participant. */
	public String getParticipantId() {
		return participantId;
	}

	public int getResult() {
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParticipantResult)) {
			return false;
		}
		ParticipantResult r = (ParticipantResult) o;
		return Objects.equals(participantId, r.participantId) && result == r.result && placing == r.placing;
	}

	@Override
	public int hashCode() {
		return Objects.hash(participantId, result, placing);
	}
}
