// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the library's data buffer, this one has no release().
 */
public final class TurnBasedMatchBuffer implements Iterable<TurnBasedMatch> {

	private final List<TurnBasedMatch> matches;

	TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
		this.matches = new ArrayList<>(matches);
	}

	public int getCount() {
		return matches.size();
	}

	public TurnBasedMatch get(int position) {
		return matches.get(position);
	}

	@Override
	public Iterator<TurnBasedMatch> iterator() {
		return matches.iterator();
	}
}
