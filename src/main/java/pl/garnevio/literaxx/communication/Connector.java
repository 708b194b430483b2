/*
 * Queries whether the underlying device exists and is enabled in a given Context, and reconnects
 * to a device by its id.
 */
package pl.garnevio.literaxx.communication;

import android.content.Context;

import java.io.IOException;

public interface Connector {

	boolean isDeviceEnabled(Context context);

	boolean deviceExists(Context context);

	void reconnect(Context context, Long deviceId) throws IOException;

}
