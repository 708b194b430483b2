/*
 * Holds Bluetooth checks shared by client and server, plus the 9-byte handshake that the client
 * sends first and the server verifies. Byte 0 is 1 for a reconnect and 0 otherwise; bytes 1–8 hold
 * the session id in little-endian order, or zeros.
 */
package pl.garnevio.literaxx.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.garnevio.literaxx.communication.Connector;

public abstract class BluetoothConnector implements Connector {
	@Override
	public boolean deviceExists(Context context) {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}
	
	@Override
	public boolean isDeviceEnabled(Context context) {
		return deviceExists(context) && BluetoothAdapter.getDefaultAdapter().isEnabled();
	}
	
	protected static void sendHandshake(OutputStream outputStream, Long sessionId) throws IOException {
		byte[] message = new byte[9];
		if (sessionId != null) {
			message[0] = 1;
			long temp = sessionId;
			for (int i=0; i<8; i++) {
				// For example, session id 0x0102 gives message[1]=0x02 and message[2]=0x01, with
				// the rest zero.
				message[1+i] = (byte)(temp >> (i*8));
			}
		}
		outputStream.write(message);
	}
	
	protected static boolean checkHandshake(InputStream inputStream, Long sessionId) throws IOException {
		byte[] message = new byte[9];
		// readFully blocks until all 9 bytes arrive and throws if the stream ends first.
		new DataInputStream(inputStream).readFully(message);
		boolean isClientReconnect = message[0] == 1;
		boolean isServerReconnect = sessionId != null;
		// Both sides must agree on whether this is a reconnect
		if (isClientReconnect == isServerReconnect) {
			if (isServerReconnect) {
				long receivedSessionId = 0;
				for (int i=0; i<8; i++) {
					// Masking with 0xFFL stops sign extension, so byte -1 adds 255 rather than
					// setting all the high bits.
					receivedSessionId |= ((message[1+i] & 0xFFL) << (i*8));
				}
				return sessionId == receivedSessionId;
			}
			return true;
		} else {
			return false;
		}
	}
}
