/*
 * Contract for searching for games hosted by other devices; each server found is handed to a
 * ConnectionListener as an AvailableServerConnection whose streams open lazily.
 */
package pl.garnevio.literaxx.communication;

import android.content.Context;

import java.io.IOException;

public interface ClientConnector {

	boolean isSearching();

	void stopSearching();

	void startSearchingForGames(Context context) throws IOException;

	public interface ConnectionListener {

		void gameFound(AvailableServerConnection connection);
	}

}
