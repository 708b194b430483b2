/*
 * Client side of a game session: it sends requests to a server over a Messenger, tracks the player
 * list, which players are on this device and the running Game, and forwards each handled server
 * message to the GUI. Requests go out one at a time: sendMessage records the response types that
 * end the wait and queues later requests, while MessageHandler holds unrelated incoming messages
 * in waitingMessages and replays them after each handled one. If the connection drops during a
 * game, a reconnect phase starts in which only DEVICES_MISSING and SYNCHRONIZE are handled, and
 * SYNCHRONIZE rebuilds pending moves and verification. A messenger requested while another is
 * active is parked as futureMessenger and started once the active one stops.
 */
package pl.garnevio.literaxx.services;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import pl.garnevio.literaxx.communication.AvailableServerConnection;
import pl.garnevio.literaxx.communication.Message;
import pl.garnevio.literaxx.communication.Message.MessageType;
import pl.garnevio.literaxx.communication.Messenger;
import pl.garnevio.literaxx.communication.local.LocalConnector;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.PlacedTileInfo;
import pl.garnevio.literaxx.core.Settings;

public class OfflineClientService extends ClientService {

	public static final String MANUAL_HOST_ADDRESS = "manual-host-address";

	private static final String TAG = OfflineClientService.class.getSimpleName();

	/**
	 * Incoming messages from any other messenger are dropped, so nulling or replacing this field
	 * cuts off the old connection.
	 */
	private Messenger messenger;
	private Messenger futureMessenger;

	/**
	 * Set by a connection failure during a game; cleared only by SYNCHRONIZE or disconnect.
	 */
	private boolean reconnectPhase;
	private Queue<MessageToSend> messagesToSend = new LinkedList<MessageToSend>();
	/**
	 * Response types that end the request in flight; empty means nothing is awaited. ERROR is
	 * always among them.
	 */
	private final EnumSet<MessageType> expectedResponseTypes = EnumSet.noneOf(MessageType.class);

	private final List<String> playerNames = new ArrayList<String>();
	/**
	 * Read-only views returned by the getters; they show later changes to the backing lists.
	 */
	private final List<String> playerNamesOut = Collections.unmodifiableList(playerNames);
	private final List<String> localPlayers = new ArrayList<String>();
	private final List<String> localPlayersOut = Collections.unmodifiableList(localPlayers);

	/**
	 * A name just accepted as local but not yet in the server's player list; until it appears,
	 * PLAYERS_CHANGED lists are ignored so cleanLocalPlayers does not drop it.
	 */
	private String pendingLocalPlayer;

	/**
	 * Move sent but not yet answered by MOVE or VERIFY_MOVE; SYNCHRONIZE sends it again.
	 */
	private Move sentMove;
	/**
	 * Last verification verdict, sent again during SYNCHRONIZE when the server still owes a MOVE.
	 */
	private boolean lastMoveAccepted;
	private final ArrayList<Message> waitingMessages = new ArrayList<Message>();

	MessageHandler messageHandler = new MessageHandler();

	/**
	 * Updates state for the message type, then forwards type and data to the GUI in every case,
	 * including unrecognized types.
	 */
	private void handleMessageMain(Message message) {
		switch (message.getMessageType()) {
			case PLAYER_CHANGE_ACCEPTED:
				String changedPlayer = (String) message.getData();
				// The same reply answers add and remove, so a name not yet local counts as added;
				// a removed name stays local until a new player list drops it.
				boolean added = !localPlayers.contains(changedPlayer);
				if (added) {
					pendingLocalPlayer = changedPlayer;
					localPlayers.add(pendingLocalPlayer);
				}
				break;
			case DUPLICATED_NICKNAME:
			case INVALID_NICKNAME:
			case INVALID_STATE:
				cleanLocalPlayers();
				break;
			case PLAYERS_CHANGED:
				List<String> newPlayerNames = (List<String>) message.getData();

				// Example: after "Ann" is accepted, a list without her is skipped whole, leaving
				// playerNames unchanged; the first list that contains her clears the pending mark
				// and is applied.
				if (pendingLocalPlayer != null) {
					if (newPlayerNames.contains(pendingLocalPlayer))
						pendingLocalPlayer = null;
					else
						break;
				}
				playerNames.clear();
				playerNames.addAll(newPlayerNames);

				cleanLocalPlayers();

				break;
			case START_GAME:
				Settings settings = (Settings) message.getData();
				game = new Game();
				game.start(settings, playerNames);
				break;
			case MOVE:
				game.play((Move) message.getData());
				sentMove = null;
				break;
			case VERIFY_MOVE:
				sentMove = null;
				pauseCountdown();
				break;
			case PLAYER_READY:
				startCountdown();
				break;
			case PAUSE:
			case DEVICES_MISSING:
				pauseCountdown();
				break;
			case SYNCHRONIZE:
				reconnectFinished((Object[]) message.getData());
				break;
			case BACK_TO_LOBBY:
				pauseCountdown();
				game = null;
				break;
			case GOODBYE:
				// The GUI is told before disconnect clears state; the final forward below still
				// sends GOODBYE on as well.
				sendGUIMessage(MESSAGE_SERVER_CLOSED, null);
				disconnect();
				break;
			default:
				Log.w(TAG, "Unrecognized message type: " + message.getMessageType() + " (" + message.getData() + ")");
		}

		sendGUIMessage(message.getMessageType(), message.getData());
	}

	/**
	 * data holds the server's move list, a pending verification and the player names; data[0] is
	 * then overwritten with a Boolean saying whether anything was replayed or resent, and the same
	 * array reaches the GUI afterwards.
	 */
	@SuppressWarnings("unchecked")
	private void reconnectFinished(Object[] data) {

		// A ready or pause request still awaiting its reply is dropped, and held messages get one
		// replay.
		if (expectedResponseTypes.contains(MessageType.PLAYER_READY)
				|| expectedResponseTypes.contains(MessageType.PAUSE)) {
			expectedResponseTypes.clear();
			messageHandler.handleWaitingMessages();
		}

		List<Move> moves = (List<Move>) data[0];
		data[0] = false;
		// Example: 5 moves in local history and 7 from the server queue the moves at indexes 5 and
		// 6 as MOVE messages, replayed after this one.
		for (int i = game.getHistory().size(); i < moves.size(); i++) {
			waitingMessages.add(new Message(MessageType.MOVE, moves.get(i)));
			data[0] = true;
		}

		// A move sent before the drop is treated as lost: the wait for it is cleared and move()
		// sends it again with fresh expectations.
		if (sentMove != null) {
			if (!expectedResponseTypes.containsAll(EnumSet.of(MessageType.MOVE, MessageType.VERIFY_MOVE))) {
				throw new RuntimeException("Invalid state of expected responses: " + expectedResponseTypes + " (sent move: "
						+ sentMove + ")");
			}
			expectedResponseTypes.clear();
			messageHandler.handleWaitingMessages();
			move(sentMove);
			data[0] = true;
		}

		List<PlacedTileInfo> moveToVerify = (List<PlacedTileInfo>) data[1];
		if (moveToVerify != null) {

			// If nothing was sent or a VERIFY_MOVE is awaited, this device still has to verify, so
			// a VERIFY_MOVE is held; if a MOVE is awaited, the verdict was already given and is
			// sent again directly, keeping the current wait.
			if ((sentMove == null && expectedResponseTypes.isEmpty()) || expectedResponseTypes.contains(MessageType.VERIFY_MOVE)) {
				Message message = new Message(MessageType.VERIFY_MOVE, new Object[] { moveToVerify, null });
				waitingMessages.add(message);
			} else if (expectedResponseTypes.contains(MessageType.MOVE)) {
				Message message = new Message(MessageType.OPPONENT_VERIFICATION, lastMoveAccepted);
				messenger.sendMessage(message);
			} else if (!expectedResponseTypes.isEmpty()) {
				throw new RuntimeException("Unrecognized state");
			}
			data[0] = true;
		}

		// Names are replaced last so local players are pruned against the synchronized list.
		playerNames.clear();
		playerNames.addAll((List<String>) data[2]);

		cleanLocalPlayers();
	}

	private void cleanLocalPlayers() {
		Iterator<String> iterator = localPlayers.iterator();
		while (iterator.hasNext()) {
			String player = iterator.next();
			if (!playerNames.contains(player))
				iterator.remove();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Client service stopped.");
		disconnect();
	}

	@Override
	public List<String> getPlayerNames() {
		return playerNamesOut;
	}

	@Override
	public List<String> getLocalPlayerNames() {
		return localPlayersOut;
	}

	@Override
	public boolean isLocal(String playerName) {
		return localPlayers.contains(playerName);
	}

	public void joinLocalGame() {
		changeMessenger(LocalConnector.getInstance().getClientMessenger());
	}

	/**
	 * stopMessenger may already start a parked messenger; the reset that follows gives it an empty
	 * session.
	 */
	@Override
	public void disconnect() {
		Log.d(TAG, "Client disconnecting");
		stopMessenger();

		game = null;

		currentPlayerTimeElapsed = 0;
		localPlayers.clear();
		playerNames.clear();

		sentMove = null;
		lastMoveAccepted = false;

		reconnectPhase = false;
		expectedResponseTypes.clear();
		messagesToSend.clear();
		waitingMessages.clear();
		pendingLocalPlayer = null;
	}

	/**
	 * The field is nulled before stopping so late callbacks from the old messenger fail the source
	 * checks; GOODBYE goes out only while still connected.
	 */
	private void stopMessenger() {
		if (messenger != null) {
			Messenger m = messenger;
			messenger = null;
			if (!m.isStopped()) {
				if (m.isConnected())
					m.sendMessage(new Message(MessageType.GOODBYE, null));
				m.stop();
			}
			m.setMessageHandler(null);
		}
		pauseCountdown();

		// With messenger now null, a parked and still running messenger becomes the active one
		// here.
		if (futureMessenger != null && !futureMessenger.isStopped())
			changeMessenger(futureMessenger);
	}

	public void joinGame(AvailableServerConnection availableGame) {
		changeMessenger(new Messenger(availableGame, availableGame.getServerName()));
	}

	/**
	 * With no active messenger the new one starts at once; otherwise it replaces and stops any
	 * parked one. Passing the active messenger again does nothing.
	 */
	private void changeMessenger(Messenger newMessenger) {
		if (messenger == null) {
			cleanUpGuiMessages();
			(messenger = newMessenger).setMessageHandler(messageHandler);
			messenger.start();
			futureMessenger = null;
		} else if (newMessenger != messenger) {
			if (futureMessenger != null)
				futureMessenger.stop();
			futureMessenger = newMessenger;
		}
	}

	@Override
	public Game getGameInstance() {
		return game;
	}

	public void addPlayer(String nickname) {
		Log.d(TAG, "Sending AddPlayer message");

		@SuppressWarnings("unchecked")
		EnumSet<MessageType> responses = EnumSet.of(MessageType.DUPLICATED_NICKNAME, MessageType.INVALID_STATE,
				MessageType.TOO_MANY_PLAYERS, MessageType.PLAYER_CHANGE_ACCEPTED, MessageType.INVALID_NICKNAME);

		Message message = new Message(MessageType.ADD_PLAYER, nickname);
		sendMessage(message, responses);
	}

	public void removePlayer(String nickname) {
		Log.d(TAG, "Sending RemovePlayer message");

		Message message = new Message(MessageType.REMOVE_PLAYER, nickname);
		sendMessage(message, EnumSet.of(MessageType.INVALID_STATE, MessageType.PLAYER_CHANGE_ACCEPTED));
	}

	@Override
	public void move(Move move) {
		checkLocalPlayer();

		// Elapsed time is stamped before the countdown pauses.
		move.setTimeElapsed(currentPlayerTimeElapsed);
		pauseCountdown();

		Log.d(TAG, "Sending Move message");

		Message message = new Message(MessageType.MOVE, move);
		sentMove = move;
		sendMessage(message, EnumSet.of(MessageType.MOVE, MessageType.VERIFY_MOVE));
	}

	@Override
	public void verifyOpponentsMove(boolean accepted) {
		if (!isLocal(game.getPreviousPlayer()))
			throw new RuntimeException("Client tries to control player from another device");

		Log.d(TAG, "Sending verification result (accepted: " + accepted + ")");

		lastMoveAccepted = accepted;
		Message message = new Message(MessageType.OPPONENT_VERIFICATION, accepted);
		sendMessage(message, EnumSet.of(MessageType.MOVE));
	}

	@Override
	public void playerReady() {
		checkLocalPlayer();

		// The countdown starts at once, without waiting for the server's reply.
		sendMessage(new Message(MessageType.PLAYER_READY, null), EnumSet.of(MessageType.PLAYER_READY));
		startCountdown();
	}

	@Override
	public void pause() {
		checkLocalPlayer();
		sendMessage(new Message(MessageType.PAUSE, null), EnumSet.of(MessageType.PAUSE));
	}

	private void checkLocalPlayer() {
		if (!isLocal(game.getCurrentPlayer()))
			throw new RuntimeException("Client tries to control player from another device (" + game.getCurrentPlayer().getName()
					+ ")");
	}

	// Only one request is in flight at a time; further ones wait until a response arrives
	@SuppressWarnings("unchecked")
	private void sendMessage(Message message, EnumSet<MessageType> responseTypes) {
		// ERROR is added to the caller's set, so an error reply also ends any wait. With nothing
		// awaited the message goes out now; otherwise it joins the queue with its response types.
		responseTypes.add(MessageType.ERROR);
		if (expectedResponseTypes.isEmpty()) {
			expectedResponseTypes.addAll(responseTypes);
			messenger.sendMessage(message);
		} else
			messagesToSend.add(new MessageToSend(message, responseTypes));
	}

	@Override
	public boolean isWaitingForServerResponse() {
		// Ready and pause requests do not count as blocking waits.
		return !expectedResponseTypes.isEmpty() && !expectedResponseTypes.contains(MessageType.PAUSE)
				&& !expectedResponseTypes.contains(MessageType.PLAYER_READY);
	}

	@Override
	public boolean isConnected() {
		return messenger != null && messenger.isConnected();
	}

	public boolean isConnectedToRemote() {
		return isConnected() && messenger.getDeviceName() != null;
	}

	@Override
	public boolean isMatchCanceled() {
		return false;
	}

	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case Messenger.MESSAGE_CONNECTION_SUCCEEDED:
					Messenger serverMessenger = (Messenger) msg.obj;
					// On connecting mid-game, RECONNECT with the local players goes straight to
					// the messenger, bypassing the request queue.
					if (game != null && game.isInProgress()) {
						serverMessenger.sendMessage(new Message(MessageType.RECONNECT, localPlayers));
					}
					sendGUIMessage(MESSAGE_CONNECT_OK, null);
					break;
				case Messenger.MESSAGE_CONNECTION_FAILED:
					Messenger.ConnectionFailedEnvelope cfe = (Messenger.ConnectionFailedEnvelope) msg.obj;
					// Failure reports from a messenger that is no longer active are ignored.
					if (messenger != null && messenger == cfe.serverMessenger) {
						stopMessenger();

						if (game != null && game.isInProgress()) {
							// The first failure in a game enters the reconnect phase; a repeated
							// one sleeps a second on the handler's thread before reporting. Queued
							// requests are dropped either way.
							if (!reconnectPhase) {
								reconnectPhase = true;
								messenger = null;
							} else {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
							}
							messagesToSend.clear();
						}

						sendGUIMessage(MESSAGE_CONNECT_FAILED, cfe.cause);
					}
					break;
				case Messenger.MESSAGE_HANDLE_MESSAGE:
					Messenger.MessageEnvelope me = (Messenger.MessageEnvelope) msg.obj;
					if (me.source == messenger) {
						handleMessage(me.message);
					}
			}
		}

		private void handleMessage(Message message) {
			try {
				boolean reconnectMessage = false;

				MessageType messageType = message.getMessageType();
				if (messageType == MessageType.DEVICES_MISSING || messageType == MessageType.SYNCHRONIZE)
					reconnectMessage = true;

				// During reconnect any other message type throws, which the ClassCastException
				// handler does not catch.
				if (reconnectPhase || reconnectMessage) {
					if (reconnectMessage) {
						if (messageType == MessageType.SYNCHRONIZE)
							reconnectPhase = false;
					} else
						throw new RuntimeException("Unexpected message from server during reconnect: " + messageType);
				} else if (!expectedResponseTypes.isEmpty()) {
					// A matching reply ends the wait and sends the next queued request with its
					// own response types.
					if (expectedResponseTypes.contains(messageType)) {
						expectedResponseTypes.clear();
						MessageToSend mts = messagesToSend.poll();
						if (mts != null) {
							expectedResponseTypes.addAll(mts.responseTypes);
							messenger.sendMessage(mts.message);
						}
					} else {
						// Not the awaited response; handle it later
						waitingMessages.add(message);
						return;
					}
				}

				handleMessageMain(message);

				// Each replay calls handleMessage again, so held messages drain one after another
				// until the list empties or one is held again.
				handleWaitingMessages();
			}
			catch (ClassCastException e) {
				Log.e(Messenger.class.toString(), "Message with data of invalid type received", e);
			}
		}

		void handleWaitingMessages() {
			if (!waitingMessages.isEmpty()) {
				Message waitingMessage = waitingMessages.remove(0);
				handleMessage(waitingMessage);
			}
		}
	}

	/**
	 * A queued request paired with the response types that will end its wait.
	 */
	private class MessageToSend {
		public final Message message;
		public final EnumSet<MessageType> responseTypes;

		public MessageToSend(Message message, EnumSet<MessageType> expectedResponseTypes) {
			this.message = message;
			this.responseTypes = expectedResponseTypes;
		}
	}
}
