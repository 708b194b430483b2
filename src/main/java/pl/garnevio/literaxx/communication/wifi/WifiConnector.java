/*
 * Provides shared WiFi helpers for the client and server connectors: checks that the device is
 * present and enabled through the system WifiManager, and returns the device's current IPv4
 * address as text.
 */
package pl.garnevio.literaxx.communication.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import pl.garnevio.literaxx.communication.Connector;

public abstract class WifiConnector implements Connector {

    @Override
    public boolean deviceExists(Context context) {
        return getWifiManager(context) != null;
    }

    @Override
    public boolean isDeviceEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    protected static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static String getCurrentAddress(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // Zero means the device has no address yet, so null is returned.
        if (ip == 0)
            return null;
        // The first octet sits in the lowest byte, for example 0x0501A8C0 prints as 192.168.1.5.
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

}
