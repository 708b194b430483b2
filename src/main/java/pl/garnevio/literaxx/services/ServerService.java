/*
 * Runs the host side of a networked multiplayer word game as an Android service. Bluetooth and
 * Wi-Fi connectors, plus a local messenger for the host's own screen, pass each accepted Messenger
 * to connectionListener, which routes all of its callbacks into messageHandler. Incoming messages
 * drive lobby edits and in-game moves: the service checks which device may act, applies moves to
 * the Game, and broadcasts the results to every live messenger. The methods share the messengers
 * list, playerNames turn order, playerToMessenger ownership map, the pending moveToVerify and the
 * reconnectPhase flag. startListening fills the lobby, startGame stops listening and goes
 * foreground, and a failed connection during a game opens a reconnect phase that lasts until
 * devices return or stopReconnect drops them.
 */
package pl.garnevio.literaxx.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.activities.GameActivity;
import pl.garnevio.literaxx.communication.Message;
import pl.garnevio.literaxx.communication.Message.MessageType;
import pl.garnevio.literaxx.communication.Messenger;
import pl.garnevio.literaxx.communication.Messenger.ConnectionFailedEnvelope;
import pl.garnevio.literaxx.communication.Messenger.MessageEnvelope;
import pl.garnevio.literaxx.communication.ServerConnector.ConnectionListener;
import pl.garnevio.literaxx.communication.bluetooth.BluetoothServerConnector;
import pl.garnevio.literaxx.communication.local.LocalConnector;
import pl.garnevio.literaxx.communication.wifi.WifiServerConnector;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.Move.MoveType;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.exceptions.InvalidGameStateException;
import pl.garnevio.literaxx.util.Util;

public class ServerService extends AbstractService {
	
	private final String TAG = ServerService.class.getSimpleName();
	/**
	 * Used by startForeground while a game runs; each stopForeground(true) call removes this
	 * notification again.
	 */
	private final int STATUSBAR_NOTIFICATION_ID = 100;
	
	/**
	 * GUI codes sent through sendGUIMessage: connected is 201, disconnected is 202, server stopped
	 * is 203.
	 */
	private static final int MSG_BASE = 200;
	public static final int MESSAGE_DEVICE_CONNECTED = MSG_BASE + 1;
	public static final int MESSAGE_DEVICE_DISCONNECTED = MSG_BASE + 2;
	public static final int MESSAGE_SERVER_STOPPED = MSG_BASE + 3;
	
	/**
	 * Every device admitted to the lobby, the host's local messenger included. During a game a
	 * stopped messenger stays here so it can be listed as missing and later replaced by its
	 * reconnecting device.
	 */
	private final List<Messenger> messengers = new ArrayList<Messenger>();
	/**
	 * Maps each player name to the device that added it; several names may share one messenger,
	 * and a device with no names is a spectator. Ownership is checked by reference comparison.
	 */
	private final Map<String, Messenger> playerToMessenger = new HashMap<String, Messenger>();
	/**
	 * Turn order handed to game.start and broadcast whole after every change.
	 */
	private final List<String> playerNames = new ArrayList<String>();
	/**
	 * A PLAY move held until the previous player accepts or rejects it; while it is set,
	 * canOrderMove refuses new moves.
	 */
	private Move moveToVerify;
	private Game game;
	private boolean isListening = false;
	/**
	 * While true, the handler ignores every message except RECONNECT.
	 */
	private boolean reconnectPhase;
	/**
	 * Set by backToLobby so the next startListening restarts the Bluetooth listener instead of
	 * only updating its context.
	 */
	private boolean isBackToLobby;
	
	private BluetoothServerConnector btConnector;
	private WifiServerConnector wifiConnector;
	
	/**
	 * All messenger callbacks run here, on the thread whose looper created the service, so the
	 * shared collections are only touched from that thread.
	 */
	private final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case Messenger.MESSAGE_HANDLE_MESSAGE: // message received
				MessageEnvelope me = (MessageEnvelope)msg.obj;
				handleMessage(me.message, me.source);
				break;
			
			case Messenger.MESSAGE_CONNECTION_FAILED: // connection failed
				ConnectionFailedEnvelope en = (ConnectionFailedEnvelope)msg.obj;
				Log.w(TAG, "Client connection failed");
				
				// During a game the failed messenger is not removed; it stays stopped so it can be
				// reported missing and matched on reconnect. Outside a game it is dropped like a
				// departed device.
				if ((game != null) && game.isInProgress()) {
					updateMissingDevices();
					// reconnectPhase was just set by updateMissingDevices, so reconnect listening
					// starts only when at least one device is missing.
					if (reconnectPhase) {
						startReconnect();
					}
					
				} else {
					deviceDisconnected(en.serverMessenger, en.cause);
				}
				break;
				
			case Messenger.MESSAGE_CONNECTION_SUCCEEDED: // connected
				Messenger serverMessenger = (Messenger)msg.obj;
				if ((game != null) && game.isInProgress()) {
					// Reconnecting devices are not added here; reconnectDevice adds them once
					// their RECONNECT message names their players.
					if (!reconnectPhase) {
						// new device tried to connect during the game
						serverMessenger.sendMessage(new Message(MessageType.INVALID_STATE, null));
						serverMessenger.stop();
					}
						
				} else {
					messengers.add(serverMessenger);
					// A new lobby device gets the current player list immediately rather than
					// waiting for the next change.
					serverMessenger.sendMessage(new Message(MessageType.PLAYERS_CHANGED, playerNames));
					sendGUIMessage(MESSAGE_DEVICE_CONNECTED, serverMessenger);
				}
				break;
			}
		}

		@SuppressWarnings("unchecked")
		private void handleMessage(Message message, Messenger source) {			
			try {
				if (reconnectPhase) {
					if (message.getMessageType() == MessageType.RECONNECT) {
						List<String> players = (List<String>)message.getData();
						reconnectDevice(source, players);
					}
					
				
				} else {
					switch (message.getMessageType()) {
					case ADD_PLAYER:
						String name = message.getData().toString();
						addPlayer(name, source);
						break;
						
					case REMOVE_PLAYER:
						name = message.getData().toString();
						// Only the device that added a player may remove it, and only in the lobby.
						if ((game != null) && game.isInProgress()) {
							source.sendMessage(new Message(MessageType.INVALID_STATE, name));
						} else if (playerToMessenger.get(name) == source) {
							removePlayer(name);
							source.sendMessage(new Message(MessageType.PLAYER_CHANGE_ACCEPTED, name));
						} else {
							source.sendMessage(new Message(MessageType.ERROR, "Player " + name + " is on another device!"));
						}
						break;
						
					case MOVE:
						if (canOrderMove(source)) {
							play((Move)message.getData());
						}
						break;
						
					case OPPONENT_VERIFICATION:
						if (canOrderVerification(source)) {
							// A non-Boolean payload throws ClassCastException, caught below.
							// Because moveToVerify is still set, play skips the parking branch and
							// plays the move.
							moveToVerify.setOpponentAccepted((Boolean)message.getData());
							play(moveToVerify);
						}
						break;
							
					case PLAYER_READY:
					case PAUSE:
						// PLAYER_READY and PAUSE are relayed to every device, but only when they
						// come from the current player's device.
						if (canOrderMove(source)) {
							broadcastMessage(message.getMessageType(), null);
						}
						break;
						
					case GOODBYE:
						deviceDisconnected(source, null);
						break;
						
					default:
						Log.w(TAG, "Received message of unrecognized type: " + message.getMessageType());
					}
				}
			} catch (ClassCastException e) {
				Log.e(TAG, "Message with data of invalid type received (" + message.getMessageType() + ")", e);
			}
		}
	};
	
	private ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void deviceConnected(Messenger serverMessenger) {
			// Attaching the handler before start() routes every callback of the started messenger
			// to messageHandler.
			serverMessenger.setMessageHandler(ServerService.this.messageHandler);
			serverMessenger.start();
		}
	};
	
	public class ServerServiceBinder extends Binder {
		/**
		 * Hands back the service instance itself, so bound callers invoke its methods directly.
		 */
		public ServerService getService() {
	        return ServerService.this;
	    }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServerServiceBinder();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "Server service destroyed.");
		forceStop();
	}
	
	/**
	 * Sends GOODBYE first and stops the messengers 200 ms later, so the goodbye can go out before
	 * connections close. A copy is needed because the list is cleared right away. State is then
	 * reset, the foreground notification is removed, the service stops, and the GUI is told.
	 */
	public void forceStop() {
		Log.d(TAG, "Server service stopped.");
		stopListening();
		broadcastMessage(MessageType.GOODBYE, null);
		final List<Messenger> messengersCopy = new ArrayList<Messenger>(messengers);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				for (Messenger messenger : messengersCopy) {
					messenger.stop();
				}
			}
		}, 200);
		
		messengers.clear();
		playerNames.clear();
		playerToMessenger.clear();
		game = null;
		moveToVerify = null;
		
		stopForeground(true);
		stopSelf(); // also, stop ourselves
		
		sendGUIMessage(MESSAGE_SERVER_STOPPED, null);
	}
	
	/**
	 * Null settings means a rematch: the previous game's settings are reused with a fresh random
	 * seed, and an exception is thrown if there was no previous game. New settings create a new
	 * Game with the dictionary for their language. An empty player list only shows an error.
	 */
	public void startGame(Settings settings) {
		if (playerNames.isEmpty()) {
			displayError(getString(R.string.error_no_players));
			
		} else {
			if (settings == null) {
				// rematch
				if (game == null) {
					throw new InvalidGameStateException("Cannot start game without settings!");
				}
				
				settings = game.getSettings();
				settings.resetRandomSeed();
				
			} else {
				game = new Game();
				game.setDictionary(Util.loadDictionary(settings.getLanguage(), this));
			}
			
			game.start(settings, playerNames);
			// START_GAME goes out before sendAutoReady so that clients have started the game when
			// PLAYER_READY reaches them.
			broadcastMessage(MessageType.START_GAME, settings);
			sendAutoReady();
			
			// stop actively listening for players
			stopListening();
			
			// Tapping the notification brings GameActivity back as a single top instance;
			// startForeground keeps the service running for the whole game.
			Intent notificationIntent = new Intent(this, GameActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.notification)
					.setTicker(getText(R.string.game_started)).setWhen(System.currentTimeMillis())
					.setContentTitle(getText(R.string.game_name)).setContentText(getText(R.string.game_in_progress))
					.setContentIntent(pendingIntent).getNotification();
			startForeground(STATUSBAR_NOTIFICATION_ID , notification);
		}
	}

	/**
	 * Returns true if Bluetooth or Wi-Fi exists and is enabled. Connectors are created once; on
	 * first creation they start listening whenever the hardware exists, even if it is disabled. On
	 * later calls Bluetooth is restarted only after backToLobby, while Wi-Fi restarts every time.
	 * An IOException from one connector does not stop the other.
	 */
	public boolean startListening(Context context) {
		Log.d(TAG, "started listening");
		isListening = true;
		boolean result = false;
		
		if (messengers.isEmpty()) {
			// in case of the server entering it's own lobby
			Messenger serverMessenger = LocalConnector.getInstance().getServerMessenger();
			connectionListener.deviceConnected(serverMessenger);
		}
		
		try {
			if (btConnector == null) {
				btConnector = new BluetoothServerConnector(connectionListener);
				if (btConnector.deviceExists(context)) {
					if (btConnector.isDeviceEnabled(context)) {
						result = true;
					}
					
					btConnector.startListening(context);
				}
			} else {
				if (btConnector.deviceExists(context)) {
					if (isBackToLobby) {
						btConnector.startListening(context); // calling this was delayed to this moment
						isBackToLobby = false;
					} else {
						btConnector.updateContext(context);
					}
				}
				result = result || (btConnector.deviceExists(context) && btConnector.isDeviceEnabled(context));
			}
		} catch (IOException e) {
			displayError(getString(R.string.bt_error) + e.getMessage());
			Log.e(TAG, "Error with bt server connector", e);
		}
		
		try {
			if (wifiConnector == null) {
				wifiConnector = new WifiServerConnector(connectionListener);
				if (wifiConnector.deviceExists(context)) {
					if (wifiConnector.isDeviceEnabled(context)) {
						result = true;
					}
					
					wifiConnector.startListening(context);
				}
			} else {
				if (wifiConnector.deviceExists(context)) {
					wifiConnector.startListening(context);
				}
				result = result || (wifiConnector.deviceExists(context) && wifiConnector.isDeviceEnabled(context));
			}
		} catch (IOException e) {
			displayError(getString(R.string.wifi_error) + e.getMessage());
			Log.e(TAG, "Error with wifi server connector", e);
		}
			
		return result;
	}
	
	public void stopListening() {
		// The flag guards against stopping twice; the connectors exist once startListening has
		// run.
		if (isListening) {
			isListening = false;
			btConnector.stopListening();
			wifiConnector.stopListening();
		}
	}
	
	public boolean isListening() {
		return isListening;
	}
	
	public boolean isConnected() {
		// Counts stopped messengers and the host's local messenger too.
		return !messengers.isEmpty();
	}
	
	public void setSilentMode(boolean silent, Context context) {
		if (isListening) {
			// Silent mode applies only to the Bluetooth connector.
			btConnector.setSilentMode(silent, context);
		}
	}
	
	/**
	 * Gives up waiting for missing devices. Players whose device is still stopped leave the turn
	 * order and the map. Any remaining stopped messengers, such as spectators, are removed, and
	 * then the game resumes.
	 */
	public void stopReconnect() {
		stopListening();
		
		for (Iterator<String> it = playerNames.iterator(); it.hasNext();) {
			String player = it.next();
			Messenger messenger = playerToMessenger.get(player);
			if (messenger.isStopped()) {
				// not all devices managed to reconnect
				playerToMessenger.remove(player);
				messengers.remove(messenger);
				it.remove();
			}
		}
		
		for (Iterator<Messenger> it = messengers.iterator(); it.hasNext();) {
			Messenger messenger = it.next();
			if (messenger.isStopped()) {
				it.remove();
			}
		}
		
		reconnectFinished();
	}
	
	/**
	 * Resumes play after reconnection. A pending verification whose verifier is gone counts as
	 * rejected, and absent players' turns are passed. These moves go straight to game.play without
	 * a MOVE broadcast; SYNCHRONIZE carries the history, pending tiles and names so clients can
	 * rebuild their state.
	 */
	private void reconnectFinished() {
		reconnectPhase = false;
		if (moveToVerify != null) {
			String verifyingPlayer = game.getPreviousPlayer().getName();
			if (!playerToMessenger.containsKey(verifyingPlayer)) {
				moveToVerify.setOpponentAccepted(false);
				game.play(moveToVerify);
				moveToVerify = null;
			}
		}
		
		while(shouldAutoPass()) {
			game.play(Move.createPassMove());
		}
		
		if (!game.isInProgress()) {
			stopForeground(true);
		}
		
		broadcastMessage(MessageType.SYNCHRONIZE, new Object[]{
				game.getHistory(), moveToVerify != null ? moveToVerify.getPlacedTiles() : null, playerNames});
	}

	private void startReconnect() {
		isListening = true;
		// The game's random seed serves as the session id that reconnecting clients must present.
		Long sessionId = game.getSettings().getRandomSeed();
		
		try {
			if (btConnector.deviceExists(this)) {
				btConnector.reconnect(this, sessionId);
			}
		} catch (IOException e) {
			displayError(getString(R.string.bt_error) + e.getMessage());
			Log.e(TAG, "Error with bt server connector", e);
		}
		
		try {
			if (wifiConnector.deviceExists(this)) {
				wifiConnector.reconnect(this, sessionId);
			}
		} catch (IOException e) {
			displayError(getString(R.string.wifi_error) + e.getMessage());
			Log.e(TAG, "Error with wifi connector", e);
		}
	}
	
	/**
	 * Unknown messengers are ignored silently. Checks run in order: game in progress, empty name,
	 * player limit, duplicate name. For example, when the limit is reached, even a duplicate name
	 * gets TOO_MANY_PLAYERS.
	 */
	public void addPlayer(String nickname, Messenger messenger) {
		if (messengers.contains(messenger)) {
			Log.i(TAG, "Adding new player: " + nickname);
			
			if ((game != null) && game.isInProgress()) {
				messenger.sendMessage(new Message(MessageType.INVALID_STATE, nickname));
				
			} else if (TextUtils.isEmpty(nickname)) {
				messenger.sendMessage(new Message(MessageType.INVALID_NICKNAME, nickname));
				
			} else if (playerNames.size() >= Game.MAX_PLAYERS_COUNT) {
				messenger.sendMessage(new Message(MessageType.TOO_MANY_PLAYERS, nickname));
				
			} else if (playerNames.contains(nickname)) {
				messenger.sendMessage(new Message(MessageType.DUPLICATED_NICKNAME, nickname));
				
			} else {
				// everything in order, sending new player list to all clients
				playerNames.add(nickname);
				playerToMessenger.put(nickname, messenger);
				// The requester gets its acceptance first, then every device, the requester
				// included, receives the full list.
				messenger.sendMessage(new Message(MessageType.PLAYER_CHANGE_ACCEPTED, nickname));
				broadcastMessage(MessageType.PLAYERS_CHANGED, playerNames);
			
				Log.i(TAG, "Player accepted.");
			}
		}
	}
	
	public void removePlayer(String nickname) {
		Log.i(TAG, "Removing player: " + nickname);
		
		// The handler checks game state and ownership before calling this, so this throw only
		// catches direct misuse.
		if (((game != null) && game.isInProgress()) || !playerNames.contains(nickname)) {
			throw new IllegalStateException("Cannot remove player: " + nickname);
		}
		
		playerNames.remove(nickname);
		playerToMessenger.remove(nickname);
		broadcastMessage(MessageType.PLAYERS_CHANGED, playerNames);
	}
	
	/**
	 * Host-initiated kick: the device gets GOODBYE and is then cleaned up as if it had left.
	 */
	public void removeDevice(Messenger device) {
		Log.i(TAG, "Removing device: " + device.getDeviceName());
		
		if (!messengers.contains(device)) {
			throw new IllegalStateException("Cannot remove device: " + device.getDeviceName());
		}
		
		device.sendMessage(new Message(MessageType.GOODBYE, null));
		deviceDisconnected(device, null);
	}
	
	/**
	 * Indexes refer to the list before and after removal. For example, [A,B,C] with from 0 and to
	 * 2 removes A to give [B,C], then inserts at index 2 to give [B,C,A]. An out-of-range index
	 * throws IndexOutOfBoundsException.
	 */
	public void changePlayerOrder(int from, int to) {
		String player = playerNames.get(from);
		playerNames.remove(player);
		playerNames.add(to, player);
		
		broadcastMessage(MessageType.PLAYERS_CHANGED, playerNames);
	}
	
	/**
	 * Listening is not restarted here; isBackToLobby tells the next startListening to restart
	 * Bluetooth.
	 */
	public void backToLobby() {
		game = null;
		moveToVerify = null;
		stopForeground(true);
		isBackToLobby = true;
		broadcastMessage(MessageType.BACK_TO_LOBBY, null);
	}
	
	public boolean canCloseLobbySilently() {
		// True when only one messenger is connected or no players have joined.
		return (messengers.size() == 1) || playerNames.isEmpty();
	}
	
	/**
	 * A PLAY move that needs verification is parked and broadcast as VERIFY_MOVE if the verifier
	 * (the previous player) is still present; otherwise it counts as rejected. On
	 * InvalidGameStateException everyone gets the error and nothing further happens, and
	 * moveToVerify is already cleared. After a successful move, turns of absent or timed-out
	 * players are passed and each pass is broadcast.
	 */
	private void play(Move move) {
		if ((move.getType() == MoveType.PLAY) && game.isVerificationRequired() && (moveToVerify == null)) {
			if (playerNames.contains(game.getPreviousPlayer().getName())) {
				moveToVerify = move;
				broadcastMessage(MessageType.VERIFY_MOVE, new Object[]{moveToVerify.getPlacedTiles(), null});
				return;
			} else {
				move.setOpponentAccepted(false);
			}
		}
		
		moveToVerify = null;
		
		try {
			game.play(move);
		} catch (InvalidGameStateException e) {
			broadcastMessage(MessageType.ERROR, e.getMessage());
			Log.e(TAG, "Error while trying to play move: " + move, e);
			return;
		}
		
		broadcastMessage(MessageType.MOVE, move);
		
		while(shouldAutoPass()) {
			Move passMove = Move.createPassMove();
			game.play(passMove);
			broadcastMessage(MessageType.MOVE, passMove);
		}
		
		if (!game.isInProgress()) {
			stopForeground(true);
		}
		
		sendAutoReady();
	}
	
	private void sendAutoReady() {
		// ready is sent automatically only when the current player's device hosts no other player
		if ((moveToVerify == null) && (game != null) && game.isInProgress() && !game.getSettings().isPauseEnabled()) {
			String playerName = game.getCurrentPlayer().getName();
			Messenger currentMessenger = playerToMessenger.get(playerName);
			
			for (Entry<String, Messenger> entry : playerToMessenger.entrySet()) {
				if ((entry.getValue() == currentMessenger) && !playerName.equals(entry.getKey())) {
					return;
				}
			}
			
			broadcastMessage(MessageType.PLAYER_READY, null);
		}
	}
	
	/**
	 * A null device passes every check. Refusals are reported only to the requesting device.
	 */
	private boolean canOrderMove(Messenger device) {
		boolean result = true;
		
		if (device != null) {
			if ((game == null) || !game.isInProgress()) {
				device.sendMessage(new Message(MessageType.ERROR, "The game is not in progress."));
				result = false;
			} else if (moveToVerify != null) {
				Log.d(TAG, "CurrentMoveTiles is " + moveToVerify);
				device.sendMessage(new Message(MessageType.ERROR, "The game waits for move verification."));
				result = false;
			} else {
				String name = game.getCurrentPlayer().getName();
				if (playerToMessenger.get(name) != device) {
					device.sendMessage(new Message(MessageType.ERROR, "Current player (" + name + ") is on another device!"));
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Only the device owning the previous player, who is the verifier, may answer.
	 */
	private boolean canOrderVerification(Messenger device) {
		boolean result = false;
		
		if (moveToVerify == null) {
			device.sendMessage(new Message(MessageType.ERROR, "The game does not wait for move verification"));
		} else {
			String name = game.getPreviousPlayer().getName();
			if (playerToMessenger.get(name) != device) {
				device.sendMessage(new Message(MessageType.ERROR, "Verifying player (" + name + ") is on another device!"));
			} else {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * True when the game is running, no verification is pending, and the current player either has
	 * no device or has a timed game with zero time left. Example: a game time of 0 means untimed,
	 * so a present player never auto-passes; with a game time of 300 and 0 time left, the turn
	 * passes.
	 */
	private boolean shouldAutoPass() {
		boolean result = true;
		if (game.isInProgress() && (moveToVerify == null)) {
			Player player = game.getCurrentPlayer();
			if (playerToMessenger.containsKey(player.getName()) && 
					((game.getSettings().getGameTime() == 0) || (player.getGameTimeLeft() != 0))) {
				
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Stops and forgets the device. If others remain, its players are removed, a pending
	 * verification is resolved, absent turns are passed, and the list is rebroadcast. The GUI is
	 * notified only when no game exists. When no devices are left, the service only calls
	 * stopSelf.
	 */
	private void deviceDisconnected(Messenger device, Exception cause) {	
		Log.i(TAG, "Removing device: " + device);
		device.stop();
		messengers.remove(device);
		
		if (!messengers.isEmpty()) {
		
			if (game == null) {
				sendGUIMessage(MESSAGE_DEVICE_DISCONNECTED, cause);
			}
			
			boolean anyPlayerRemoved = false;
			
			for (Iterator<String> it = playerNames.iterator(); it.hasNext();) {
				String player = it.next();
				if (playerToMessenger.get(player) == device) {
					playerToMessenger.remove(player);
					it.remove();
					anyPlayerRemoved = true;
				}
			}
			
			if (anyPlayerRemoved) {
				if (game != null) {
					if (moveToVerify != null) {
						String verifyingPlayer = game.getPreviousPlayer().getName();
						if (!playerToMessenger.containsKey(verifyingPlayer)) {
							moveToVerify.setOpponentAccepted(false);
							// moveToVerify is still set, so play skips parking and plays it as
							// rejected.
							play(moveToVerify);
							moveToVerify = null;
						}
					}
					
					while(shouldAutoPass()) {
						// Unlike reconnectFinished, this goes through play, so every pass is
						// broadcast as MOVE.
						play(Move.createPassMove());
					}
				}
				
				broadcastMessage(MessageType.PLAYERS_CHANGED, playerNames);
			}
		} else {
			Log.i(TAG, "All devices disconnected, stopping server");
			stopSelf();
		}
	}
	
	/**
	 * Groups owned player names under each stopped messenger, keyed by device name with suffixes
	 * for repeats. For example, two stopped devices named Phone appear as Phone and Phone(2). A
	 * stopped spectator maps to an empty list. The LinkedHashMap keeps the keys in messengers
	 * order.
	 */
	private void updateMissingDevices() {
		LinkedHashMap<String, List<String>> missingPlayersMap = new LinkedHashMap<String, List<String>>();
		
		for (Messenger messenger : messengers) {
			if (messenger.isStopped()) {
				List<String> missingPlayers = new ArrayList<String>();
				for (Entry<String, Messenger> entry : playerToMessenger.entrySet()) {
					if (entry.getValue() == messenger) {
						missingPlayers.add(entry.getKey());
					}
				}
				
				int i = 1;
				String deviceName;
				while(
						missingPlayersMap.containsKey(deviceName = messenger.getDeviceName() + 
								(i > 1 ? ("(" + i + ")") : ""))) {
					i++;
				}
				
				missingPlayersMap.put(deviceName, missingPlayers);
			}
		}
		
		Log.d(TAG, "Missing devices: " + missingPlayersMap.keySet());
		boolean wasReconnectPhase = reconnectPhase;
		// The phase stays on while anything is missing; reconnectFinished runs only on the change
		// from missing to none.
		reconnectPhase = !missingPlayersMap.isEmpty();
		if (reconnectPhase) {
			broadcastMessage(MessageType.DEVICES_MISSING, missingPlayersMap);
		} else if (wasReconnectPhase) {
			reconnectFinished();
		}
	}

	/**
	 * Rejects the request when no device matches, or when the matched device is a different one
	 * that is still live. Otherwise source takes over the old device's players and its place in
	 * messengers.
	 */
	private void reconnectDevice(Messenger source, List<String> players) {
		
		Messenger oldDevice;
		try {
			oldDevice = findOldDevice(players);
		} catch (IllegalArgumentException e) {
			source.sendMessage(new Message(MessageType.ERROR, e.getMessage()));
			return;
		}
		if ((oldDevice != source) && !oldDevice.isStopped()) {
			source.sendMessage(new Message(MessageType.ERROR, "Players " + players + " are on another device!"));
			return;
		}

		// The new messenger takes over the old one's players, and its name is recomputed by
		// updateMissingDevices.
		messengers.remove(oldDevice);
		for (String player : players) {
			playerToMessenger.put(player, source);
		}
		
		// source is already present when the same messenger object reconnects.
		if (!messengers.contains(source)) {
			messengers.add(source);
		}

		updateMissingDevices();
		
		if (!reconnectPhase) {
			// Listening ends only once every missing device has returned.
			stopListening();
		}
	}

	/**
	 * Inverts playerToMessenger and requires an exact set match. For example, [A,B] matches a
	 * device holding {B,A} but not one holding {A,B,C}. An empty list picks the first stopped
	 * device with no players. Live devices can also match; reconnectDevice rejects those.
	 */
	private Messenger findOldDevice(List<String> players) {
		Map<Messenger, ArrayList<String>> deviceToPlayers = new HashMap<Messenger, ArrayList<String>>();
		
		// maybe this functionality could be implemented with BidiMap
		for (Entry<String, Messenger> entry : playerToMessenger.entrySet()) {
			ArrayList<String> names = deviceToPlayers.get(entry.getValue());
			if (names == null) {
				deviceToPlayers.put(entry.getValue(), names = new ArrayList<String>());
			}
			names.add(entry.getKey());
		}
		
		if (players.isEmpty()) {
			// spectator trying to reconnect
			for (Messenger m : messengers) {
				if (!deviceToPlayers.containsKey(m) && m.isStopped()) {
					return m;
				}
			}
			throw new IllegalArgumentException("There's no spectator device...");
		}
		
		for (Entry<Messenger, ArrayList<String>> entry : deviceToPlayers.entrySet()) {
			ArrayList<String> names = entry.getValue();
			if (names.containsAll(players) && players.containsAll(names)) {
				return entry.getKey();
			}
		}

		throw new IllegalArgumentException("There's no device with this players list: " + players);
	}
	
	public List<Messenger> getRemoteMessengers() {
		// A copy without the host's local messenger, so callers can change it without touching
		// messengers.
		List<Messenger> result = new ArrayList<Messenger>(messengers);
		result.remove(LocalConnector.getInstance().getServerMessenger());
		return result;
	}
	
	private void broadcastMessage(MessageType type, Object data) {
		Log.d(TAG, "Broadcasting message: " + type);
		
		Message message = new Message(type, data);
		
		// One Message object goes to every live messenger. Stopped ones are skipped, so missing
		// devices catch up only through SYNCHRONIZE.
		for (Messenger messenger : messengers) {
			if (!messenger.isStopped()) {
				messenger.sendMessage(message);
			}
		}
	}
}
