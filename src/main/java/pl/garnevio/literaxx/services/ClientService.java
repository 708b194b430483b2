/*
 * Base game client service that counts elapsed seconds of the current player's turn and reports
 * ticks and time-up events to the GUI. startCountdown creates or resumes a timer bound to the
 * current turn number. Each tick drops the timer once the turn has changed; otherwise it raises
 * the shared elapsed counter and checks it against the game and move limits. Subclasses supply the
 * connection, moves and player-locality rules.
 */
package pl.garnevio.literaxx.services;

import android.os.Binder;
import android.util.Log;

import java.util.List;

import pl.garnevio.literaxx.communication.Message;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.util.PreciseCountDownTimer;

public abstract class ClientService extends AbstractService {

	public static final int MESSAGE_CONNECT_OK = 102;
	public static final int MESSAGE_CONNECT_FAILED = 103;
	public static final int MESSAGE_TIME_TICK = 104;
	public static final int MESSAGE_TIME_UP = 105;
	public static final int MESSAGE_SERVER_CLOSED = 106;
	public static final int MESSAGE_MATCH_CANCELLED = 107;

	private static final int MSG_BASE = 100;

	private static final String TAG = ClientService.class.getSimpleName();

	/**
	 * Returned from binding so a client can reach the running service instance.
	 */
	public static class ServiceBinder extends Binder {

		private ClientService instance;

		public ServiceBinder(ClientService instance) {
			this.instance = instance;
		}

		public ClientService getService() {
			return instance;
		}

	}

	private CountdownTimer countdownTimer;

	/**
	 * Ticks counted in the current turn; stopIfTurnFinished resets it when the turn ends.
	 */
	protected int currentPlayerTimeElapsed;
	protected Game game;

	public abstract void playerReady();

	public abstract void move(Move move);

	public abstract void verifyOpponentsMove(final boolean isCorrect);

	public abstract void pause();

	protected abstract boolean isConnected();

	public abstract boolean isWaitingForServerResponse();

	public abstract boolean isMatchCanceled();

	public abstract Game getGameInstance();

	public abstract void disconnect();

	protected abstract boolean isLocal(String playerName);

	public abstract List<String> getPlayerNames();

	public abstract List<String> getLocalPlayerNames();

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	/**
	 * The enum ordinal becomes the what code, so reordering MessageType changes what the handler
	 * receives.
	 */
	protected void sendGUIMessage(Message.MessageType messageType, Object obj) {
		sendGUIMessage(messageType.ordinal(), obj);
	}

	protected class CountdownTimer extends PreciseCountDownTimer {

		public volatile boolean isPaused = false;
		/**
		 * Captured when the timer is built, so game must be non-null at that point; later turn
		 * changes are detected against this value.
		 */
		public final int currentTurn = game.getCurrentTurn();

		public CountdownTimer() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Stop timer if the turn has changed
			stopIfTurnFinished();

			if (!isPaused) {
				currentPlayerTimeElapsed++;
				sendGUIMessage(MESSAGE_TIME_TICK, currentPlayerTimeElapsed);
				checkTimeUp();
			}
		}

		/**
		 * Clearing countdownTimer makes the next startCountdown build a new timer for the new turn
		 * instead of resuming this one.
		 */
		public void stopIfTurnFinished() {
			if (game == null || game.getCurrentTurn() != currentTurn) {
				cancel();
				isPaused = true;
				currentPlayerTimeElapsed = 0;
				countdownTimer = null;
			}
		}
	}

	protected void checkTimeUp() {
		if (game == null || !game.isInProgress()) {
			return;
		}
		boolean timeUp = false;

		// A player with 30 seconds of game time left runs out once 30 ticks have elapsed in this
		// turn.
		int gameTime = game.getSettings().getGameTime();
		if (gameTime > 0) {
			int playerGameTime = game.getCurrentPlayer().getGameTimeLeft();
			timeUp = playerGameTime <= currentPlayerTimeElapsed;
		}

		int moveTime = game.getSettings().getMoveTime();
		if (timeUp || moveTime > 0 && moveTime <= currentPlayerTimeElapsed) {
			timeUp = true;
		}

		if (timeUp) {
			// Time is up, stop countdownTimer
			pauseCountdown();
			// The countdown pauses either way, but only a local current player triggers
			// MESSAGE_TIME_UP.
			if (isLocal(game.getCurrentPlayer())) {
				sendGUIMessage(MESSAGE_TIME_UP, null);
			}
		}
	}

	protected void startCountdown() {
		// Check if old countdown timer needs stopping
		if (countdownTimer != null) {
			countdownTimer.stopIfTurnFinished();
		}

		// Check if old countdown timer needs starting/resuming
		if (countdownTimer != null) {
			// The same turn is still running, so resume without resetting the elapsed time, unless
			// checkTimeUp finds it already ran out and pauses it again.
			countdownTimer.isPaused = false;
			checkTimeUp();
			return;
		}

		countdownTimer = new CountdownTimer();
		int gameTime = game.getSettings().getGameTime();
		int moveTime = game.getSettings().getMoveTime();
		// With both limits at zero, the timer is created but never started, so no ticks or time-up
		// checks happen.
		if (gameTime != 0 || moveTime != 0) {
			// Tick every second
			countdownTimer.start(1000L);
			Log.d(TAG, "Started countdown");
		}
	}

	protected void pauseCountdown() {
		if (countdownTimer != null) {
			Log.d(TAG, "Countdown paused");
			countdownTimer.isPaused = true;
			// Also drops the timer if the turn has already moved on.
			countdownTimer.stopIfTurnFinished();
		}
	}

	public boolean isLocal(Player player) {
		return player != null && isLocal(player.getName());
	}
}
