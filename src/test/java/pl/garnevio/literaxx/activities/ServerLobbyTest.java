/*
 * Drives the main menu's lobby and the preferences screen under Robolectric through clicks,
 * dialogs and synthetic touch events, then checks the results in AppHost's offline client and
 * server as well as in the views. AppHost is started on the loopback address before each test and
 * stopped after it, so each test begins with a fresh host; extra devices join that host as Wi-Fi
 * messengers on the same address. Replies travel on background threads and are handed to the main
 * looper, so checks that depend on them go through waitFor, which keeps advancing that looper,
 * while idle serves steps that stay inside the UI.
 */
package pl.garnevio.literaxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.garnevio.literaxx.AppHost;
import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.Message;
import pl.garnevio.literaxx.communication.Messenger;
import pl.garnevio.literaxx.communication.wifi.WifiAvailableGame;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.TileSet;
import pl.garnevio.literaxx.services.OfflineClientService;
import pl.garnevio.literaxx.views.MovableListView;
import pl.garnevio.literaxx.views.dialogs.AddPlayerDialog;
import pl.garnevio.literaxx.views.dialogs.DevicesDialog;

/** The lobby's game settings, and hosting a game on this device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerLobbyTest {

    @Before
    public void network() throws Exception {
        // The lobby reports this as its Wi-Fi address, and the messengers built in these tests
        // connect to the same address.
        AppHost.start("127.0.0.1");
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the next test's start finds no host left
        // over.
        AppHost.stop();
    }

    @Test
    public void settingsItemEditsLiteraxxPrefs() {
        MainMenu menu = MainMenuTest.start();
        // The settings item must launch PreferencesActivity with the prefs file name as an extra;
        // the checks below read the saved values back under that same name.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.settings));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("LiteraxxPrefs", intent.getStringExtra(PreferencesActivity.PREFERENCES_NAME_KEY));
        // Built from the exact intent the menu started, so the screen edits the file that the
        // extra names.
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().visible().get();
        // Held across the edits so the enabled checks further down look at the same Preference
        // objects.
        Preference pause = prefs.findPreference("pauseEnabled");
        Preference autoPlay = prefs.findPreference("autoPlayOnTimeUp");

        // Entries are picked by index in each list's dialog; index 1 of language shows English,
        // and index 2 of moveTime shows 1 minute, which getSettings reports as 60 seconds.
        chooseEntry(prefs, "language", 1);
        assertEquals("English", prefs.findPreference("language").getSummary().toString());
        chooseEntry(prefs, "moveTime", 2);
        assertEquals("1 minute", prefs.findPreference("moveTime").getSummary().toString());
        assertTrue(pause.isEnabled() && autoPlay.isEnabled());
        // Clicking toggles the checkbox; this first click turns verification on, as the 15 seconds
        // read back below shows, and the second click further down turns it off.
        clickPreference(prefs, "opponentWordVerification");
        chooseEntry(prefs, "opponentWordVerificationTime", 0);
        assertEquals("15 seconds", prefs.findPreference("opponentWordVerificationTime").getSummary().toString());
        // Read from the named prefs file with the menu as context, so this checks what was stored
        // rather than what the screen shows.
        Settings settings = PreferencesActivity.getSettings(menu, "LiteraxxPrefs");
        assertEquals(TileSet.Language.EN, settings.getLanguage());
        assertEquals(60, settings.getMoveTime());
        assertTrue(settings.isPauseEnabled());
        assertEquals(15, settings.getVerificationTime());

        // no time limit: pause and auto-play are off; verification off: no verification time
        chooseEntry(prefs, "moveTime", 0);
        assertFalse(pause.isEnabled() || autoPlay.isEnabled());
        clickPreference(prefs, "opponentWordVerification");
        settings = PreferencesActivity.getSettings(menu, "LiteraxxPrefs");
        // Move time 0 means no limit, and the verification time reads 0 once verification is off,
        // even though its stored choice was left at 15 seconds.
        assertEquals(0, settings.getMoveTime());
        assertFalse(settings.isPauseEnabled());
        assertEquals(0, settings.getVerificationTime());
    }

    @Test
    public void hostAddsReordersRemovesAndStartsGame() throws Exception {
        MainMenu menu = MainMenuTest.start();
        // Adding players goes through the lobby's own client, so nothing is clicked until that
        // client is connected.
        waitFor(() -> AppHost.offlineClient.isConnected());
        View lobby = menu.getCurrentFragment().getView();
        assertTrue(AppHost.server.isListening());
        assertEquals("Wi-Fi address: 127.0.0.1", ((TextView) lobby.findViewById(R.id.textViewServerAddress)).getText().toString());
        // Start stays disabled while the list holds no players.
        assertFalse(lobby.findViewById(R.id.buttonStart).isEnabled());

        addPlayer(menu, "Ann");
        addPlayer(menu, "Bob");
        addPlayer(menu, "Cid");
        MovableListView list = lobby.findViewById(R.id.mlvPlayers);
        // Rows appear only after the server's answer reaches the UI, so the row count is polled.
        waitFor(() -> list.getChildCount() == 3);
        // addPlayer resets the toasts first, so each showedToast check sees only the toast of the
        // attempt just made; neither rejected nickname adds a row.
        addPlayer(menu, "");
        waitFor(() -> ShadowToast.showedToast("This nickname is not allowed."));
        addPlayer(menu, "Bob");
        waitFor(() -> ShadowToast.showedToast("The nickname Bob is already taken."));

        // rows dragged by their handles: Cid to the top, then Ann to the bottom
        drag(menu, centre(list.getChildAt(2).findViewById(R.id.moveHandle)), top(list.getChildAt(0)));
        // The order is checked in the client's names, so the server has accepted the move: Cid
        // moving from index 2 to 0 turns Ann, Bob, Cid into Cid, Ann, Bob.
        waitFor(() -> AppHost.offlineClient.getPlayerNames().equals(Arrays.asList("Cid", "Ann", "Bob")));
        // The target is one row height below the centre of the last row, past the end of the list,
        // so Ann at index 1 is dropped last: Cid, Bob, Ann.
        int[] below = centre(list.getChildAt(2));
        below[1] += list.getChildAt(2).getHeight();
        drag(menu, centre(list.getChildAt(1).findViewById(R.id.moveHandle)), below);
        waitFor(() -> AppHost.offlineClient.getPlayerNames().equals(Arrays.asList("Cid", "Bob", "Ann")));

        // Ann removed through her row's context menu
        idle();
        // A long click opens the row's context menu as an alert dialog, and its item 0 removes the
        // player, as the remaining names show.
        assertTrue(list.getChildAt(2).performLongClick());
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> AppHost.offlineClient.getPlayerNames().equals(Arrays.asList("Cid", "Bob")));

        // another device joins over Wi-Fi, is seen in the hooked devices dialog and dropped there
        List<Message> atRemote = new ArrayList<>();
        // A second messenger on the test's side stands for another device joining over Wi-Fi; its
        // handler runs on the main looper and keeps every message the host sends it.
        Messenger remote = new Messenger(WifiAvailableGame.fromAddress("127.0.0.1"), "Host");
        remote.setMessageHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == Messenger.MESSAGE_HANDLE_MESSAGE)
                atRemote.add(((Messenger.MessageEnvelope) msg.obj).message);
            return true;
        }));
        remote.start();
        // The host counts the device once its link is up, and only then is the hooked devices
        // dialog opened.
        waitFor(() -> AppHost.server.getRemoteMessengers().size() == 1);
        assertTrue(shadowOf(menu).clickMenuItem(R.id.hooked_devices));
        idle();
        DevicesDialog devices = (DevicesDialog) ShadowDialog.getLatestDialog();
        // find takes the first ListView in the dialog's view tree.
        ListView deviceList = find(devices.getWindow().getDecorView(), ListView.class);
        // The loopback device is listed under the name localhost.
        assertEquals("localhost", ((TextView) deviceList.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        deviceList.getChildAt(0).findViewById(R.id.remove_device).performClick();
        // Both the dialog's list and the server's set of remote messengers must drop the device.
        waitFor(() -> deviceList.getAdapter().getCount() == 0 && AppHost.server.getRemoteMessengers().isEmpty());
        // told GOODBYE, or cut off when the host stops its end before GOODBYE is written
        waitFor(() -> remote.isStopped() || !atRemote.isEmpty() && atRemote.get(atRemote.size() - 1).getMessageType() == Message.MessageType.GOODBYE);
        // Stopped whether or not GOODBYE arrived, so the link's thread does not outlive the test.
        remote.stop();
        // The neutral button closes the dialog before the lobby is used again.
        devices.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // With Cid and Bob left, P3 to P8 fill the list to eight, and P9 would be the ninth
        // player, so it is refused; the toast checked below is P9's, because addPlayer resets
        // toasts on each call.
        for (int i = 3; i <= 9; i++)
            addPlayer(menu, "P" + i);
        waitFor(() -> ShadowToast.showedToast("No more than 8 players can play."));
        assertEquals(8, AppHost.offlineClient.getPlayerNames().size());

        // Starting builds the game on the client first; the menu then starts GameActivity, once
        // the looper has run.
        lobby.findViewById(R.id.buttonStart).performClick();
        waitFor(() -> AppHost.offlineClient.getGameInstance() != null);
        idle();
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // The extra tells GameActivity that the server runs on this device.
        assertTrue(game.getBooleanExtra(GameActivity.IS_SERVER_AVAILABLE, false));
        List<String> order = new ArrayList<>();
        for (Player player : AppHost.offlineClient.getGameInstance().getPlayers())
            order.add(player.getName());
        // Players take their seats in the lobby's final order, the earlier reorders included.
        assertEquals(Arrays.asList("Cid", "Bob", "P3", "P4", "P5", "P6", "P7", "P8"), order);
        // Nothing was edited in this test, and the game's language comes out as PL_04.
        assertEquals(TileSet.Language.PL_04, AppHost.offlineClient.getGameInstance().getSettings().getLanguage());
    }

    /** UDP 2501 held by another program: the lobby shows the Wi-Fi error, and Start still starts the game. */
    @Test
    public void startAfterFailedWifiListenStartsGame() throws Exception {
        // The socket holds the port for the whole test and is closed when the try block ends,
        // whether the test passes or fails.
        try (DatagramSocket taken = new DatagramSocket(2501)) {
            MainMenu menu = MainMenuTest.start();
            // The failure is reported asynchronously, so the test waits for any toast before
            // reading its text.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Wi-Fi error: Address already in use", ShadowToast.getTextOfLatestToast());
            addPlayer(menu, "Ann");
            // One player, Ann, is enough for Start to build a game.
            menu.getCurrentFragment().getView().findViewById(R.id.buttonStart).performClick();
            waitFor(() -> AppHost.offlineClient.getGameInstance() != null);
        }
    }

    /** Bluetooth on: on its first visit the lobby asks to make the device discoverable, then listens. */
    @Test
    public void bluetoothHostAsksToBeDiscoverableOnFirstVisit() throws Exception {
        // Set before the menu starts, so the lobby finds Bluetooth on when it first shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainMenu menu = MainMenuTest.start();
        waitFor(() -> AppHost.server.isListening());
        // The request to be discoverable is the next activity the menu started.
        Intent request = shadowOf(menu).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // For this action Android takes the result code as the discoverable duration in seconds,
        // so 300 answers the request as granted.
        shadowOf(menu).receiveResult(request, 300, null);
        // Only after that answer does the host's thread named bt-server-listening appear.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("bt-server-listening")));
    }

    /**
     * A joined device's requests out of their place are refused and the host goes on: a pause in the
     * lobby, removing its player mid-game, and, once it dropped, a comeback for players never seen.
     */
    @Test
    public void outOfPlaceRequestsFromADeviceAreRefused() throws Exception {
        MainMenu menu = MainMenuTest.start();
        waitFor(() -> AppHost.offlineClient.isConnected());
        addPlayer(menu, "Ann");
        List<Message> atRemote = new ArrayList<>();
        Messenger remote = joined(atRemote);
        // A pause asked for in the lobby, with no game running, is answered with ERROR.
        remote.sendMessage(new Message(Message.MessageType.PAUSE, null));
        waitFor(() -> received(atRemote, Message.MessageType.ERROR));
        // The device's own player is accepted and follows Ann.
        remote.sendMessage(new Message(Message.MessageType.ADD_PLAYER, "Rex"));
        waitFor(() -> AppHost.offlineClient.getPlayerNames().equals(Arrays.asList("Ann", "Rex")));
        menu.getCurrentFragment().getView().findViewById(R.id.buttonStart).performClick();
        waitFor(() -> AppHost.offlineClient.getGameInstance() != null);
        // Removing a player once the game runs is answered with INVALID_STATE.
        remote.sendMessage(new Message(Message.MessageType.REMOVE_PLAYER, "Rex"));
        waitFor(() -> received(atRemote, Message.MessageType.INVALID_STATE));
        // Rex's device leaves mid-game.
        remote.stop();
        waitFor(() -> AppHost.server.isListening()); // waits for Rex's device
        List<Message> atOther = new ArrayList<>();
        Messenger other = joined(atOther);
        // A reconnect for Zed, a name the game never had, is answered with ERROR.
        other.sendMessage(new Message(Message.MessageType.RECONNECT, new ArrayList<>(Arrays.asList("Zed"))));
        waitFor(() -> received(atOther, Message.MessageType.ERROR));
        other.stop();
        // After the refusals and both departures, the game is still in progress.
        assertTrue(AppHost.offlineClient.getGameInstance().isInProgress());
    }

    /** A device adds a player and leaves at once: the host's answer to it is dropped, and the lobby goes on. */
    @Test
    public void deviceLeavingRightAfterItsRequestIsLetGo() throws Exception {
        MainMenu menu = MainMenuTest.start();
        // The empty list only gives the handler somewhere to put the host's answers, which this
        // test never reads.
        Messenger remote = joined(new ArrayList<>());
        waitFor(() -> AppHost.server.getRemoteMessengers().size() == 1);
        // The request, GOODBYE and the local stop follow one another with no wait, so the host's
        // reply to ADD_PLAYER finds the link already gone.
        remote.sendMessage(new Message(Message.MessageType.ADD_PLAYER, "Rex"));
        remote.sendMessage(new Message(Message.MessageType.GOODBYE, null));
        remote.stop();
        Thread.sleep(1000); // the host's link reads both and stops before its main thread answers
        // The host drops the departed device from its remote messengers.
        waitFor(() -> AppHost.server.getRemoteMessengers().isEmpty());
        addPlayer(menu, "Ann");
        // Rex's request left no player behind; only Ann, added from the lobby after the device
        // left, is listed.
        assertEquals(Arrays.asList("Ann"), AppHost.offlineClient.getPlayerNames());
    }

    /** Another device joining over Wi-Fi; what the host sends it goes to received. */
    private static Messenger joined(List<Message> received) throws Exception {
        // The handler runs on the main looper, which Robolectric runs on the test's thread, so
        // received only grows while waitFor or idle advances that looper.
        Messenger device = new Messenger(WifiAvailableGame.fromAddress("127.0.0.1"), "Host");
        device.setMessageHandler(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == Messenger.MESSAGE_HANDLE_MESSAGE)
                received.add(((Messenger.MessageEnvelope) msg.obj).message);
            return true;
        }));
        device.start();
        return device;
    }

    /**
     * True once any message of the type has arrived, whatever came before or after it.
     */
    private static boolean received(List<Message> messages, Message.MessageType type) {
        return messages.stream().anyMatch(m -> m.getMessageType() == type);
    }

    /**
     * The waiting dialog asked for while it shows stays one dialog; the Add player dialog, kept over
     * a rotation and confirmed while the new lobby's client service bind is not answered, sends nothing.
     */
    @Test
    public void waitingDialogAskedTwiceAndAddPlayerConfirmedBeforeRebind() throws Exception {
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup().visible();
        waitFor(() -> AppHost.offlineClient.isConnected());
        // Each request is followed by idle, so the second one meets the first dialog already
        // showing.
        for (int i = 0; i < 2; i++) {
            controller.get().getCurrentFragment().showDialog(PageFragment.DIALOG_WAITING);
            idle();
        }
        controller.get().getCurrentFragment().dismissWaitingDialog();
        idle();

        // Opened and filled in within the first activity, before the recreation.
        controller.get().findViewById(R.id.buttonAddPlayer).performClick();
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Ann");
        // From here on, Robolectric refuses binds to OfflineClientService, so the lobby built by
        // recreate never gets its client.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), OfflineClientService.class));
        // The Add player dialog comes back after the recreation as the latest dialog.
        controller.recreate();
        ((AddPlayerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming closes the dialog even though nothing could be sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No player reached the host.
        assertTrue(AppHost.offlineClient.getPlayerNames().isEmpty());
        // Closed, so the services' last messages do not wait in the lobbies' shared queue for the next test.
        controller.pause().stop().destroy();
    }

    /** Eight players, more than a small screen's list shows: rows dropped on a divider, and below the rows shown. */
    @Test
    @Config(qualifiers = "w360dp-h480dp-xhdpi")
    public void rowDroppedOnADividerOrBelowTheRowsShownLandsThere() throws Exception {
        MainMenu menu = MainMenuTest.start();
        waitFor(() -> AppHost.offlineClient.isConnected());
        // Eight players on a 480dp-tall screen make more rows than the list shows at once.
        for (int i = 1; i <= 8; i++)
            addPlayer(menu, "P" + i);
        MovableListView list = menu.getCurrentFragment().getView().findViewById(R.id.mlvPlayers);
        // getCount counts all eight of the adapter's items, off-screen rows included, unlike
        // getChildCount.
        waitFor(() -> list.getCount() == 8);
        int[] at = new int[2];
        // The list's origin in window coordinates, the frame for the drop targets below.
        list.getLocationInWindow(at);
        // P1's row centred on the divider under P2's: between P2 and P3
        int[] from = centre(list.getChildAt(0).findViewById(R.id.moveHandle));
        // grip is the handle's vertical offset from its row's centre; adding it to the target puts
        // the row's centre, not the handle, on the chosen point.
        int grip = from[1] - centre(list.getChildAt(0))[1];
        // One pixel below the bottom of P2's row is the divider under that row.
        drag(menu, from, new int[] {from[0], at[1] + list.getChildAt(1).getBottom() + 1 + grip});
        // P1 at index 1 means it now follows P2.
        waitFor(() -> AppHost.offlineClient.getPlayerNames().indexOf("P1") == 1);

        // P2's row below the list, a frame drawn on the way: after the last row shown
        View root = menu.getWindow().getDecorView();
        // One down time is shared by every event of this gesture, as in drag.
        long down = SystemClock.uptimeMillis();
        from = centre(list.getChildAt(0).findViewById(R.id.moveHandle));
        touch(root, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The finger moves to 50 and then 60 pixels below the list's bottom edge and stays there.
        for (int y = 50; y <= 60; y += 10)
            touch(root, down, MotionEvent.ACTION_MOVE, from[0], at[1] + list.getHeight() + y);
        // A frame is drawn into a bitmap of the list's size while the finger is held below the
        // list, and only then is the last visible row read.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        int shown = list.getLastVisiblePosition();
        // The last row shown is not P8's at index 7, so a drop below the list aims at a row in the
        // middle.
        assertTrue(shown < 7);
        touch(root, down, MotionEvent.ACTION_UP, from[0], at[1] + list.getHeight() + 60);
        // P2 lands at the index of the last row shown, not at the end of the list.
        waitFor(() -> AppHost.offlineClient.getPlayerNames().indexOf("P2") == shown);
    }

    /** The Add player button, the nickname typed, OK; returns when the server has answered. */
    static void addPlayer(MainMenu menu, String nickname) throws InterruptedException {
        // Cleared so that later toast checks see only what this attempt shows.
        ShadowToast.reset();
        menu.getCurrentFragment().getView().findViewById(R.id.buttonAddPlayer).performClick();
        idle();
        // The dialog that the button opened is taken as the latest dialog shown.
        AddPlayerDialog dialog = (AddPlayerDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Waits for the fragment tagged dialog-1 to go, which is taken here as the sign that the
        // server has answered; the tag is used as it stands.
        waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag("dialog-1") == null);
    }

    /**
     * Clicks a preference's row as a user would: the adapter position is found by identity with
     * the Preference object, then turned into a child index by subtracting the first visible
     * position, so the row must be on screen; a key with no row fails the test.
     */
    static void clickPreference(PreferencesActivity prefs, String key) {
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == prefs.findPreference(key)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /**
     * Opens a list preference's choice dialog and clicks the entry at that index, counted from 0.
     */
    static void chooseEntry(PreferencesActivity prefs, String key, int entry) {
        clickPreference(prefs, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    /** A finger pressed at from (window coordinates), moved to to in a few steps, and lifted. */
    static void drag(Activity activity, int[] from, int[] to) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Four equal steps in integer maths; for example, y from 100 to 300 moves through 150,
        // 200, 250 and 300, so the lift happens where the last move ended.
        for (int i = 1; i <= 4; i++)
            touch(root, down, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4);
        touch(root, down, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    /**
     * Sends one event carrying the gesture's down time to the window's root view, then recycles it
     * and advances the main looper so the UI reacts before the next event.
     */
    private static void touch(View root, long down, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /**
     * Centre of a view in window coordinates, with halves rounded down: a view 101 pixels wide at
     * x 20 gives 70.
     */
    static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /**
     * A point a quarter of the height above the centre, in the view's upper half: centre y 140 and
     * height 80 give 120, so a row dropped there goes above this row.
     */
    private static int[] top(View view) {
        int[] at = centre(view);
        at[1] -= view.getHeight() / 4;
        return at;
    }

    /**
     * Depth-first search from root, taking the root itself first and then each child's subtree in
     * child order.
     */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * The first match in that order; with no match, get(0) throws IndexOutOfBoundsException.
     */
    static <T extends View> T find(View root, Class<T> type) {
        return findAll(root, type).get(0);
    }

    /** Runs what is due on the main looper, frames included. */
    static void idle() {
        // Advances the main looper by 20 ms, so posted work and frames due within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Messages travel on background threads: sleeps a little and runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus 10 ms of looper time, about five seconds of
        // real time, then the condition is checked once more so that a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }
}
