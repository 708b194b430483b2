/*
 * Hosts a WiFi game. One thread answers UDP search packets whose text starts with the search
 * message or with the session id; it replies to the client port with the response prefix followed
 * by the device model. A second thread accepts TCP connections on the server port and hands each
 * one to the listener wrapped in a Messenger. A multicast lock is held while both threads run.
 * reconnect does nothing if a thread already exists, and stopListening cancels both threads and
 * releases the lock.
 */
package pl.garnevio.literaxx.communication.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import pl.garnevio.literaxx.communication.Messenger;
import pl.garnevio.literaxx.communication.ServerConnector;

public class WifiServerConnector extends WifiConnector implements ServerConnector {
    private static final String TAG = WifiServerConnector.class.getSimpleName();

    static final int WIFI_PORT_SERVER = 2501;
    /**
     * Clients listen for replies one port above the server port.
     */
    static final int WIFI_PORT_CLIENT = WIFI_PORT_SERVER + 1;
    static final String WIFI_SEARCH_MESSAGE = "LiteraxxSearchingMessage";
    static final String WIFI_RESPONSE_MESSAGE = "LiteraxxResponseMessage";
    /**
     * Returned as the ping period by both the client's stream provider and the server's.
     */
    static final long PING_PERIOD = 2;

    static final int GAME_INFO_DATA_SIZE = 1024;
    static final int CLIENT_DATA_SIZE = 1024;

    private final ServerConnector.ConnectionListener connectionListener;
    private JoinListeningThread joinListeningThread;
    private SearchListeningThread searchListeningThread;
    private WifiManager.MulticastLock multicastLock;

    public WifiServerConnector(ServerConnector.ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void startListening(Context context) throws IOException {
        reconnect(context, null);
    }

    @Override
    public void reconnect(Context context, Long sessionId) throws IOException {
        // Calling start again while listening has no effect, so repeated calls are harmless.
        if (joinListeningThread != null || searchListeningThread != null) {
            Log.d(TAG, "WiFi server connector already listening, no need to start listening again.");
            return;
        }
        try {
            // The lock is created once and reused across restarts; acquire and release are paired
            // through stopListening.
            if (multicastLock == null) {
                multicastLock = getWifiManager(context).createMulticastLock(TAG);
            }
            multicastLock.acquire();
            // The search thread starts first; if the join socket then fails to bind, stopListening
            // cancels it and releases the lock before the error is rethrown.
            searchListeningThread = new SearchListeningThread(context, sessionId);
            searchListeningThread.start();
            joinListeningThread = new JoinListeningThread();
            joinListeningThread.start();
        } catch (IOException e) {
            stopListening();
            throw e;
        }
    }

    @Override
    public void stopListening() {
        if (searchListeningThread != null) {
            searchListeningThread.cancel();
            searchListeningThread = null;
        }
        if (joinListeningThread != null) {
            joinListeningThread.cancel();
            joinListeningThread = null;
        }
        // Held only if the last start got that far and no failed start released it already.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        Log.i(TAG, "Wifi Server Connector finished listening");
    }

    private class JoinListeningThread extends Thread {
        private final String TAG = JoinListeningThread.class.getSimpleName();

        private final ServerSocket serverSocket;
        private volatile boolean canceled = false;

        public JoinListeningThread() throws IOException {
            super("wifi-server-joining");
            // TCP on the same port number as the UDP search socket; the two protocols do not
            // clash.
            serverSocket = new ServerSocket(WIFI_PORT_SERVER);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Each accepted socket becomes its own Messenger, so several clients may
                    // connect one after another.
                    final Socket socket = serverSocket.accept(); // blocking call

                    if (socket != null && connectionListener != null)
                        connectionListener.deviceConnected(new Messenger(new Messenger.StreamProvider() {

                            @Override
                            public OutputStream getOutputStream() throws IOException {
                                return socket.getOutputStream();
                            }

                            @Override
                            public InputStream getInputStream() throws IOException {
                                return socket.getInputStream();
                            }

                            @Override
                            public long getPingPeriod() {
                                return PING_PERIOD;
                            }

                            @Override
                            public void close() throws IOException {
                                // Closing the Messenger's provider closes only this client's
                                // socket; the server socket keeps accepting.
                                socket.close();
                            }
                        }, socket.getInetAddress().getHostName()));
                } catch (IOException e) {
                    // An accept failure after cancel is expected from closing the socket and is
                    // not logged.
                    if (!canceled)
                        Log.e(TAG, "ServerSocket.accept() failed", e);
                    break;
                }
            }
        }

        public void cancel() {
            canceled = true;
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing ServerSocket failed", e);
            }
        }

    }

    private class SearchListeningThread extends Thread {
        private final String TAG = SearchListeningThread.class.getSimpleName();

        private final DatagramSocket datagramSocket;
        private final String addressName;
        private final Long sessionId;

        public SearchListeningThread(Context context, Long sessionId) throws SocketException {
            super("wifi-server-searching");
            // Read once at start; if the address changes later, it is not updated.
            addressName = getCurrentAddress(context);
            this.sessionId = sessionId;
            datagramSocket = new DatagramSocket(WIFI_PORT_SERVER);
        }

        @Override
        public void run() {
            InetAddress currentAddress;
            try {
                currentAddress = InetAddress.getByName(addressName);
            } catch (UnknownHostException e) {
                throw new AssertionError("network address problem: " + addressName, e);
            }
            while (true) {
                try {
                    byte[] data = new byte[CLIENT_DATA_SIZE];
                    DatagramPacket datagramPacket = new DatagramPacket(data, data.length);
                    datagramSocket.receive(datagramPacket); // Blocking call

                    // The whole 1024-byte buffer is decoded, trailing zeros included, which is why
                    // startsWith is used and not equals.
                    String receivedData = new String(datagramPacket.getData());
                    if (receivedData.startsWith(sessionId != null ? sessionId.toString() : WIFI_SEARCH_MESSAGE)) {
                        InetAddress clientAddress = datagramPacket.getAddress();
                        // Packets from this device's own address are skipped so the server does
                        // not answer its own traffic.
                        if (currentAddress.equals(clientAddress))
                            continue;
                        sendBackServerInfo(clientAddress);
                    } else {
                        Log.i(TAG, "Wrong search message received: " + receivedData);
                    }
                } catch (SocketException e) {
                    // Closing the socket through cancel ends a blocked receive with a
                    // SocketException, which ends the loop.
                    Log.d(TAG, "Receiving datagram packet failed (probably because of closing the socket)");
                    break;
                } catch (IOException e) {
                    Log.e(TAG, "Receiving datagram packet failed", e);
                    break;
                }
            }
        }

        public void cancel() {
            datagramSocket.close();
        }

        private void sendBackServerInfo(InetAddress clientAddress) {
            DatagramSocket socket = null;
            try {
                try {
                    socket = new DatagramSocket();

                    // The client strips this prefix and uses what remains, the device model, as
                    // the game's name.
                    byte[] data = (WIFI_RESPONSE_MESSAGE + Build.MODEL).getBytes();
                    DatagramPacket packet = new DatagramPacket(data, data.length, clientAddress, WIFI_PORT_CLIENT);
                    socket.send(packet);
                } catch (IOException e) {
                    Log.e(TAG, "Error while sending game info", e);
                }
            } finally {
                if (socket != null) {
                    // A fresh socket per reply is closed even when sending fails.
                    socket.close();
                }
            }
        }

    }

}
