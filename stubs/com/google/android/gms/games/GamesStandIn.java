// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's accounts, connections and achievements, plus the hooks tests use.
 *
 * <p>Two accounts exist: {@link #PLAYER_A_ID} ("Alice") and {@link #PLAYER_B_ID} ("Bob"). The
 * device remembers one signed-in account (none at start and after Games.signOut). A client's
 * connect() uses, in this order: the account chosen by {@link #signInResult(String)} since the
 * last connect, else the remembered account; with neither it fails with a resolvable
 * ConnectionResult, whose resolution starts an Intent with action {@link #ACTION_SIGN_IN}. A
 * test answers that screen with {@code RESULT_OK} and {@code signInResult(id)} as data; the
 * app's next connect() then signs in as that account. Each client keeps the account it connected
 * with, so two clients may be connected as the two accounts at once.
 *
 * <p>All state is static (one process, one "server"). Under Robolectric call {@link #reset()}
 * between tests. Calls are expected on the main thread; callbacks are posted to the main looper.
 */
public final class GamesStandIn implements Players, Achievements {

	public static final String PLAYER_A_ID = "player_alice";
	public static final String PLAYER_A_NAME = "Alice";
	public static final String PLAYER_B_ID = "player_bob";
	public static final String PLAYER_B_NAME = "Bob";

	/** Action of the sign-in screen started by ConnectionResult.startResolutionForResult. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.standin.SIGN_IN";
	/** Action of the opponent selection screen; extras EXTRA_MIN_PLAYERS, EXTRA_MAX_PLAYERS. */
	public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.standin.SELECT_OPPONENTS";
	/** Action of the achievements screen; extras EXTRA_ACCOUNT, EXTRA_ACHIEVEMENTS. */
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.standin.SHOW_ACHIEVEMENTS";

	/** A player id (String): the account of a sign-in result or of an achievements screen. */
	public static final String EXTRA_ACCOUNT = "com.google.android.gms.standin.ACCOUNT";
	/** ArrayList of String: the ids of the achievements unlocked by the account. */
	public static final String EXTRA_ACHIEVEMENTS = "com.google.android.gms.standin.ACHIEVEMENTS";
	/** int: fewest opponents to select. */
	public static final String EXTRA_MIN_PLAYERS = "com.google.android.gms.standin.MIN_PLAYERS";
	/** int: most opponents to select. */
	public static final String EXTRA_MAX_PLAYERS = "com.google.android.gms.standin.MAX_PLAYERS";

	public static final GamesStandIn INSTANCE = new GamesStandIn();

	private static final Map<String, Player> accounts = new LinkedHashMap<>();

	static {
		accounts.put(PLAYER_A_ID, new Account(PLAYER_A_ID, PLAYER_A_NAME));
		accounts.put(PLAYER_B_ID, new Account(PLAYER_B_ID, PLAYER_B_NAME));
	}

	private static String rememberedAccount;
	private static String chosenAccount;
	/** Concurrent: the app asks for the current player id from a background thread too. */
	private static final Map<GoogleApiClient, String> connections = new ConcurrentHashMap<>();
	private static final Map<String, Set<String>> achievements = new HashMap<>();

	private GamesStandIn() {
	}

	/* Test hooks */

	/**
	 * Chooses the account the next connect() signs in as, and returns the Intent to give back as
	 * the data of the sign-in screen's RESULT_OK (it carries the id in EXTRA_ACCOUNT). Called
	 * before anything connects, it makes the app find that account already signed in.
	 */
	public static Intent signInResult(String playerId) {
		if (!accounts.containsKey(playerId)) {
			throw new IllegalArgumentException("Unknown account: " + playerId);
		}
		chosenAccount = playerId;
		return new Intent().putExtra(EXTRA_ACCOUNT, playerId);
	}

	/** Achievement ids unlocked by an account, in unlock order. */
	public static Set<String> unlockedAchievements(String playerId) {
		Set<String> set = achievements.get(playerId);
		return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(set);
	}

	/** Signs out, drops every connection, achievement, match and listener. */
	public static void reset() {
		rememberedAccount = null;
		chosenAccount = null;
		connections.clear();
		achievements.clear();
		TurnBasedStandIn.reset();
	}

	/* Connections, used by GoogleApiClient, Games and TurnBasedStandIn */

	/** Connects the client if an account can be used; false means sign-in is required. */
	public static boolean connect(GoogleApiClient client) {
		String account = chosenAccount != null ? chosenAccount : rememberedAccount;
		chosenAccount = null;
		if (account == null) {
			return false;
		}
		rememberedAccount = account;
		connections.put(client, account);
		return true;
	}

	public static void disconnect(GoogleApiClient client) {
		connections.remove(client);
	}

	public static boolean isConnected(GoogleApiClient client) {
		return connections.containsKey(client);
	}

	/** The id of the account the client is connected as; throws when it is not connected. */
	public static String accountOf(GoogleApiClient client) {
		String account = connections.get(client);
		if (account == null) {
			throw new IllegalStateException("GoogleApiClient is not connected");
		}
		return account;
	}

	static void signOut(GoogleApiClient client) {
		accountOf(client);
		rememberedAccount = null;
		connections.remove(client);
	}

	/** The account with this id, or null. */
	public static Player player(String playerId) {
		return accounts.get(playerId);
	}

	/** Runs the task on the main looper, after the current call. */
	public static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	/** A PendingResult whose callback gets the given result on the main looper. */
	public static <R extends Result> PendingResult<R> deliver(R result) {
		return callback -> post(() -> callback.onResult(result));
	}

	/* Players */

	@Override
	public Player getCurrentPlayer(GoogleApiClient client) {
		return accounts.get(accountOf(client));
	}

	@Override
	public String getCurrentPlayerId(GoogleApiClient client) {
		return accountOf(client);
	}

	/* Achievements */

	@Override
	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		achievements.computeIfAbsent(accountOf(client), k -> new LinkedHashSet<>()).add(id);
		final Status status = new Status(0, "unlocked " + id);
		return deliver(new UpdateAchievementResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public String toString() {
				return status.toString();
			}
		});
	}

	@Override
	public Intent getAchievementsIntent(GoogleApiClient client) {
		String account = accountOf(client);
		return new Intent(ACTION_SHOW_ACHIEVEMENTS)
				.putExtra(EXTRA_ACCOUNT, account)
				.putStringArrayListExtra(EXTRA_ACHIEVEMENTS, new ArrayList<>(unlockedAchievements(account)));
	}

	private static final class Account implements Player {
		private final String id;
		private final String name;

		Account(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getPlayerId() {
			return id;
		}

		@Override
		public String getDisplayName() {
			return name;
		}

		@Override
		public String toString() {
			return name + " (" + id + ")";
		}
	}
}
