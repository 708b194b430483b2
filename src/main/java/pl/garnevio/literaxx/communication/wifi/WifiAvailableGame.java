/*
 * Represents a game host found on the local network. It holds the host's address and device name,
 * opens a TCP socket to the server port, and exposes that socket's streams through the inherited
 * stream fields. It is Parcelable: the address is written as a Serializable and then the name, and
 * CREATOR reads them back in that order. preConnect can run ahead of connect, as the client's
 * search thread does to probe a manual host, and connect then reuses that socket instead of
 * opening a new one.
 */
package pl.garnevio.literaxx.communication.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import pl.garnevio.literaxx.communication.AvailableServerConnection;

public class WifiAvailableGame extends AvailableServerConnection {
    /**
     * Socket.connect treats a timeout of zero as infinite, so a connect attempt waits until it
     * succeeds or fails.
     */
    private static final int CONNECT_TIMEOUT = 0;

    public static final Parcelable.Creator<WifiAvailableGame> CREATOR = new Parcelable.Creator<WifiAvailableGame>() {
        @Override
        public WifiAvailableGame[] newArray(int size) {
            return new WifiAvailableGame[size];
        }

        @Override
        public WifiAvailableGame createFromParcel(Parcel source) {
            // The read order must match writeToParcel: the address first, then the name.
            InetAddress address = (InetAddress) source.readSerializable();
            String deviceName = source.readString();
            return new WifiAvailableGame(address, deviceName);
        }
    };

    private Socket socket;
    private final InetAddress address;
    private final String deviceName;

    public WifiAvailableGame(InetAddress address, String deviceName) {
        this.address = address;
        this.deviceName = deviceName;
    }

    @Override
    public String getServerName() {
        // The address part uses InetAddress.toString, which shows the host name (if any) and the
        // IP separated by a slash.
        return String.format("%s (%s)", deviceName, address);
    }

    public String getAddress() {
        return address.getHostAddress();
    }

    void preConnect() throws IOException {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, WifiServerConnector.WIFI_PORT_SERVER), CONNECT_TIMEOUT);
        } catch (IOException e) {
            // Closed and forgotten, so the next connect() opens a new socket.
            socket.close();
            socket = null;
            throw e;
        }
    }

    @Override
    public void connect() throws IOException {
        // Reuses a socket left open by an earlier successful preConnect; otherwise it connects
        // now.
        if (socket == null)
            preConnect();
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }

    @Override
    public void close() throws IOException {
        super.close();
        // A socket opened by preConnect but never used by connect is also closed here.
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public long getPingPeriod() {
        return WifiServerConnector.PING_PERIOD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(address);
        dest.writeString(deviceName);
    }

    public static WifiAvailableGame fromAddress(String address) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName(address);
        // The typed string doubles as the device name, so getServerName shows it next to the
        // resolved address.
        return new WifiAvailableGame(inetAddress, address);
    }

}
