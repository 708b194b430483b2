// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/** Implemented by {@link com.google.android.gms.games.GamesStandIn}. */
public interface Achievements {

	interface UpdateAchievementResult extends Result {
	}

	PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id);

	Intent getAchievementsIntent(GoogleApiClient client);
}
