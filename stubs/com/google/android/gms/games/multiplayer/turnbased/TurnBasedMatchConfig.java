// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Read by TurnBasedStandIn.createMatch. */
public final class TurnBasedMatchConfig {

	final List<String> invitedPlayerIds;
	final Bundle autoMatchCriteria;
	final int variant;

	private TurnBasedMatchConfig(Builder builder) {
		invitedPlayerIds = new ArrayList<>(builder.invitedPlayerIds);
		autoMatchCriteria = builder.autoMatchCriteria;
		variant = builder.variant;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private final List<String> invitedPlayerIds = new ArrayList<>();
		private Bundle autoMatchCriteria;
		private int variant = TurnBasedMatch.MATCH_VARIANT_DEFAULT;

		private Builder() {
		}

		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			invitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		/**
		 * This accepts any value, while the library's builder rejects a variant that is neither
		 * MATCH_VARIANT_DEFAULT nor positive.
		 */
		public Builder setVariant(int variant) {
			this.variant = variant;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(this);
		}
	}
}
