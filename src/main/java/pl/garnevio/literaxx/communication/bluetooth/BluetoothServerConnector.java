/*
 * Hosts a game over Bluetooth. It listens on an RFCOMM service with a fixed UUID, checks each
 * client's handshake, and hands each accepted socket to the listener wrapped in a Messenger.
 * startListening needs the device to be discoverable; if it is not, the user is asked through the
 * ActivityStarter context, and onActivityResult starts listening. A ScanModeMonitor reacts to
 * scan-mode changes. In normal mode it re-requests discoverability; in reconnect mode it starts
 * listening once Bluetooth can accept connections again. gameSessionId is null for a new game and
 * set by reconnect, and the listening thread reads it to decide which clients match.
 */
package pl.garnevio.literaxx.communication.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import pl.garnevio.literaxx.communication.Messenger;
import pl.garnevio.literaxx.communication.ServerConnector;
import pl.garnevio.literaxx.util.ActivityStarter;

public class BluetoothServerConnector extends BluetoothConnector implements
		ServerConnector, ActivityStarter.ResultHandler {

	private static final String TAG = BluetoothServerConnector.class
			.getSimpleName();
	public static final int DISCOVERABLE_REQUEST_CODE = 1;
	private ListeningThread listeningThread;
	private ScanModeMonitor scanModeMonitor;
	private final ServerConnector.ConnectionListener connectionListener;
	// SDP stands for Service Discovery Protocol
	private final String SDP_SERVICE_NAME = "Literaxx-Host";
	/**
	 * Passed as EXTRA_DISCOVERABLE_DURATION in the discoverability request.
	 */
	private final int DISCOVERABLE_DURATION = 300; // in seconds
	/**
	 * Returned as the ping period by both the client's BluetoothAvailableGame and the server's
	 * stream provider, so both sides agree.
	 */
	static final long PING_PERIOD = 5;

	/**
	 * The client's createRfcommSocketToServiceRecord uses this same UUID, so the two must never
	 * differ.
	 */
	static final UUID LITERAXX_UUID = UUID
			.fromString("c96f3ae0-9475-11e1-b0c4-0800200c9a66");
	private Long gameSessionId;

	public BluetoothServerConnector(
			ServerConnector.ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	@Override
	public void startListening(Context context) throws IOException {
		// Clears any earlier reconnect session, so only fresh-join handshakes match.
		gameSessionId = null;
		// Registered whether or not the device is already discoverable, so later scan-mode changes
		// re-run the discoverability check.
		scanModeMonitor = new ScanModeMonitor(context, false);
		if (checkOrRequestDiscoverable(context)) {
			if (listeningThread != null) {
				throw new IllegalStateException(
						"Bluetooth server connector is already listening");
			}
			listeningThread = new ListeningThread();
			listeningThread.start();
		}
		// Otherwise onActivityResult starts listening once the user makes
		// the device discoverable.
	}

	@Override
	public void reconnect(Context context, Long sessionId) throws IOException {
		// Set before any thread starts; an already running thread also reads the new value at its
		// next accept.
		gameSessionId = sessionId;
		if (listeningThread != null) {
			Log.d(TAG,
					"Bluetooth server connector already listening, no need to start listening again.");
		} else {
			// No discoverability is required here, since a reconnecting client already knows this
			// device.
			if (isDeviceEnabled(context)) {
				listeningThread = new ListeningThread();
				listeningThread.start();
			} else {
				// With Bluetooth off, listening starts on the first scan-mode change that is not
				// SCAN_MODE_NONE. This monitor replaces the one startListening registered.
				if (scanModeMonitor != null) {
					scanModeMonitor.unregister();
				}
				scanModeMonitor = new ScanModeMonitor(context, true);
			}
		}
	}

	@Override
	public void stopListening() {
		if (listeningThread != null) {
			listeningThread.cancel();
			listeningThread = null;
			Log.i(TAG, "Bluetooth Server Connector finished listening");
		}
		if (scanModeMonitor != null) {
			scanModeMonitor.unregister();
			scanModeMonitor = null;
		}
		gameSessionId = null;
	}

	private class ScanModeMonitor extends BroadcastReceiver {
		private final boolean isReconnect;
		private Context context;

		public ScanModeMonitor(Context context, boolean isReconnect) {
			this.context = context;
			this.isReconnect = isReconnect;
			context.getApplicationContext()
					.registerReceiver(
							this,
							new IntentFilter(
									BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
		}

		public void updateContext(Context context) {
			this.context = context;
		}

		@Override
		public void onReceive(Context contextUnused, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				int newScanMode = intent.getIntExtra(
						BluetoothAdapter.EXTRA_SCAN_MODE, Integer.MIN_VALUE);
				// In normal mode the monitor only re-requests discoverability; listening is then
				// started by onActivityResult.
				if (!isReconnect) {
					// It uses the stored context, which the check casts to ActivityStarter; the
					// context passed to onReceive need not implement it.
					checkOrRequestDiscoverable(context);
				} else {
					if (listeningThread == null) {
						// SCAN_MODE_NONE means the adapter cannot accept connections; any other
						// mode lets the server socket be opened.
						if (newScanMode != BluetoothAdapter.SCAN_MODE_NONE) {
							try {
								listeningThread = new ListeningThread();
								listeningThread.start();
							} catch (IOException e) {
								Log.w(TAG,
										"Could not start bluetooth listening thread. New scan mode: "
												+ newScanMode, e);
							}
						}
					}
				}
			}
		}

		public void unregister() {
			context.getApplicationContext().unregisterReceiver(this);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first, so later checks may prompt again whatever the answer was.
		isRequestPending = false;
		// Any result except cancellation counts as acceptance, and an existing thread is never
		// replaced.
		if (resultCode != Activity.RESULT_CANCELED && listeningThread == null) {
			try {
				listeningThread = new ListeningThread();
				listeningThread.start();
			} catch (IOException e) {
				// Wrapped because this callback's signature cannot throw IOException.
				throw new RuntimeException(e);
			}
		} // else - user refused to make device discoverable;
	}

	/**
	 * A new connector is not silent: it is made while the lobby is shown, so it may prompt.
	 */
	private boolean silentMode = false;
	private boolean isRequestPending = false;

	/**
	 * Leaving silent mode re-runs the check, so a deferred prompt appears right away.
	 */
	public void setSilentMode(boolean newSilentModeValue, Context context) {
		if (this.silentMode != newSilentModeValue) {
			this.silentMode = newSilentModeValue;
			checkOrRequestDiscoverable(context);
		}
	}

	/**
	 * @return true if discoverable
	 */
	private boolean checkOrRequestDiscoverable(Context context) {
		boolean isEnabled = isDeviceEnabled(context);
		boolean discoverable = isEnabled
				&& BluetoothAdapter.getDefaultAdapter().getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
		// It prompts only when Bluetooth is on but not discoverable, not silent, and no prompt is
		// outstanding; for example, in connectable-only mode it prompts once and returns false.
		if (!silentMode && !isRequestPending && !discoverable && isEnabled) {
			isRequestPending = true;
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					DISCOVERABLE_DURATION);
			// The context must implement ActivityStarter, or this cast throws ClassCastException.
			ActivityStarter starter = (ActivityStarter)context;
			// Routes the result back to onActivityResult.
			starter.setHandler(this);
			starter.startActivityForResult(discoverableIntent,
					DISCOVERABLE_REQUEST_CODE);
		}
		return discoverable;
	}

	/**
	 * Replaces the context the monitor uses for prompting and unregistering.
	 */
	public void updateContext(Context context) {
		if (scanModeMonitor != null) {
			scanModeMonitor.updateContext(context);
		}
	}

	private class ListeningThread extends Thread {

		private final BluetoothServerSocket serverSocket;
		private volatile boolean canceled = false;

		public ListeningThread() throws IOException {
			super("bt-server-listening");
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			// Opening the server socket in the constructor makes a failure reach the caller before
			// any thread starts.
			serverSocket = bluetoothAdapter
					.listenUsingRfcommWithServiceRecord(SDP_SERVICE_NAME,
							LITERAXX_UUID);
			Log.i(TAG, "Starting to listen for clients");
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Blocks until a client connects. The loop keeps accepting further clients
					// until accept() fails.
					final BluetoothSocket socket = serverSocket.accept();
					// A client whose reconnect flag or session id does not match, or whose
					// handshake cannot be read, is dropped, and listening continues.
					boolean handshakeMatches = false;
					try {
						// gameSessionId is read afresh for each client, so a reconnect changes
						// what matches without restarting the thread.
						handshakeMatches = checkHandshake(socket.getInputStream(), gameSessionId);
					} catch (IOException e) {
						Log.w(TAG, "Reading the handshake failed", e);
					}
					if (!handshakeMatches) {
						socket.close();
						continue;
					}
					connectionListener.deviceConnected(new Messenger(
							new Messenger.StreamProvider() {

								@Override
								public OutputStream getOutputStream()
										throws IOException {
									return socket.getOutputStream();
								}

								@Override
								public InputStream getInputStream()
										throws IOException {
									return socket.getInputStream();
								}

								@Override
								public long getPingPeriod() {
									return PING_PERIOD;
								}

								@Override
								public void close() throws IOException {
									socket.close();
								}
							}, socket.getRemoteDevice().getName()));
				} catch (IOException e) {
					// cancel closes the server socket, which makes accept throw; the canceled flag
					// keeps that expected case out of the error log.
					if (!canceled) {
						Log.e(TAG, "accept() failed", e);
					}
					break;
				}
			}
		}

		public void cancel() {
			// Set before closing, so run already sees the flag when accept throws.
			canceled = true;
			try {
				serverSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server failed", e);
			}
		}
	}
}
