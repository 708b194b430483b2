/*
 * Checks LocalConnector's pair of messengers, one for the client end and one for the server end,
 * working inside one process. Messages reach the test through a Handler on the main looper, so
 * next polls while idling that looper. A second test stops both ends before any handler is set and
 * checks that nothing is thrown on their threads.
 */
package pl.garnevio.literaxx.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.garnevio.literaxx.communication.local.LocalConnector;

@RunWith(RobolectricTestRunner.class)
public class LocalMessengerTest {

    /**
     * Filled by the handler as the main looper runs on the test's thread, and emptied from the
     * front by next.
     */
    private final List<Messenger.MessageEnvelope> received = new ArrayList<Messenger.MessageEnvelope>();

    /**
     * Polls for about five seconds at most; if nothing came, remove(0) throws
     * IndexOutOfBoundsException and the test fails.
     */
    private Messenger.MessageEnvelope next() throws InterruptedException {
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.remove(0);
    }

    @Test
    public void carriesMessagesBothWays() throws Exception {
        LocalConnector connector = LocalConnector.getInstance();
        Messenger client = connector.getClientMessenger();
        Messenger server = connector.getServerMessenger();
        // One handler serves both ends; each envelope's source tells which end received it.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == Messenger.MESSAGE_HANDLE_MESSAGE)
                received.add((Messenger.MessageEnvelope) msg.obj);
            return true;
        });
        client.setMessageHandler(handler);
        server.setMessageHandler(handler);
        client.start();
        server.start();

        client.sendMessage(new Message(Message.MessageType.ADD_PLAYER, "Ann"));
        Messenger.MessageEnvelope atServer = next();
        // source is the messenger the message arrived at: the client sent it, and the server's end
        // delivered it.
        assertSame(server, atServer.source);
        assertEquals(Message.MessageType.ADD_PLAYER, atServer.message.getMessageType());
        assertEquals("Ann", atServer.message.getData());

        server.sendMessage(new Message(Message.MessageType.PLAYER_CHANGE_ACCEPTED, null));
        Messenger.MessageEnvelope atClient = next();
        assertSame(client, atClient.source);
        assertEquals(Message.MessageType.PLAYER_CHANGE_ACCEPTED, atClient.message.getMessageType());

        client.stop();
        server.stop();
    }

    /** A link stopped while it still waits for the handler to tell of its connection ends quietly. */
    @Test
    public void stopBeforeAHandlerIsSetEndsQuietly() throws Exception {
        // Copy-on-write, because the handler is called on the links' threads while the test thread
        // reads the list.
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            LocalConnector connector = LocalConnector.getInstance();
            connector.getClientMessenger().start();
            connector.getServerMessenger().start();
            // Threads present now but not before are taken to be the two links.
            List<Thread> links = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
            links.removeAll(before);
            // Stops the links only once one of them is blocked in WAITING, or after about five
            // seconds.
            for (int i = 0; i < 500 && links.stream().noneMatch(t -> t.getState() == Thread.State.WAITING); i++)
                Thread.sleep(10);
            connector.getClientMessenger().stop();
            connector.getServerMessenger().stop();
            // Each join waits up to two seconds, so failures raised while the links end are
            // recorded before the check.
            for (Thread link : links)
                link.join(2000);
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            // Restored even when the test fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
