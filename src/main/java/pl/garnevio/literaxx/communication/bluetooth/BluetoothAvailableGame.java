/*
 * Represents a Bluetooth server that the client found by discovery or remembered for reconnection,
 * and opens the client side of an RFCOMM connection to it. preConnect creates and connects the
 * socket. connect reuses a socket that preConnect already opened, or opens one itself. It then
 * takes the socket's streams, sends the handshake with the optional session id, and records the
 * device for later reconnects. The device and session id are written to a Parcel so the object can
 * be passed between Android components.
 */
package pl.garnevio.literaxx.communication.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import pl.garnevio.literaxx.communication.AvailableServerConnection;

public class BluetoothAvailableGame extends AvailableServerConnection {

	private final BluetoothDevice bluetoothDevice;
	/**
	 * Null means a fresh join; a non-null value marks a reconnect and is carried in the handshake.
	 */
	private Long sessionId;

	public BluetoothAvailableGame(BluetoothDevice bluetoothDevice, Long sessionId) {
		this.bluetoothDevice = bluetoothDevice;
		this.sessionId = sessionId;
	}
	
	private BluetoothSocket bluetoothSocket;
	
	/**
	 * The reconnect timer calls this to probe the server; on success the connected socket stays in
	 * the field so connect does not connect twice.
	 */
	void preConnect() throws IOException {
		bluetoothSocket = bluetoothDevice
				.createRfcommSocketToServiceRecord(BluetoothServerConnector.LITERAXX_UUID);
		if (bluetoothSocket == null) {
			throw new IOException("Bluetooth socket creation failed");
		}
		try {
			bluetoothSocket.connect();
		} catch (IOException e) {
			// Closed and forgotten, so the next attempt opens a new socket.
			bluetoothSocket.close();
			bluetoothSocket = null;
			throw e;
		}
	}
	
	@Override
	public void connect() throws IOException {
		if (bluetoothSocket == null) {
			preConnect();
		}
			
		// These stream fields are inherited, not declared here; the handshake must be the first
		// bytes written.
		outputStream = bluetoothSocket.getOutputStream();
		inputStream = bluetoothSocket.getInputStream();
		BluetoothConnector.sendHandshake(outputStream, sessionId);
		
		// Set only after the handshake write succeeds, so a later reconnect targets a server that
		// actually accepted a connection.
		BluetoothClientConnector.lastConnectedServerDevice = bluetoothDevice;
	}

	@Override
	public String getServerName() {
		return String.format("%s (%s)", bluetoothDevice.getName(), bluetoothDevice.getAddress());
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		if (bluetoothSocket != null) {
			bluetoothSocket.close();
		}
	}
	
	@Override
	public long getPingPeriod() {
		return BluetoothServerConnector.PING_PERIOD;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel: device first, then session id; writeValue also
		// accepts a null Long.
		dest.writeParcelable(bluetoothDevice, flags);
		// If sessionId isn't null bluetoothDevice is going to be lastConnectedServerDevice on a client
		dest.writeValue(sessionId);
	}
	
    public static final Parcelable.Creator<BluetoothAvailableGame> CREATOR
    	= new Parcelable.Creator<BluetoothAvailableGame>() {

		@Override
		public BluetoothAvailableGame createFromParcel(Parcel in) {
			BluetoothDevice device = in.readParcelable(BluetoothDevice.class.getClassLoader());
			Long sessionId = (Long) in.readValue(null);
			return new BluetoothAvailableGame(device, sessionId);
		}

		@Override
		public BluetoothAvailableGame[] newArray(int size) {
			return new BluetoothAvailableGame[size];
		}
    };
}
