// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.List;

public final class InvitationBuffer {

	private final List<Invitation> invitations;

	/** Made by the stand-in. */
	public InvitationBuffer(List<Invitation> invitations) {
		this.invitations = new ArrayList<>(invitations);
	}

	public int getCount() {
		return invitations.size();
	}

	public Invitation get(int position) {
		return invitations.get(position);
	}
}
