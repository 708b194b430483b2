/*
 * Finds WiFi game servers for a client. A background thread binds the client UDP port, broadcasts
 * a search message on the local subnet at a fixed rate, and reports each reply that carries the
 * server response prefix to the listener as a WifiAvailableGame. When a manual host is set, it
 * skips broadcasting and instead retries a TCP connect to that host once per second until one
 * succeeds. A session id, when given on reconnect, replaces the search text, and the first foreign
 * packet then ends the search. At most one search thread runs at a time.
 */
package pl.garnevio.literaxx.communication.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pl.garnevio.literaxx.communication.ClientConnector;

public class WifiClientConnector extends WifiConnector implements ClientConnector {
    private static final String TAG = WifiClientConnector.class.getSimpleName();

    /**
     * Milliseconds between search broadcasts.
     */
    private static final int BROADCAST_INTERVAL = 333;

    private final ClientConnector.ConnectionListener connectionListener;
    private WifiAvailableGame manualHost;
    /**
     * Volatile because the search thread itself clears this field through stopSearching when a
     * manual host connects.
     */
    private volatile GameListeningThread gameListeningThread;

    public WifiClientConnector(ClientConnector.ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void startSearchingForGames(Context context) throws IOException {
        reconnect(context, null);
    }

    public void setManualHost(WifiAvailableGame manualHost) {
        this.manualHost = manualHost;
    }

    @Override
    public void reconnect(Context context, Long sessionId) throws IOException {
        // Only one search may run; stopSearching must come first.
        if (gameListeningThread != null)
            throw new IllegalStateException("Client is already looking for WiFi server");
        gameListeningThread = new GameListeningThread(getWifiManager(context), sessionId);
        gameListeningThread.start();
    }

    @Override
    public void stopSearching() {
        if (gameListeningThread != null) {
            gameListeningThread.cancel();
            gameListeningThread = null;
        }
    }

    @Override
    public boolean isSearching() {
        return gameListeningThread != null;
    }

    private class GameListeningThread extends Thread {
        private static final long MANUAL_HOST_DELAY = 1000;

        private final DatagramSocket serverSocket;
        private final WifiManager wifiManager;
        private final Long sessionId;
        private volatile boolean stop = false;

        public GameListeningThread(WifiManager wifiManager, Long sessionId) throws SocketException {
            super("wifi-client-games");
            this.wifiManager = wifiManager;
            this.sessionId = sessionId;
            // Binding here lets a busy port fail in reconnect, before the thread is started.
            serverSocket = new DatagramSocket(WifiServerConnector.WIFI_PORT_CLIENT);
        }

        @Override
        public void run() {
            // Manual mode: after each one-second wait it tries a TCP connect; a failure is ignored
            // and retried until stopped.
            if (manualHost != null) {
                while (!stop) {
                    try {
                        Thread.sleep(MANUAL_HOST_DELAY);
                    } catch (InterruptedException ignored) {
                    }
                    try {
                        manualHost.preConnect();
                        // Stops this thread and clears the outer field before notifying, so the
                        // loop ends after this pass and the listener may start a new search.
                        stopSearching();
                        connectionListener.gameFound(manualHost);
                    } catch (IOException ignored) {
                    }
                }
                // Cleared so that a later search falls back to broadcasting unless a new manual
                // host is set.
                manualHost = null;
                return;
            }
            startBroadcastTask();

            byte[] data = new byte[WifiServerConnector.GAME_INFO_DATA_SIZE];
            while (!stop) {
                DatagramPacket packet;
                try {
                    packet = new DatagramPacket(data, data.length);
                    serverSocket.receive(packet);
                } catch (IOException e) {
                    // A receive error after cancel only means the socket was closed on purpose, so
                    // the loop just ends.
                    if (!stop) {
                        Log.e(TAG, "Error while receiving game info", e);
                        throw new RuntimeException(e);
                    }
                    break;
                }

                // Only getLength bytes are decoded, because the reused buffer may still hold bytes
                // from a longer earlier packet.
                String message = new String(packet.getData(), 0, packet.getLength());
                // Packets whose text equals this client's own outgoing message are ignored.
                boolean isOurMessageBack = message.equals(getMessage());
                if (!isOurMessageBack) {
                    Log.d(TAG, "Game found... " + packet.getAddress());
                    // During a reconnect any foreign packet ends the search; the packet that
                    // triggered it is still handled below.
                    if (sessionId != null)
                        cancel();
                    if (message.startsWith(WifiServerConnector.WIFI_RESPONSE_MESSAGE)) {
                        // The rest of the reply after the prefix is the server's device name.
                        message = message.substring(WifiServerConnector.WIFI_RESPONSE_MESSAGE.length());
                        WifiAvailableGame availableGame = new WifiAvailableGame(packet.getAddress(), message);
                        connectionListener.gameFound(availableGame);
                    }
                }
            }
        }

        /**
         * Synchronized with cancel so that a cancel arriving first prevents the scheduler from
         * being created.
         */
        private synchronized void startBroadcastTask() {
            if (stop)
                return;
            scheduler = Executors.newScheduledThreadPool(1);
            broadcastTask = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    sendSearchBroadcast();
                }
            }, 0, BROADCAST_INTERVAL, TimeUnit.MILLISECONDS);
        }

        private ScheduledExecutorService scheduler;
        private ScheduledFuture<?> broadcastTask;

        public synchronized void cancel() {
            stop = true;
            if (broadcastTask != null) {
                // With interrupt allowed, the running broadcast is interrupted, and shutdown stops
                // further runs.
                broadcastTask.cancel(true);
                scheduler.shutdown();
            }
            Log.d(TAG, "Cancel GameListeningThread");
            // Closing the socket unblocks a pending receive in run, which then sees stop and
            // exits.
            serverSocket.close();
        }

        private String getMessage() {
            return sessionId != null ? sessionId.toString() : WifiServerConnector.WIFI_SEARCH_MESSAGE;
        }
        private void sendSearchBroadcast() {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

            DatagramSocket socket = null;
            try {
                InetAddress broadcastAddress = InetAddress.getByAddress(quads);
                if (broadcastAddress != null) {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    String message = getMessage();
                    DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), broadcastAddress, WifiServerConnector.WIFI_PORT_SERVER);
                    socket.send(packet);
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, "Error while sending WIFI broadcast", e);
            } catch (SocketException e) {
                Log.w(TAG, "SocketException while sending WIFI broadcast: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Error while sending WIFI broadcast", e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

    }

}
