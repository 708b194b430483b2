/*
 * Runs online turn-based matches through Google Play Games services: it signs in, creates,
 * accepts, loads and leaves matches, and keeps a local Game in step with the match data held on
 * the server. getGameStateBytes serializes the whole game and loadGameState reads it back in the
 * same field order. Each local action ends in pushGameState, which either hands the turn to the
 * next participant or finishes the match. Updates from other devices arrive in
 * onTurnBasedMatchReceived, which rereads the state and replays the new moves to the GUI. The
 * fields match, game, moveToVerify, displayNameToParticipantId and availablePlayers are shared by
 * all of these paths, and cleanup resets them together.
 */
package pl.garnevio.literaxx.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.activities.GameActivity;
import pl.garnevio.literaxx.activities.OnlineDashboard;
import pl.garnevio.literaxx.activities.PreferencesActivity;
import pl.garnevio.literaxx.communication.Message.MessageType;
import pl.garnevio.literaxx.communication.exceptions.IncompatibleVersionException;
import pl.garnevio.literaxx.core.Dictionary;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.PlacedTileInfo;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.TileSet;
import pl.garnevio.literaxx.util.ActivityStarter;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.dialogs.AutomatchVariantDialog;

public class OnlineClientService extends ClientService
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
	ActivityStarter.ResultHandler, OnTurnBasedMatchUpdateReceivedListener, Game.DictionaryLoader, OnInvitationReceivedListener {

	private static final String TAG = OnlineClientService.class.getSimpleName();

	public static final String PREFS_NAME = "OnlinePrefs";
	/**
	 * Holds only the id of the open match, written by saveServiceState, so that onConnected can
	 * reopen it; cleanup clears this whole preferences file.
	 */
	private static final String SERVICE_STATE_PREFERENCES_NAME = "OnlineClientService.servicePreferences";
	/**
	 * Holds per-match board layouts from saveGUIState, keyed by match id; cleanupGUIStates drops
	 * entries whose match is in neither the my-turn nor the their-turn list.
	 */
	private static final String GUI_STATE_PREFERENCES_NAME = "OnlineClientService.guiPreferences";
	private static final String PREF_MATCH_ID = "MatchId";

	/**
	 * Codes passed to sendGUIMessage so the GUI handler can tell service events apart from game
	 * messages.
	 */
	public static final int MESSAGE_LOGGED_IN = 401;
	public static final int MESSAGE_MATCHES_RELOADED = 402;
	public static final int MESSAGE_MATCH_LOADED = 403;
	public static final int MESSAGE_MATCH_ERROR = 404;
	public static final int MESSAGE_RELOAD_NEEDED = 405;
	public static final int MESSAGE_LOGIN_FAILED = 406;
	public static final int MESSAGE_LOGGED_OUT = 407;
	public static final int MESSAGE_AUTOMATCH_SELECT_VARIANT = 408;
	public static final int MESSAGE_MATCH_INIT_FINISHED = 409;
	public static final int MESSAGE_MATCH_STATE_CHANGED = 410;
	public static final int MESSAGE_APP_OUTDATED = 411;

	private static final int MSG_BASE = 400;

	/**
	 * Request codes for activityStarter.startActivityForResult, handled in onActivityResult;
	 * RC_SHOW_ACHIEVEMENTS has no case there, so its result is ignored.
	 */
	private static final int RC_SIGN_IN = 0;
	private static final int RC_SELECT_PLAYERS = 1;
	public static final int RC_SHOW_MATCH = 2;
	public static final int RC_SHOW_ACHIEVEMENTS = 3;

	/**
	 * Result code from the match screen; onActivityResult skips the push and cleanup for it, so
	 * match stays set and rematch can read its id.
	 */
	public static final int RESULT_REMATCH = 2;

	/**
	 * Status filter handed to loadMatchesByStatus in reloadMatches.
	 */
	private final int[] MATCH_STATUS_TYPES = {
			TurnBasedMatch.MATCH_TURN_STATUS_INVITED, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
			TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE
	};

	private OnlineDashboard activityStarter;
	private GoogleApiClient googleApiClient;
	/**
	 * Set by logIn and cleared on the first failure that follows, so a connection failure can
	 * start at most one sign-in resolution per logIn call.
	 */
	private boolean shouldLogIn;
	/**
	 * A popup view held until the client connects; onConnected applies it and then clears it.
	 */
	private View viewForPopups;

	/**
	 * True after a match is loaded and GameActivity started, so that setGUIHandler runs
	 * loadGameFollowUp once a handler exists; loadGameFollowUp resets it.
	 */
	private boolean gameStateLoaded;
	/**
	 * Wall-clock millis at which the local turn started; 0 means not stamped yet. It is stored in
	 * the match data.
	 */
	protected long currentTurnStartTime;
	/**
	 * 0 means the verifier has not yet opened the pending move; loadGameFollowUp stamps it on
	 * first open.
	 */
	private long verificationStartTime;
	/**
	 * A play held back for the opponent to accept or reject. While it is set the game has not
	 * played it, and the turn is handed to the previous player.
	 */
	private Move moveToVerify;
	private boolean isCurrentPlayerReady;
	TurnBasedMatch match;
	/**
	 * Maps the unique display name used as the Game player name to a participant id, with null for
	 * open auto-match slots. Insertion order follows initPlayers.
	 */
	private Map<String, String> displayNameToParticipantId;
	/**
	 * Players still taking part; shouldAutoPass passes automatically for any current player who is
	 * missing from this list.
	 */
	private ArrayList<Player> availablePlayers;
	/**
	 * Set when a push with a result callback fails; the next update for this match then triggers
	 * restart instead of a normal reload.
	 */
	private boolean matchPushFailed;
	/**
	 * Invitees and auto-match criteria kept between player selection and variantSelected, which
	 * adds the variant and creates the match.
	 */
	private TurnBasedMatchConfig.Builder autoMatchBuilder;
	/**
	 * Makes onActivityResult ignore the next match-screen result once, so a restart does not push
	 * or clean up a second time.
	 */
	private boolean isRestarting;

	/**
	 * Online play is offered only on API level 14 and above.
	 */
	public static boolean isAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	}

	public OnlineClientService() {
		super();

		displayNameToParticipantId = new LinkedHashMap<>();
		availablePlayers = new ArrayList<>();
		matchPushFailed = false;
		isRestarting = false;
		shouldLogIn = false;
	}

	@Override
	public List<String> getPlayerNames() {
		// Only players still in availablePlayers are listed, so those who left drop out of the
		// names.
		ArrayList<String> playerNames = new ArrayList<>();
		for (Player player : availablePlayers) {
			playerNames.add(player.getName());
		}
		return playerNames;
	}

	@Override
	public List<String> getLocalPlayerNames() {

		// Needs a connected client and a loaded match. It finds the participant who is the
		// signed-in player, then looks up its display name by reverse search of the map. It throws
		// IllegalStateException if there is no such participant.
		String currentPlayerId = Games.Players.getCurrentPlayer(googleApiClient).getPlayerId();

		for (Participant participant : match.getParticipants()) {

			if (participant.getPlayer() != null
				&& participant.getPlayer().getPlayerId()
				.equals(currentPlayerId)) {
				for (Map.Entry<String, String> entry : displayNameToParticipantId
					.entrySet()) {
					if (entry.getValue().equals(participant.getParticipantId())) {
						return Arrays.asList(entry.getKey());
					}
				}
			}
		}

		throw new IllegalStateException("No local player? " + currentPlayerId);

	}

	@Override
	public boolean isLocal(String playerName) {

		// Names of open auto-match slots map to null, and unknown names are not in the map, so
		// both give false.
		String participantId = displayNameToParticipantId.get(playerName);
		if (participantId != null) {
			com.google.android.gms.games.Player player = match.getParticipant(
				participantId).getPlayer();
			if (player != null && player.getPlayerId().equals(getLocalPlayerId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs a connected client.
	 */
	public String getLocalPlayerId() {
		return Games.Players.getCurrentPlayerId(googleApiClient);
	}

	@Override
	public void setGUIHandler(Handler handler) {

		super.setGUIHandler(handler);
		// A null handler means the GUI has detached, so nothing more happens.
		if (handler != null) {
			if (!googleApiClient.isConnected()) {
				googleApiClient.connect();
			}

			// The follow-up sends GUI messages, so it is deferred until a handler exists.
			if (gameStateLoaded) {
				loadGameFollowUp();
			}
		}
	}

	public void setViewForPopups(View view) {
		// Games.setViewForPopups needs a live connection; otherwise the view is kept for
		// onConnected.
		if (googleApiClient.isConnected()) {
			Games.setViewForPopups(googleApiClient, view);
		} else {
			this.viewForPopups = view;
		}
	}

	@Override
	public Game getGameInstance() {
		return game;
	}

	@Override
	public void move(Move move) {
		// The elapsed time is stamped first. A play that needs verification, with none already
		// pending, is held rather than played, and verificationStartTime 0 marks it as not yet
		// seen by the verifier.
		move.setTimeElapsed(currentPlayerTimeElapsed);
		if (move.getType() == Move.MoveType.PLAY
			&& game.isVerificationRequired() && moveToVerify == null) {
			moveToVerify = move;
			verificationStartTime = 0;
		} else {
			game.play(move);
			currentTurnStartTime = 0;
			// The elapsed time is kept only for an INVALID_PLAY whose opponent-accepted flag is
			// not TRUE; every other move resets it.
			if (Boolean.TRUE.equals(move.isOpponentAccepted())
				|| move.getType() != Move.MoveType.INVALID_PLAY) {
				currentPlayerTimeElapsed = 0;
			}
			// Passes on behalf of players who left or ran out of game time, until an active player
			// is current or the game ends.
			while (shouldAutoPass()) {
				game.play(Move.createPassMove());
			}
		}

		checkAchievements(move);
		pauseCountdown();

		// Pushed with the ready flag false and with the result callback, which then updates the
		// GUI or sets matchPushFailed.
		pushGameState(false, true);
	}

	private void checkAchievements(Move move) {

		// Achievements are awarded only in games with no verification time.
		if (game.getSettings().getVerificationTime() == 0) {

			// Local player is now previous player
			if (isLocal(game.getPreviousPlayer())
				&& move.getType() == Move.MoveType.PLAY) {
				// The branches exclude each other: a 7-tile play scoring 80 unlocks lucky_seven
				// only, while a 5-tile play scoring 55 unlocks big_shot.
				if (move.getPlacedTiles().size() == 7) {
					unlockAchievement(R.string.achievement_lucky_seven);
				} else if (move.getScore() >= 50) {
					unlockAchievement(R.string.achievement_big_shot);
				}

				if (move.getWords().size() >= 4) {
					unlockAchievement(R.string.achievement_quatro);
				}

				// One word of 10 or more letters is enough, so the loop stops at the first.
				for (String word : move.getWords()) {
					if (word.length() >= 10) {
						unlockAchievement(R.string.achievement_long_shot);
						break;
					}
				}
			}

			// Game-end achievements are checked once the game is no longer in progress.
			if (!game.isInProgress()) {
				checkGameAchievements();
			}
		}
	}

	/**
	 * Scans every player for the highest score and for the local one, and throws AssertionError if
	 * none is local. A win by the local player unlocks winner. With no winner, a local score equal
	 * to the best unlocks nip_and_tuck: with scores 300 and 300 and no winner, the local player
	 * gets it.
	 */
	private void checkGameAchievements() throws AssertionError {

		if (game.getSettings().getVerificationTime() == 0) {
			Player localPlayer = null;
			int bestScore = Integer.MIN_VALUE;

			for (Player player : game.getPlayers()) {
				bestScore = Math.max(bestScore, player.getScore());

				if (isLocal(player)) {
					localPlayer = player;
				}
			}

			if (localPlayer == null) {
				throw new AssertionError();
			}

			if (game.getWinner() != null && game.getWinner() == localPlayer) {
				unlockAchievement(R.string.achievement_winner);
			} else if (game.getWinner() == null
				&& localPlayer.getScore() == bestScore) {
				unlockAchievement(R.string.achievement_nip_and_tuck);
			}

			// Checked on its own, so it can be unlocked alongside either result achievement.
			if (localPlayer.getScore() >= 400) {
				unlockAchievement(R.string.achievement_highscorer);
			}
		}
	}

	private void unlockAchievement(int resourceId) {
		Log.i(TAG, "Unlocking achievement: " + getString(resourceId));

		// The unlock is sent at once, and its result is only logged.
		Games.Achievements
			.unlockImmediate(googleApiClient, getString(resourceId))
			.setResultCallback(
				new ResultCallback<Achievements.UpdateAchievementResult>() {
					@Override
					public void onResult(
						Achievements.UpdateAchievementResult result) {
						Log.i(TAG,
							"Achievement unlock result: " + result);
					}
				});
	}

	@Override
	public void verifyOpponentsMove(boolean accept) {
		// The public entry point always pushes the resulting state.
		verifyOpponentsMove(accept, true);
	}

	/**
	 * Requires a pending moveToVerify. The accept flag is recorded on the move before it is
	 * played. push is false only from leaveMatch, which then adds a pass and sends its own update.
	 */
	private void verifyOpponentsMove(boolean accept, boolean push) {
		moveToVerify.setOpponentAccepted(accept);
		game.play(moveToVerify);
		currentTurnStartTime = 0;
		// The timer resets unless the move is a rejected INVALID_PLAY, the same rule that move
		// applies.
		if (accept || moveToVerify.getType() != Move.MoveType.INVALID_PLAY) {
			currentPlayerTimeElapsed = 0;
		}
		moveToVerify = null;

		while (shouldAutoPass()) {
			game.play(Move.createPassMove());
		}

		if (push) {
			// Unlike move, this push marks the current player as ready.
			pushGameState(true, true);
		}
	}

	/**
	 * True only while the game runs with no pending verification, and when the current player is
	 * either missing from availablePlayers or, with a game time set, has 0 game time left.
	 */
	private boolean shouldAutoPass() {

		if (game.isInProgress() && moveToVerify == null) {

			Player player = game.getCurrentPlayer();
			if (!availablePlayers.contains(game.getCurrentPlayer())
				|| (game.getSettings().getGameTime() != 0 && player
				.getGameTimeLeft() == 0)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public void playerReady() {
		// The ready flag is pushed without a callback, and the GUI is told directly before the
		// countdown starts.
		pushGameState(true, false);
		sendGUIMessage(MessageType.PLAYER_READY, null);
		startCountdown();
	}

	@Override
	public void pause() {
		// Mirrors playerReady: the not-ready state is pushed without a callback, then the GUI is
		// told and the countdown paused.
		pushGameState(false, false);
		sendGUIMessage(MessageType.PAUSE, null);
		pauseCountdown();
	}

	@Override
	public boolean isWaitingForServerResponse() {
		// No server round trip is tracked here, so this always reports false.
		return false;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The client is built once per service instance. connect is called later from
		// setGUIHandler, setActivityStarter or logIn.
		googleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void disconnect() {
		// nothing to do
	}

	/**
	 * Registers this service as the dashboard's result handler, so onActivityResult receives
	 * sign-in, player-picker and match-screen results.
	 */
	public void setActivityStarter(OnlineDashboard activityStarter) {
		this.activityStarter = activityStarter;

		activityStarter.setHandler(this);

		if (!googleApiClient.isConnected()) {
			googleApiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle extras) {
		// Applies any pending popup view, tells the GUI the player's name and registers the match
		// and invitation listeners. It then opens, in order of preference, an invitation in
		// extras, a match in extras, or the match id saved in preferences; with none of these it
		// just refreshes the GUI.
		Log.d(TAG, "onConnected(): Connected!");

		if (viewForPopups != null) {
			Games.setViewForPopups(googleApiClient, viewForPopups);
			viewForPopups = null;
		}

		sendGUIMessage(MESSAGE_LOGGED_IN, Games.Players.getCurrentPlayer(
			googleApiClient).getDisplayName());
		Games.TurnBasedMultiplayer.registerMatchUpdateListener(
			googleApiClient, this);
		Games.Invitations.registerInvitationListener(googleApiClient, this);

		// Stays true when the requested match fails to load, so the saved match is tried instead.
		boolean loadFallback = true;
		if (extras != null) {
			Invitation invitation = extras.getParcelable("invitation");

			if (invitation != null) {
				acceptInvitation(invitation.getInvitationId());
				loadFallback = false;
			} else {

				TurnBasedMatch requestedMatch = extras
					.getParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH);

				if (requestedMatch != null) {
					if (goToMatch(requestedMatch)) {
						loadFallback = false;
					}
				}
			}
		}
		if (loadFallback) {
			SharedPreferences state = getSharedPreferences(
				SERVICE_STATE_PREFERENCES_NAME, MODE_PRIVATE);
			String matchId = state.getString(PREF_MATCH_ID, null);
			if (matchId != null) {
				// Reopens the match recorded by saveServiceState; the callback passes it on to
				// goToMatch.
				Games.TurnBasedMultiplayer.loadMatch(googleApiClient, matchId)
					.setResultCallback(loadMatchCallback);
			} else {
				sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once whatever the cause.
		Log.w(TAG, "onConnectionSuspended(" + cause + "): attempting to connect");
		googleApiClient.connect();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Online Client Service destroyed.");
		// The match and invitation listeners go with the connection.
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		Log.d(TAG, "onConnectionFailed(): connection result is "
			+ connectionResult.getErrorCode());

		// Failures are acted on only after logIn; a silent connect from setGUIHandler or
		// setActivityStarter that fails does nothing here.
		if (shouldLogIn) {
			shouldLogIn = false;
			if (connectionResult.hasResolution()) {
				try {
					// Needs activityStarter to be set; the resolution's outcome returns to
					// onActivityResult under RC_SIGN_IN.
					connectionResult.startResolutionForResult(
						activityStarter.getActivity(), RC_SIGN_IN);
				} catch (IntentSender.SendIntentException e) {
					// Try connecting again
					googleApiClient.connect();
				}
			} else {
				// With no way to resolve the failure, the GUI is told that login failed and the
				// service stops itself.
				sendGUIMessage(MESSAGE_LOGIN_FAILED, -1);
				stopSelf();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case RC_SIGN_IN:
				if (resultCode == Activity.RESULT_OK) {
					// Sign-in was granted, so the client connects again.
					googleApiClient.connect();
				} else {
					sendGUIMessage(MESSAGE_LOGIN_FAILED, resultCode);
					stopSelf();
				}
				break;
			case RC_SELECT_PLAYERS:
				if (resultCode == Activity.RESULT_OK) {

					ArrayList<String> invitees = data.getStringArrayListExtra(
						Multiplayer.EXTRA_PLAYERS);
					int minAutoMatchPlayers = data.getIntExtra(
						Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
					int maxAutoMatchPlayers = data.getIntExtra(
						Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

					// When auto-match slots were asked for, the config is kept and the GUI is
					// asked to pick a variant. The boolean is true only when exactly one opponent
					// is involved: 0 invitees and 1 auto-match slot give true, while 1 invitee and
					// 1 slot give false.
					if (minAutoMatchPlayers > 0) {
						Bundle autoMatchCriteria = RoomConfig
							.createAutoMatchCriteria(minAutoMatchPlayers,
								maxAutoMatchPlayers, 0);

						autoMatchBuilder = TurnBasedMatchConfig.builder()
							.addInvitedPlayers(invitees)
							.setAutoMatchCriteria(autoMatchCriteria);

						sendGUIMessage(MESSAGE_AUTOMATCH_SELECT_VARIANT,
							(invitees.size() + minAutoMatchPlayers == 1));

					} else {
						// An invite-only match is created at once, with no variant step.
						TurnBasedMatchConfig tbmc = TurnBasedMatchConfig
							.builder().addInvitedPlayers(invitees).build();
						Games.TurnBasedMultiplayer
							.createMatch(googleApiClient, tbmc)
							.setResultCallback(initMatchCallback);
					}
				} else {
					Log.i(TAG, "Select players result: " + resultCode);
					// A reconnect-required result drops the connection and reports logout before
					// the init-finished message.
					if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
						googleApiClient.disconnect();
						sendGUIMessage(MESSAGE_LOGGED_OUT, null);
					}
					sendGUIMessage(MESSAGE_MATCH_INIT_FINISHED, null);
				}
				break;
			case RC_SHOW_MATCH:

				// A restart has already cleaned up, so this result is skipped once.
				if (isRestarting) {
					isRestarting = false;
					break;
				}
				// Any result other than a rematch saves a local active turn first; the ready flag
				// is true when pause is disabled. The match is then released. A rematch result
				// keeps match set so that rematch can use its id.
				if (resultCode != RESULT_REMATCH) {
					if (game != null && isLocal(game.getCurrentPlayer())
						&& match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
						pushGameState(!game.getSettings().isPauseEnabled(),
							false);
					}

					cleanup();
					sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
				}
				break;
		}
	}

	/**
	 * Rebuilds the name map from scratch: participants first, then one placeholder per open
	 * auto-match slot, mapped to null. The returned names follow the same order.
	 */
	private ArrayList<String> initPlayers() {

		displayNameToParticipantId.clear();
		availablePlayers.clear();
		ArrayList<String> displayNames = new ArrayList<>();

		for (Participant participant : match.getParticipants()) {
			String displayName = participant.getDisplayName();

			displayName = getUniqueName(displayName);

			displayNames.add(displayName);
			displayNameToParticipantId.put(displayName,
				participant.getParticipantId());
		}

		for (int i = 0; i < match.getAvailableAutoMatchSlots(); i++) {
			String displayName = getUniqueName(getString(R.string.online_player_pending));
			displayNames.add(displayName);
			displayNameToParticipantId.put(displayName, null);
		}
		return displayNames;
	}

	/**
	 * Appends the lowest free suffix starting at 2. If "Ann" and "Ann (2)" are taken, the result
	 * is "Ann (3)"; a free name comes back unchanged.
	 */
	private String getUniqueName(String displayName) {
		if (displayNameToParticipantId.containsKey(displayName)) {
			int j = 2;
			while (displayNameToParticipantId.containsKey(displayName + " ("
				+ j + ")")) {
				j++;
			}
			displayName += " (" + j + ")";
		}
		return displayName;
	}

	public void logOut() {

		Games.signOut(googleApiClient);
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
		// Cleared so that a later connection failure does not prompt for sign-in.
		shouldLogIn = false;
	}

	public void logIn() {
		shouldLogIn = true;
		googleApiClient.connect();
	}

	public boolean isLoggedIn() {
		return googleApiClient.isConnected();
	}

	public void newMatch() {
		// The picker allows between 1 and 7 other players; the result arrives under
		// RC_SELECT_PLAYERS.
		Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(
			googleApiClient, 1, 7);
		activityStarter.startActivityForResult(intent, RC_SELECT_PLAYERS);
	}

	/**
	 * Shared by createMatch, rematch and acceptInvitation, so it handles both new matches and
	 * matches that already hold data.
	 */
	private final ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> initMatchCallback = new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {

		@Override
		public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
			Status status = result.getStatus();
			Settings settings;

			if (!status.isSuccess()) {
				Log.w(TAG, "Could not initiate the match. Error code: "
					+ status.getStatus());

				int messageId = R.string.online_connection_failure;
				// Two status codes get their own message; every other failure shows the generic
				// connection message.
				switch (status.getStatus().getStatusCode()) {
					case GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED:
						messageId = R.string.online_already_rematched;
						break;
					case GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH:
						messageId = R.string.online_match_inactive;
						break;

				}
				Toast.makeText(OnlineClientService.this, getString(messageId), Toast.LENGTH_LONG)
					.show();
				cleanup();
				sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
				sendGUIMessage(MESSAGE_MATCH_INIT_FINISHED, null);
			} else {
				TurnBasedMatch newMatch = result.getMatch();
				// A match that already holds game state is simply opened; otherwise this device
				// writes the first state.
				if (newMatch.getData() != null) {
					goToMatch(newMatch);
				} else {

					// With no game loaded, settings come from the match variant. Otherwise the
					// loaded game's settings are reused: any Polish language is moved to the
					// newest one and the random seed is reset. cleanup then runs before match is
					// replaced.
					if (game == null) {
						settings = buildSettings(result.getMatch().getVariant());
					} else {
						settings = game.getSettings();
						if (TileSet.LANGS_PL.contains(settings.getLanguage())) {
							settings.setLanguage(TileSet.Language.NEWEST_PL);
						}
						settings.resetRandomSeed();
						cleanup();
					}

					match = newMatch;
					game = new Game();
					game.setDictionary(Util.loadDictionary(
						settings.getLanguage(), OnlineClientService.this));
					// The last argument is true only when no auto-match slots remain open.
					game.start(settings, initPlayers(),
						match.getAvailableAutoMatchSlots() == 0);

					moveToVerify = null;
					// The starting state is pushed first, with the ready flag true only when pause
					// is disabled and a local player starts.
					pushGameState((!game.getSettings()
						.isPauseEnabled() && isLocal(game
						.getCurrentPlayer())), true);

					saveServiceState();

					// Every player starts as available; updateAvailablePlayers then drops anyone
					// whose participant status shows they left.
					availablePlayers.addAll(game.getPlayers());
					updateAvailablePlayers();

					// A local first player goes straight to the game screen. Otherwise the
					// invitation toast is shown and the match released, since this device has
					// nothing to do until its turn.
					if (isLocal(game.getCurrentPlayer())) {
						gameStateLoaded = true;
						Intent intent = new Intent(
							OnlineClientService.this,
							GameActivity.class);
						intent.putExtra(
							"IsOnlineMode", true);
						activityStarter.startActivityForResult(
							intent, RC_SHOW_MATCH);
					} else {
						sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);

						Toast.makeText(
							OnlineClientService.this,
							getString(
								R.string.online_invitation_sent,
								game.getCurrentPlayer().getName()),
							Toast.LENGTH_LONG).show();
						sendGUIMessage(MESSAGE_MATCH_INIT_FINISHED, null);
						cleanup();
					}
				}
			}
		}

		// The default variant uses the user's online preferences, and any other variant id is
		// turned into settings by AutomatchVariantDialog.
		private Settings buildSettings(int variantId) {
			return variantId == TurnBasedMatch.MATCH_VARIANT_DEFAULT ? PreferencesActivity
				.getSettings(OnlineClientService.this, PREFS_NAME)
				: AutomatchVariantDialog.buildSettings(variantId);
		}
	};

	/**
	 * Requires autoMatchBuilder from the RC_SELECT_PLAYERS path.
	 */
	public void variantSelected(int variant) {

		TurnBasedMatchConfig tbmc = autoMatchBuilder
			.setVariant(variant).build();
		Games.TurnBasedMultiplayer.createMatch(googleApiClient, tbmc)
			.setResultCallback(initMatchCallback);
	}

	/**
	 * Requires a loaded match, since its id is read here.
	 */
	public void rematch() {
		Games.TurnBasedMultiplayer
			.rematch(googleApiClient, match.getMatchId())
			.setResultCallback(initMatchCallback);
	}

	public void reloadMatches() {
		Games.TurnBasedMultiplayer.loadMatchesByStatus(googleApiClient,
			MATCH_STATUS_TYPES).setResultCallback(loadMatchesCallback);
	}

	public void acceptInvitation(String invitationId) {
		Games.TurnBasedMultiplayer
			.acceptInvitation(googleApiClient, invitationId)
			.setResultCallback(initMatchCallback);
	}

	/**
	 * The invitation is declined and then dismissed, and the GUI refreshes without waiting for
	 * either result.
	 */
	public void declineInvitation(String invitationId) {
		Games.TurnBasedMultiplayer.declineInvitation(googleApiClient,
			invitationId);
		Games.TurnBasedMultiplayer.dismissInvitation(googleApiClient,
			invitationId);
		sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
	}

	/**
	 * With one participant the match is cancelled. On our turn the state is loaded, any pending
	 * move is accepted and a pass is played, then the turn goes to the next player or, if that
	 * pass ended the game, the match is finished. Otherwise the match is left out of turn.
	 */
	public void leaveMatch(TurnBasedMatch match) {

		if (match.getParticipantIds().size() == 1) {
			Games.TurnBasedMultiplayer.cancelMatch(googleApiClient,
				match.getMatchId()).setResultCallback(cancelMatchCallback);
		} else if (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
			try {
				this.match = match;
				loadGameState();
				availablePlayers.addAll(game.getPlayers());
				updateAvailablePlayers();
				// The pending move is accepted without a push, so the pass that follows goes up in
				// the same update.
				if (game.isVerificationRequired() && moveToVerify != null) {
					verifyOpponentsMove(true, false);
				}

				game.play(Move.createPassMove());
				if (game.isInProgress()) {
					String nextParticipantId = displayNameToParticipantId
						.get(game.getCurrentPlayer().getName());
					Games.TurnBasedMultiplayer.leaveMatchDuringTurn(
						googleApiClient, match.getMatchId(),
						nextParticipantId).setResultCallback(
						leaveMatchCallback);
				} else {
					Games.TurnBasedMultiplayer.finishMatch(googleApiClient,
						match.getMatchId(), getGameStateBytes(false),
						getMatchResults(game.getPlayers())).setResultCallback(
						finishMatchCallback);
				}
			} catch (IOException e) {
				Log.w(TAG, "Failed to read game state, cancelling match.", e);
				Games.TurnBasedMultiplayer
					.cancelMatch(googleApiClient, match.getMatchId())
					.setResultCallback(cancelMatchCallback);
			} finally {
				// The loaded state is always released, whether leaving succeeded or failed.
				cleanup();
			}
		} else {
			Games.TurnBasedMultiplayer
				.leaveMatch(googleApiClient, match.getMatchId())
				.setResultCallback(leaveMatchCallback);
		}
	}

	public void dismissMatch(TurnBasedMatch match) {
		Games.TurnBasedMultiplayer.dismissMatch(googleApiClient, match.getMatchId());
		sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
	}

	/**
	 * Loads by id asynchronously; loadMatchCallback then calls the TurnBasedMatch overload.
	 */
	public void goToMatch(String matchId) {
		Games.TurnBasedMultiplayer.loadMatch(googleApiClient, matchId)
			.setResultCallback(loadMatchCallback);
	}

	/**
	 * Returns false when the state cannot be loaded. On success it saves the match id and, with a
	 * dashboard, opens GameActivity and sets gameStateLoaded so that setGUIHandler runs the
	 * follow-up; a running game on an older dictionary also shows a warning. With no dashboard,
	 * the GUI is told directly and the follow-up runs now.
	 */
	private boolean goToMatch(TurnBasedMatch match) {

		boolean success = true;

		if (!loadMatch(match)) {
			success = false;
			sendGUIMessage(MESSAGE_MATCH_INIT_FINISHED, null);
		} else {
			saveServiceState();

			if (activityStarter != null) {
				Intent intent = new Intent(this, GameActivity.class);
				intent.putExtra("IsOnlineMode", true);
				activityStarter.startActivityForResult(intent,
					RC_SHOW_MATCH);
				gameStateLoaded = true;

				if (!Arrays.asList(TileSet.Language.newestLanguages).contains(game.getSettings().getLanguage())
					&& game.isInProgress()) {
					Toast.makeText(this,
						R.string.online_old_dictionary_warning,
						Toast.LENGTH_LONG).show();
				}
			} else {
				sendGUIMessage(MESSAGE_MATCH_LOADED, null);
				loadGameFollowUp();
			}
		}

		return success;
	}

	public void showAchievements() {
		activityStarter.startActivityForResult(
			Games.Achievements.getAchievementsIntent(googleApiClient),
			RC_SHOW_ACHIEVEMENTS);
	}

	/**
	 * Sets match before reading, since loadGameState reads this.match. An outdated-app error
	 * returns early without cleanup, so the match stays set. Any other error reports
	 * MESSAGE_MATCH_ERROR only when a dashboard exists, then cleans up.
	 */
	private boolean loadMatch(TurnBasedMatch match) {
		boolean success = true;
		this.match = match;

		try {
			loadGameState();
			if (isLocal(game.getCurrentPlayer())) {
				// A local current player counts as ready whatever flag was stored.
				isCurrentPlayerReady = true;
			}
			availablePlayers.addAll(game.getPlayers());
			updateAvailablePlayers();

		} catch (IncompatibleVersionException e) {
			Log.v(TAG, "Didn't load the match because of outdated app", e);
			sendGUIMessage(MESSAGE_APP_OUTDATED, null);
			success = false;
			// returning here to avoid clean up
			return success;
		} catch (Exception e) {
			Log.e(TAG, "Could not load match", e);

			if (activityStarter != null) {
				sendGUIMessage(MESSAGE_MATCH_ERROR, null);
			}
			success = false;
		}

		if (!success) {
			cleanup();
			sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
		}
		return success;
	}

	@Override
	public boolean isMatchCanceled() {
		// Both cancelled and expired matches count as cancelled.
		int matchStatus = match.getStatus();
		return matchStatus == TurnBasedMatch.MATCH_STATUS_CANCELED
			|| matchStatus == TurnBasedMatch.MATCH_STATUS_EXPIRED;
	}

	/**
	 * Does nothing with no match. The layout is the order table bytes, then the tile count as a
	 * single byte via DataOutputStream.write(int), then each tile. It is stored in Base64 under
	 * the match id.
	 */
	@SuppressLint("NewApi")
	public void saveGUIState(byte[] orderTable,
	                         List<PlacedTileInfo> tilesOnBoard) {

		if (match != null) {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.write(orderTable);
				dos.write(tilesOnBoard.size());
				for (PlacedTileInfo pti : tilesOnBoard) {
					pti.write(dos);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			String toStore = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

			SharedPreferences prefs = getSharedPreferences(
				GUI_STATE_PREFERENCES_NAME, MODE_PRIVATE);

			prefs.edit().putString(match.getMatchId(), toStore).commit();
		}
	}

	/**
	 * Needs a loaded match. It reads the layout saveGUIState wrote: orderTable is filled in place,
	 * so it must be as long as the saved one, and tiles are appended to tilesOnBoard. It leaves
	 * both untouched when nothing is stored.
	 */
	@SuppressLint("NewApi")
	public void loadGUIState(byte[] orderTable,
	                         List<PlacedTileInfo> tilesOnBoard) {

		SharedPreferences prefs = getSharedPreferences(GUI_STATE_PREFERENCES_NAME, MODE_PRIVATE);

		String stored = prefs.getString(match.getMatchId(), null);
		if (stored != null) {
			byte[] array = Base64.decode(stored, Base64.DEFAULT);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(array));

			try {
				for (int i = 0; i < orderTable.length; i++) {
					orderTable[i] = dis.readByte();
				}
				int tilesCount = dis.read();
				for (int i = 0; i < tilesCount; i++) {
					tilesOnBoard.add(PlacedTileInfo.read(dis));
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void saveServiceState() {
		SharedPreferences state = getSharedPreferences(SERVICE_STATE_PREFERENCES_NAME, MODE_PRIVATE);

		// With no match nothing is written, so an earlier saved id is left as it was.
		if (match != null) {

			state.edit().putString(PREF_MATCH_ID, match.getMatchId()).commit();
		}
	}

	/**
	 * Throws unless the match is active. currentPlayerReady becomes the current player's ready flag
	 * in the payload. withResultCallback only decides whether takeTurnResultCallback runs, so pushes
	 * without it neither update the GUI nor set matchPushFailed.
	 */
	private void pushGameState(boolean currentPlayerReady, boolean withResultCallback) {

		PendingResult<TurnBasedMultiplayer.UpdateMatchResult> resultHandle;

		if (this.match.getStatus() != TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			throw new IllegalStateException(
				"Can't change state of an inactive match");
		}

		isCurrentPlayerReady = currentPlayerReady;

		// While the game runs the turn is handed on. During verification the move is not yet
		// played, so the player before the mover receives the turn to check it.
		if (game.isInProgress()) {
			Player nextParticipant = game.getCurrentPlayer();
			if (game.isVerificationRequired() && moveToVerify != null) {
				nextParticipant = game.getPreviousPlayer();
			}

			resultHandle = Games.TurnBasedMultiplayer.takeTurn(
				googleApiClient, this.match.getMatchId(),
				getGameStateBytes(currentPlayerReady), getParticipantId(nextParticipant));
		} else {
			// A finished game sends its final state, with the ready flag false, plus a ranking of
			// the players.
			resultHandle = Games.TurnBasedMultiplayer.finishMatch(
				googleApiClient, this.match.getMatchId(),
				getGameStateBytes(false), getMatchResults(game.getPlayers()));
		}

		if (withResultCallback) {
			resultHandle.setResultCallback(takeTurnResultCallback);
		}
	}

	/**
	 * Needs at least two players, because the top score is compared with the second. Players are
	 * sorted by descending score, and equal scores share a position. The top player wins unless
	 * tied, and every later player ties at position 1 or loses. Scores 120, 120 and 90 give TIE at
	 * 1, TIE at 1 and LOSS at 3.
	 */
	private List<ParticipantResult> getMatchResults(List<Player> players) {

		List<Player> sortedPlayers = new ArrayList<>(players);
		List<ParticipantResult> results = new ArrayList<>();

		Collections.sort(sortedPlayers, new Comparator<Player>() {
			@Override
			public int compare(Player lhs, Player rhs) {
				return rhs.getScore() - lhs.getScore();
			}
		});

		Player previousPlayer = sortedPlayers.get(0);
		int result = ParticipantResult.MATCH_RESULT_WIN;
		if (previousPlayer.getScore() == sortedPlayers.get(1)
			.getScore()) {
			result = ParticipantResult.MATCH_RESULT_TIE;
		}
		int position = 1;
		results.add(new ParticipantResult(getParticipantId(previousPlayer),
			result, position));

		for (int i = 1; i < sortedPlayers.size(); i++) {
			Player player = sortedPlayers.get(i);
			if (player.getScore() != previousPlayer.getScore()) {
				position = i + 1;
			}

			if (position == 1) {
				result = ParticipantResult.MATCH_RESULT_TIE;
			} else {
				result = ParticipantResult.MATCH_RESULT_LOSS;
			}

			results.add(new ParticipantResult(getParticipantId(player), result,
				position));
			previousPlayer = player;
		}
		return results;
	}

	private String getParticipantId(Player player) {
		return displayNameToParticipantId.get(player.getName());
	}

	/**
	 * Layout: the game, a pending-move flag, then either the move and verificationStartTime or the
	 * ready flag and currentTurnStartTime, and finally the elapsed time as a 16-bit char.
	 * loadGameState must read these in the same order.
	 */
	private byte[] getGameStateBytes(boolean currentPlayerReady) {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			game.write(out);
			out.writeBoolean(moveToVerify != null);
			if (moveToVerify != null) {
				moveToVerify.write(out);
				out.writeLong(verificationStartTime);
			} else {
				out.writeBoolean(currentPlayerReady);
				out.writeLong(currentTurnStartTime);
			}
			out.writeChar(currentPlayerTimeElapsed);

			return baos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fails with IOException when the match carries no data.
	 */
	public static DataInputStream openMatchStream(TurnBasedMatch match)
		throws IOException {
		if (match.getData() == null)
			throw new IOException("Match data missing");

		ByteArrayInputStream bais = new ByteArrayInputStream(match.getData());
		return new DataInputStream(bais);
	}

	/**
	 * Reuses any loaded game. The player list is built only when that game is not in progress, and
	 * the fields after the game are read in the order getGameStateBytes wrote them.
	 */
	private void loadGameState() throws IOException {

		if (game == null) {
			game = new Game();
		}

		DataInputStream in = openMatchStream(match);
		try {
			ArrayList<String> players = null;

			if (!game.isInProgress()) {
				players = initPlayers();
			}
			game.read(in, players, this);

			boolean moveToVerifyExists = in.readBoolean();

			if (moveToVerifyExists) {
				moveToVerify = Move.read(in);
				verificationStartTime = in.readLong();
			} else {
				moveToVerify = null;
				// The ready flag is stored only when no move awaits verification, so otherwise the
				// earlier value is kept.
				isCurrentPlayerReady = in.readBoolean();
				currentTurnStartTime = in.readLong();
			}

			currentPlayerTimeElapsed = in.readChar();
		} finally {
			in.close();
		}
	}

	/**
	 * Needs a GUI handler and a loaded match. An active match resumes either the verification or
	 * the turn timer and reports the state to the GUI. A completed match awards game achievements
	 * and finishes it for this player. Both cases end with a time tick.
	 */
	private void loadGameFollowUp() {
		if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			if (moveToVerify != null) {
				pauseCountdown();

				// The first open stamps the start time and pushes it without a callback, so other
				// devices see when verification began.
				if (verificationStartTime == 0) {
					verificationStartTime = System.currentTimeMillis();
					pushGameState(false, false);
				} else {
					// Elapsed seconds are rounded to the nearest, so 2,600 ms gives 3. A
					// non-positive value, as when the clock is behind the stamp, becomes
					// Long.MAX_VALUE, which counts as overrun.
					long verificationTimeElapsed = (System
						.currentTimeMillis() - verificationStartTime + 500) / 1000;
					if (verificationTimeElapsed <= 0) {
						verificationTimeElapsed = Long.MAX_VALUE;
					}
					int verificationTime = game.getSettings()
						.getVerificationTime();
					// Time past the verification limit is charged to the move, capped at the move
					// time. With a limit of 30, 45 seconds elapsed and a move time of 60, 15 is
					// charged.
					if (verificationTime > 0
						&& verificationTimeElapsed > verificationTime
						&& !game.getSettings().isPauseEnabled()) {
						currentPlayerTimeElapsed = (int) Math.min(game
								.getSettings().getMoveTime(),
							verificationTimeElapsed - verificationTime);
					}
				}

				sendGUIMessage(MessageType.VERIFY_MOVE,
					new Object[]{moveToVerify.getPlacedTiles(), verificationStartTime});
			} else {
				// Passes in the local game until its current player is the participant the server
				// has pending.
				while (match.getPendingParticipantId() != null
					&& !match.getPendingParticipantId()
					.equals(displayNameToParticipantId
						.get(game.getCurrentPlayer().getName()))) {
					game.play(Move.createPassMove());
				}

				if (isCurrentPlayerReady) {
					startCountdown();
				} else {
					pauseCountdown();
				}

				sendGUIMessage((isCurrentPlayerReady ? MessageType.PLAYER_READY
						: MessageType.PAUSE), null);

				if (!game.getSettings().isPauseEnabled()
					&& isLocal(game.getCurrentPlayer())) {
					// The first open of a local turn stamps its start and pushes it. Later opens
					// compute rounded elapsed seconds, capped at a positive move time. A
					// non-positive result falls back to the move time or, when that is 0, a tenth
					// of the game time: 600 gives 60.
					if (currentTurnStartTime == 0) {
						currentTurnStartTime = System.currentTimeMillis();
						pushGameState(true, false);
					} else {
						long currentTurnTimeElapsed = (System
							.currentTimeMillis() - currentTurnStartTime + 500) / 1000;

						int moveTime = game.getSettings().getMoveTime();
						if (moveTime > 0) {
							currentTurnTimeElapsed = Math.min(moveTime,
								currentTurnTimeElapsed);
						}

						if (currentTurnTimeElapsed <= 0) {
							currentTurnTimeElapsed = moveTime > 0 ? moveTime
								: (game.getSettings().getGameTime() / 10);
						}
						currentPlayerTimeElapsed = (int) currentTurnTimeElapsed;
					}
				}
			}
		} else if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) {

			// A completed match is finished without new data, and the result passes through
			// takeTurnResultCallback.
			checkGameAchievements();
			Games.TurnBasedMultiplayer.finishMatch(googleApiClient,
				match.getMatchId()).setResultCallback(takeTurnResultCallback);
		}

		// With a move pending, the tick shows that move's own elapsed time.
		sendGUIMessage(MESSAGE_TIME_TICK,
			moveToVerify == null ? currentPlayerTimeElapsed
				: moveToVerify.getTimeElapsed());

		// Cleared so that setGUIHandler does not run the follow-up again.
		gameStateLoaded = false;
	}

	private ResultCallback<TurnBasedMultiplayer.LoadMatchResult> loadMatchCallback = new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
		@Override
		public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {

			// On failure the GUI gets an error, the state is released and the list refreshed.
			if (result.getStatus().isSuccess()) {
				goToMatch(result.getMatch());
			} else {
				sendGUIMessage(MESSAGE_MATCH_ERROR, null);
				cleanup();
				sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
			}
		}
	};

	private final ResultCallback<TurnBasedMultiplayer.LoadMatchesResult> loadMatchesCallback = new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {

		@Override
		public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
			if (result.getStatus().isSuccess()) {

				// Stale board layouts are pruned before the list reaches the GUI.
				cleanupGUIStates(result.getMatches());

				sendGUIMessage(MESSAGE_MATCHES_RELOADED,
					result.getMatches());
			} else {
				Log.e(TAG, "Loading matches error: " + result.getStatus());
				Toast.makeText(OnlineClientService.this,
					getString(R.string.online_connection_failure),
					Toast.LENGTH_LONG).show();
			}
		}

		// Completed and invitation-only matches are not collected here, so their stored layouts
		// are removed.
		private void cleanupGUIStates(LoadMatchesResponse matches) {
			HashSet<String> allMatches = new HashSet<>();

			for (TurnBasedMatch tbm : matches.getMyTurnMatches()) {
				allMatches.add(tbm.getMatchId());
			}

			for (TurnBasedMatch tbm : matches.getTheirTurnMatches()) {
				allMatches.add(tbm.getMatchId());
			}

			SharedPreferences prefs = getSharedPreferences(
				GUI_STATE_PREFERENCES_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			for (String key : prefs.getAll().keySet()) {
				if (!allMatches.contains(key)) {
					editor.remove(key);
				}
			}

			editor.commit();
		}
	};

	private final ResultCallback<TurnBasedMultiplayer.UpdateMatchResult> takeTurnResultCallback = new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
		@Override
		public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
			// A failed push is remembered, so that the next update for this match restarts it.
			if (!result.getStatus().isSuccess()) {
				Toast.makeText(OnlineClientService.this,
					getString(R.string.online_connection_failure),
					Toast.LENGTH_LONG).show();
				Log.e(TAG,
					"Failed to update match status. Status: "
						+ result.getStatus());
				matchPushFailed = true;
			} else if (game != null
				&& match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
				// After a push the GUI either shows the pending move for verification, with no
				// start time yet, or replays the last move. Without pause the next player becomes
				// ready at once, and a local one gets a fresh turn start.
				if (moveToVerify != null) {
					sendGUIMessage(MessageType.VERIFY_MOVE,
						new Object[]{moveToVerify.getPlacedTiles(), null});
				} else if (!game.getHistory().isEmpty()) {
					Move move = game.getHistory().get(
						game.getHistory().size() - 1);
					sendGUIMessage(MessageType.MOVE, move);

					if (!game.getSettings().isPauseEnabled()) {
						sendGUIMessage(MessageType.PLAYER_READY, null);

						if (isLocal(game.getCurrentPlayer())) {
							currentTurnStartTime = System
								.currentTimeMillis();
						}
					}
				}
			}
		}
	};

	@Override
	public void onTurnBasedMatchReceived(TurnBasedMatch match) {

		// The GUI list refreshes for every update; only the open match is reloaded.
		sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);

		if (this.match == null
			|| !this.match.getMatchId().equals(match.getMatchId())) {
			return;
		}

		this.match = match;

		// After a failed push the local state is not reread; the match is restarted instead.
		if (matchPushFailed) {
			matchPushFailed = false;
			restart();
			return;
		}

		// Moves from the old history length onward are new. With 10 moves before and 12 after,
		// moves 10 and 11 are sent to the GUI.
		int oldHistorySize = game == null ? 0 : game.getHistory().size();

		try {
			loadGameState();
		} catch (IOException e) {
			Log.e(TAG, "Could not load match", e);
			sendGUIMessage(MESSAGE_MATCH_ERROR, null);
			cleanup();
			return;
		} catch (IllegalStateException e) {
			Log.e(TAG, "Match data corrupted, restarting...", e);
			restart();
			return;
		}

		for (int i = oldHistorySize; i < game.getHistory().size(); i++) {
			Move move = game.getHistory().get(i);
			sendGUIMessage(MessageType.MOVE, move);
		}

		updateAvailablePlayers();

		loadGameFollowUp();

		// The name shown is the last participant found with declined status, or null if none
		// declined.
		if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED) {
			String guilty = null;
			for (Participant participant : match.getParticipants()) {
				if (participant.getStatus() == Participant.STATUS_DECLINED) {
					guilty = participant.getDisplayName();
				}
			}

			sendGUIMessage(MESSAGE_MATCH_CANCELLED, guilty);
			pauseCountdown();
		}
	}

	/**
	 * Flags the next match-screen result to be ignored, hands the match to the GUI so it can
	 * reload it, and then drops local state.
	 */
	private void restart() {
		isRestarting = true;
		sendGUIMessage(OnlineClientService.MESSAGE_RELOAD_NEEDED,
			this.match);
		cleanup();
	}

	/**
	 * Drops players whose participant status is none of not invited, invited, joined or finished;
	 * placeholders with no participant id stay. It then gives each newly joined participant the
	 * first unfilled placeholder, renaming that player. The GUI is told when anything changed.
	 */
	private void updateAvailablePlayers() {

		boolean change = false;

		for (Iterator<Player> i = availablePlayers.iterator(); i.hasNext(); ) {
			Player player = i.next();
			String participantId = getParticipantId(player);

			if (participantId != null) {
				int status = match.getParticipantStatus(participantId);

				if (status == Participant.STATUS_NOT_INVITED_YET
					|| status == Participant.STATUS_INVITED
					|| status == Participant.STATUS_JOINED
					|| status == Participant.STATUS_FINISHED) {
					continue;
				}

				i.remove();
				change = true;
			}
		}

		for (Participant participant : match.getParticipants()) {
			if (!displayNameToParticipantId.containsValue(participant
				.getParticipantId())) {
				for (Player player : availablePlayers) {
					if (displayNameToParticipantId.get(player.getName()) == null) {
						String displayName = getUniqueName(participant
							.getDisplayName());

						displayNameToParticipantId.put(displayName,
							participant.getParticipantId());
						player.setName(displayName);
						change = true;
						break;
					}
				}
			}
		}

		if (change && game != null) {
			sendGUIMessage(MessageType.PLAYERS_CHANGED, getPlayerNames());
		}
	}

	/**
	 * Resets the match, the game, the pending move and the timers, empties both collections and
	 * clears the saved match id, so onConnected will not reopen this match.
	 */
	private void cleanup() {

		match = null;
		game = null;
		moveToVerify = null;
		currentPlayerTimeElapsed = 0;
		currentTurnStartTime = 0;
		verificationStartTime = 0;
		matchPushFailed = false;
		gameStateLoaded = false;
		availablePlayers.clear();
		displayNameToParticipantId.clear();

		SharedPreferences prefs = getSharedPreferences(
			SERVICE_STATE_PREFERENCES_NAME, MODE_PRIVATE);
		prefs.edit().clear().commit();
	}

	private ResultCallback<TurnBasedMultiplayer.LeaveMatchResult> leaveMatchCallback = new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
		@Override
		public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
			if (!result.getStatus().isSuccess()) {
				Log.w(TAG, "Could not leave the match. Error code: "
					+ result.getStatus() + ", message: "
					+ result.getStatus().getStatusMessage());
				// A match that is already inactive is dismissed instead, and dismissMatch sends
				// its own refresh as well as the one below.
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH) {
					dismissMatch(result.getMatch());
				} else {
					Toast.makeText(OnlineClientService.this,
						getString(R.string.online_connection_failure),
						Toast.LENGTH_LONG).show();
				}
			}

			sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
		}
	};

	private ResultCallback<TurnBasedMultiplayer.CancelMatchResult> cancelMatchCallback = new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
		@Override
		public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
			onCorruptedMatchLeaveResult(result);
		}
	};

	private ResultCallback<TurnBasedMultiplayer.UpdateMatchResult> finishMatchCallback = new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
		@Override
		public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
			onCorruptedMatchLeaveResult(result);
		}
	};

	/**
	 * Shared by the cancel and finish results from leaveMatch: a failure is logged and shown, and
	 * the list refreshes either way.
	 */
	private void onCorruptedMatchLeaveResult(Result result) {

		if (!result.getStatus().isSuccess()) {
			Log.w(TAG,
				"Failed to update match: "
					+ result.getStatus().getStatusMessage());
			Toast.makeText(OnlineClientService.this,
				getString(R.string.online_connection_failure),
				Toast.LENGTH_LONG).show();
		}

		sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
	}

	/**
	 * Removals and invitation events only refresh the match list.
	 */
	@Override
	public void onTurnBasedMatchRemoved(String matchId) {
		sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		sendGUIMessage(MESSAGE_MATCH_STATE_CHANGED, null);
	}

	/**
	 * Used by game.read in loadGameState to fetch the dictionary for the stored language.
	 */
	@Override
	public Dictionary loadDictionary(TileSet.Language language) {
		return Util.loadDictionary(language, this);
	}
}
