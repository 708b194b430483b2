/*
 * Finds games as a Bluetooth client, either by discovering nearby devices or by repeatedly
 * retrying the last server it connected to. startSearchingForGames registers a receiver and starts
 * discovery. The receiver reports each found device to the listener as a game with no session id,
 * and it restarts discovery when a scan ends, so searching continues until stopSearching.
 * reconnect schedules a timer task that tries preConnect every second; the first success stops all
 * searching and hands the already connected game to the listener. lastConnectedServerDevice is
 * static state shared with BluetoothAvailableGame.connect, which sets it.
 */
package pl.garnevio.literaxx.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pl.garnevio.literaxx.communication.ClientConnector;

public class BluetoothClientConnector extends BluetoothConnector implements ClientConnector {

	private static final String TAG = BluetoothClientConnector.class.getSimpleName();
	/**
	 * This device's value is used for reconnecting, it is set when a client
	 * connects to a server.
	 */
	static volatile BluetoothDevice lastConnectedServerDevice;
	
	private final ConnectionListener connectionListener;

	private volatile Timer reconnectTimer;

	public BluetoothClientConnector(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	@Override
	public void startSearchingForGames(Context context) {
		if (discoveryReceiver != null) {
			// A second call without stopSearching would register a second receiver, so it is
			// rejected.
			throw new IllegalStateException("Already searching for games");
		}
		// The receiver registers itself in its constructor, so creating it is enough to start
		// receiving broadcasts.
		discoveryReceiver = new DiscoveryReceiver(context);
		
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}
	
	@Override
	public synchronized void reconnect(Context context, Long sessionId) {
		// If no server was connected earlier in this process, reconnect schedules nothing.
		if (lastConnectedServerDevice != null) {
			final BluetoothAvailableGame availableGame = new BluetoothAvailableGame(lastConnectedServerDevice, sessionId);
			// A cancelled Timer cannot schedule again, which is why stopSearching nulls it and a
			// fresh one is made here.
			if (reconnectTimer == null) {
				reconnectTimer = new Timer();
			}
			// The first attempt comes after 1000 ms, then one every 1000 ms until the timer is
			// cancelled; an IOException is swallowed so the next tick retries.
			reconnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						availableGame.preConnect();
						// This cancels the timer from inside its own task; the current run still
						// finishes and calls gameFound with a connected socket.
						stopSearching();
						connectionListener.gameFound(availableGame);
					} catch (IOException e) {
					}
				}
			}, 1000, 1000);
		}
	}

    private volatile DiscoveryReceiver discoveryReceiver;

    private class DiscoveryReceiver extends BroadcastReceiver {
    	
    	private final Context context;
    	
    	public DiscoveryReceiver(Context context) {
    		// The application context is used so registration does not depend on the caller's
    		// lifetime; unregister uses the same context.
    		this.context = context.getApplicationContext();
    		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    		this.context.registerReceiver(this, filter);
    	}
    	
        @Override
		public void onReceive(Context receivedContext, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            	BluetoothDevice result = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	// Discovered devices carry no session id, so connecting to one sends a fresh-join
            	// handshake.
            	BluetoothAvailableGame availableGame = new BluetoothAvailableGame(result, null);
            	connectionListener.gameFound(availableGame);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
            		|| BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
            		&& BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            	// Since && binds tighter than ||, this runs on every DISCOVERY_FINISHED, but on
            	// STATE_CHANGED only when the adapter is now enabled.
            	BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
            
        }
        
		public void unregister() {
			context.unregisterReceiver(this);
		}
    };

	@Override
	public synchronized void stopSearching() {
		if (discoveryReceiver != null) {
			discoveryReceiver.unregister();
			discoveryReceiver = null;
		}
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			// The field is nulled so that a later reconnect builds a new timer.
			reconnectTimer.purge();
			reconnectTimer = null;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth.
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	@Override
	public boolean isSearching() {
		// Only discovery counts here; a pending reconnect timer alone reports false.
		return discoveryReceiver != null;
	}
}
