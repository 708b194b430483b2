/*
 * Connector side that listens for incoming devices; each connection reaches a ConnectionListener
 * as a Messenger.
 */
package pl.garnevio.literaxx.communication;

import android.content.Context;

import java.io.IOException;

public interface ServerConnector extends Connector {

	void stopListening();

	void startListening(Context context) throws IOException;

	public interface ConnectionListener {

		void deviceConnected(Messenger messenger);
	}
}
