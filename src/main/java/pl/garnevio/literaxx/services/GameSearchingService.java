/*
 * Runs the game search over Bluetooth and Wi-Fi connectors and passes each found game to the GUI
 * as MESSAGE_GAME_FOUND through the queued handler messaging. The connectors are built in
 * onCreate, so the search and reconnect methods need the service to be created first. A manually
 * chosen Wi-Fi host is stored in private preferences by setManualGame, wiped whenever a search
 * starts, and read back on reconnect.
 */
package pl.garnevio.literaxx.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.AvailableServerConnection;
import pl.garnevio.literaxx.communication.ClientConnector;
import pl.garnevio.literaxx.communication.bluetooth.BluetoothClientConnector;
import pl.garnevio.literaxx.communication.wifi.WifiAvailableGame;
import pl.garnevio.literaxx.communication.wifi.WifiClientConnector;

public class GameSearchingService extends AbstractService {

	public static final int MESSAGE_GAME_FOUND = 501;

	private static final String TAG = GameSearchingService.class.getSimpleName();

	public static final String PREFERENCES_NAME = "GameSearchingService.preferences";
	public static final String PREFERENCE_MANUAL_GAME = "ManualGame";

	public static class ServiceBinder extends Binder {

		private GameSearchingService instance;

		public ServiceBinder(GameSearchingService instance) {
			this.instance = instance;
		}

		public GameSearchingService getService() {
			return instance;
		}
	}

	private BluetoothClientConnector btConnector;
	private WifiClientConnector wifiConnector;

	/**
	 * Called by either connector; sendGUIMessage queues the game if no handler is attached yet.
	 */
	private ClientConnector.ConnectionListener connectionListener = new ClientConnector.ConnectionListener() {

		@Override
		public void gameFound(final AvailableServerConnection availableGame) {
			sendGUIMessage(MESSAGE_GAME_FOUND, availableGame);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSearching();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		btConnector = new BluetoothClientConnector(connectionListener);
		wifiConnector = new WifiClientConnector(connectionListener);
	}

	/**
	 * Returns true if at least one transport is usable: Bluetooth enabled, or Wi-Fi present and
	 * enabled. A connector that is already searching is not restarted. A Wi-Fi IOException shows a
	 * toast and leaves the result to Bluetooth alone.
	 */
	public boolean startSearchingForGames(Context context, Handler handler) {
		setGUIHandler(handler);

		boolean result = false;

		boolean btAvailable = btConnector.isDeviceEnabled(context);
		if (btAvailable && !btConnector.isSearching()) {
			btConnector.startSearchingForGames(context);
		}
		result = result || btAvailable;

		try {
			boolean wifiAvailable = wifiConnector.deviceExists(context)
					&& wifiConnector.isDeviceEnabled(context);
			if (wifiAvailable && !wifiConnector.isSearching()) {
				wifiConnector.startSearchingForGames(context);
			}
			result = result || wifiAvailable;
		} catch (IOException e) {
			displayError(getString(R.string.wifi_error) + e.getMessage());
			Log.e(TAG, "Error with wifi client connector", e);
		}

		// clear remembered manual game
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		// commit writes synchronously, so a later startReconnect finds no manual host and also
		// tries Bluetooth when the device exists.
		preferences.edit().clear().commit();

		Log.i(TAG, "Searching for games started: " + result);

		return result;
	}

	/**
	 * Wi-Fi reconnects, using the stored manual host if there is one. Bluetooth reconnects only
	 * when no manual host was read, which includes the case where the Wi-Fi step threw before
	 * reading it.
	 */
	public void startReconnect(Long sessionId) {

		Log.d(TAG, "Trying to reestablish connection.");

		String manualHost = null;

		try {
			if (wifiConnector != null && wifiConnector.deviceExists(this)) {
				SharedPreferences preferences = getSharedPreferences(
						PREFERENCES_NAME, MODE_PRIVATE);
				manualHost = preferences.getString(PREFERENCE_MANUAL_GAME, null);
				if (manualHost != null) {
					wifiConnector.setManualHost(WifiAvailableGame
							.fromAddress(manualHost));
				}

				wifiConnector.reconnect(GameSearchingService.this, sessionId);
			}
		} catch (IOException e) {
			displayError(getString(R.string.wifi_error) + e.getMessage());
			Log.e(TAG, "Error with wifi client connector", e);
		}

		if (btConnector.deviceExists(this) && manualHost == null) {
			btConnector.reconnect(this, sessionId);
		}
	}

	public void stopSearching() {
		// Null checks keep this callable before onCreate has built the connectors.
		if (btConnector != null) {
			btConnector.stopSearching();
		}

		if (wifiConnector != null) {
			wifiConnector.stopSearching();
		}
		Log.i(TAG, "Searching for games stopped.");
	}

	/**
	 * Stores the game's address under PREFERENCE_MANUAL_GAME; startReconnect turns it back into a
	 * host with WifiAvailableGame.fromAddress.
	 */
	public static void setManualGame(WifiAvailableGame game, Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		preferences.edit()
				.putString(PREFERENCE_MANUAL_GAME, game.getAddress()).commit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder on each bind, each pointing at this same service instance.
		return new ServiceBinder(this);
	}

}
