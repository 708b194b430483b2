package pl.garnevio.literaxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.garnevio.literaxx.AppHost;
import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.Messenger;
import pl.garnevio.literaxx.communication.bluetooth.BluetoothAvailableGame;
import pl.garnevio.literaxx.communication.wifi.WifiAvailableGame;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.TileSet;
import pl.garnevio.literaxx.services.GameSearchingService;
import pl.garnevio.literaxx.services.OfflineClientService;
import pl.garnevio.literaxx.services.ServerService;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.BoardView;
import pl.garnevio.literaxx.views.HandView;
import pl.garnevio.literaxx.views.dialogs.DialogBuilderAdapter;

/**
 * Two devices in this process: the host is AppHost's services with MainMenu's Start game tab; the
 * joining device has its own services (AppHost.use points binds at the device whose activity binds
 * next) and MainMenu's Join game tab. The host sees itself at 127.0.0.2, so it answers the
 * joining device's search, which comes from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class JoinGameTest {

    private Service[] host;
    private Service[] joiner;
    private MainMenu hostMenu;
    private MainMenu joinMenu;
    private GameActivity hostGame;
    private GameActivity joinGame;

    @Before
    public void twoDevices() throws Exception {
        AppHost.start("127.0.0.2");
        // Bluetooth off unless a test turns it on (on, the host's lobby asks to be discoverable).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host = new Service[] {AppHost.server, AppHost.offlineClient, AppHost.searching};
        joiner = new Service[] {AppHost.create(ServerService.class), AppHost.create(OfflineClientService.class),
                AppHost.create(GameSearchingService.class)};
    }

    /** Both devices' clients leave first, so no message reaches the host after it stops. */
    @After
    public void tearDown() {
        try {
            AppHost.destroy(joiner[1]);
            AppHost.destroy(AppHost.offlineClient);
            // The devices are gone once the host has read each one's goodbye or lost its link.
            await(() -> AppHost.server.getRemoteMessengers().stream().allMatch(Messenger::isStopped));
        } finally {
            AppHost.stop();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void joinOverWifiAddPlayerAndPlay() throws Exception {
        joinOverWifi();
        startGame(true);
        // Both devices play: whoever is on turn passes, and the other device takes the next turn.
        for (int turn = 1; turn <= 2; turn++) {
            boolean hostsTurn = game(host).getCurrentPlayer().getName().equals("Ann");
            pass(hostsTurn ? hostGame : joinGame);
            final int moves = turn;
            await(() -> game(host).getHistory().size() == moves && game(joiner).getHistory().size() == moves);
            assertEquals(!hostsTurn, game(joiner).getCurrentPlayer().getName().equals("Ann"));
        }
    }

    @Test
    public void manualHostAddress() {
        hostMenu = MainMenuTest.start();
        openJoinTab();
        assertTrue(shadowOf(joinMenu).clickMenuItem(R.id.enter_host_address));
        answer("127.0.0.1:2501");
        await(() -> "Cannot connect to 127.0.0.1:2501".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(joinMenu).clickMenuItem(R.id.enter_host_address));
        answer("127.0.0.1");
        await(() -> AppHost.server.getRemoteMessengers().size() == 1 && client(joiner).isConnectedToRemote());
        addPlayer(joinMenu, "Bob");
        await(() -> client(host).getPlayerNames().equals(Arrays.asList("Bob")));
    }

    @Test
    @Config(shadows = Radio.class)
    public void joinOverBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Discoverable already, so the host's lobby needs no prompt to listen.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        hostMenu = MainMenuTest.start();
        assertEquals(UUID.fromString("c96f3ae0-9475-11e1-b0c4-0800200c9a66"), Radio.uuid);
        // The joining device searches over Bluetooth only.
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        openJoinTab();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice hostPhone = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(hostPhone).setName("Host phone");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, hostPhone));
        ListView games = view(joinMenu, R.id.listViewGames);
        await(() -> games.getCount() == 1);
        assertEquals("Host phone (00:11:22:33:44:55)", games.getItemAtPosition(0).toString());
        View row = games.getAdapter().getView(0, null, games);
        assertEquals("Bluetooth", row.findViewById(R.id.connection_type).getContentDescription());

        // The radio: the joining phone's RFCOMM socket reaches the host's server socket.
        BluetoothDevice joinPhone = adapter.getRemoteDevice("66:55:44:33:22:11");
        shadowOf(joinPhone).setName("Join phone");
        BluetoothSocket out = hostPhone.createRfcommSocketToServiceRecord(Radio.uuid);
        BluetoothSocket in = shadowOf(Radio.serverSocket).deviceConnected(joinPhone);
        shadowOf(out).setOutputStream(shadowOf(in).getInputStreamFeeder());
        shadowOf(in).setOutputStream(shadowOf(out).getInputStreamFeeder());

        // A phone that drops before its handshake is turned away, and the host goes on listening.
        BluetoothSocket dropped = shadowOf(Radio.serverSocket).deviceConnected(adapter.getRemoteDevice("77:66:55:44:33:22"));
        shadowOf(dropped).getInputStreamFeeder().close();
        games.performItemClick(row, 0, 0);
        await(() -> AppHost.server.getRemoteMessengers().size() == 1 && client(joiner).isConnectedToRemote());
        assertEquals("Join phone", AppHost.server.getRemoteMessengers().get(0).getDeviceName());
        assertThrows(IOException.class, dropped::connect); // the host closed it
        addPlayer(joinMenu, "Bob");
        await(() -> client(host).getPlayerNames().equals(Arrays.asList("Bob")));
    }

    /** A connect that fails, the host out of reach, leaves no dead socket: the next connect tries afresh. */
    @Test
    public void failedConnectIsTriedAfresh() throws Exception {
        WifiAvailableGame wifiHost = WifiAvailableGame.fromAddress("127.0.0.1");
        assertThrows(IOException.class, wifiHost::getOutputStream); // no lobby listens yet
        hostMenu = MainMenuTest.start();
        wifiHost.getOutputStream();
        wifiHost.close();

        BluetoothDevice btHost = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        btHost.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // out of reach: connects fail
        BluetoothAvailableGame btGame = new BluetoothAvailableGame(btHost, null);
        assertThrows(IOException.class, btGame::getOutputStream);
        assertThrows(IOException.class, btGame::getOutputStream);
    }

    /** The Join tab's search stops when the app is paused, and its broadcast thread ends with it. */
    @Test
    public void pausedSearchEndsItsBroadcastThread() {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        BooleanSupplier broadcasting = () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> !before.contains(t) && t.getName().startsWith("pool-"));
        openJoinTab();
        await(broadcasting);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(joinMenu);
        await(() -> !broadcasting.getAsBoolean());
    }

    /** A Join list with a Bluetooth game, saved as Android saves it when it kills the app, and restored. */
    @Test
    public void savedJoinListKeepsItsBluetoothGame() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        openJoinTab();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        ListView games = view(joinMenu, R.id.listViewGames);
        await(() -> games.getCount() == 1);
        Fragment lobby = joinMenu.getCurrentFragment();
        Bundle state = new Bundle();
        lobby.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        lobby.onViewStateRestored(parcel.readBundle(getClass().getClassLoader()));
        assertEquals(1, games.getCount());
        assertTrue(games.getItemAtPosition(0).toString().endsWith("(00:11:22:33:44:55)"));
    }

    /** The host chooses a game on its own Join tab: Cancel keeps its lobby, and choosing again asks again. */
    @Test
    public void cancelledLobbyCloseGivesTheChoiceBack() {
        joinOverWifi();
        AppHost.use(host);
        hostMenu.getSupportActionBar().selectTab(hostMenu.getSupportActionBar().getTabAt(1));
        idle();
        for (int choice = 1; choice <= 2; choice++) {
            assertTrue(shadowOf(hostMenu).clickMenuItem(R.id.enter_host_address));
            answer("127.0.0.1");
            await(() -> ShadowDialog.getLatestDialog().isShowing()
                    && "Close your lobby?".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        assertEquals(1, AppHost.server.getRemoteMessengers().size()); // the lobby stays
    }

    @Test
    public void droppedDeviceReconnectsAndGameSynchronises() throws Exception {
        WifiAvailableGame link = joinOverWifi();
        startGame(true);
        link.close(); // the joining device's connection drops
        await(() -> missingDialog() != null);
        // The host's variant offers Stop.
        assertEquals("Stop", missingDialog().getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // The joining device finds the host again with the session id and both go on.
        await(() -> !missingDialog().isShowing() && client(joiner).isConnected());
        boolean hostsTurn = game(host).getCurrentPlayer().getName().equals("Ann");
        pass(hostsTurn ? hostGame : joinGame);
        await(() -> game(host).getHistory().size() == 1 && game(joiner).getHistory().size() == 1);
    }

    @Test
    public void hostStopsWaitingForDroppedDevice() throws Exception {
        WifiAvailableGame link = joinOverWifi();
        startGame(false); // the joining phone is switched off as the game starts
        link.close();
        await(() -> missingDialog() != null && missingDialog().isShowing());
        AppHost.use(host);
        missingDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> client(host).getPlayerNames().equals(Arrays.asList("Ann")) && !missingDialog().isShowing());
        assertTrue(game(host).isInProgress());
        assertEquals("Ann", game(host).getCurrentPlayer().getName());
    }

    /** The joining device leaves as the host accepts its new player; the game it joins next shows its list. */
    @Test
    public void playerAcceptedJustBeforeLeavingIsNotAwaitedInTheNextGame() throws Exception {
        joinOverWifi();
        client(joiner).addPlayer("Cid");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !client(joiner).getLocalPlayerNames().contains("Cid"); i++) {
            if (looper.isIdle())
                Thread.sleep(5);
            else
                looper.runOneTask();
        }
        assertEquals(Arrays.asList("Ann", "Bob"), client(joiner).getPlayerNames()); // the new list is on its way
        AppHost.use(joiner); // the Join tab binds its search service again
        assertTrue(shadowOf(joinMenu).clickMenuItem(R.id.disconnect));
        await(() -> client(host).getPlayerNames().equals(Arrays.asList("Ann")));
        assertTrue(shadowOf(joinMenu).clickMenuItem(R.id.enter_host_address));
        answer("127.0.0.1");
        await(() -> client(joiner).getPlayerNames().equals(Arrays.asList("Ann")));
    }

    /** The joined lobby's link drops; its exit dialog, saved as Android saves it when it ends the app, is restored closed. */
    @Test
    public void exitDialogRestoredAfterTheProcessEndedCloses() throws Exception {
        joinOverWifi().close();
        await(() -> exitDialog(joinMenu) != null && ShadowDialog.getLatestDialog().isShowing());
        Bundle state = new Bundle();
        joinMenu.onSaveInstanceState(state);
        AppHost.use(joiner);
        joinMenu = Robolectric.buildActivity(MainMenu.class, joinMenu.getIntent()).setup(state).get();
        idle();
        assertNull(exitDialog(joinMenu));
        assertTrue(view(joinMenu, R.id.listViewGames).isShown());
    }

    private static Fragment exitDialog(MainMenu menu) {
        for (Fragment fragment : menu.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogBuilderAdapter)
                return fragment;
        return null;
    }

    /** The joining device opens its game screen after the host's word: the history drawer peeps at it. */
    @Test
    public void screenOpenedAfterTheOtherDevicesWordPeepsAtIt() throws Exception {
        joinOverWifi();
        Settings settings = new Settings(2); // an even seed: Ann, the host's player, starts
        settings.setLanguage(TileSet.Language.EN);
        AppHost.server.startGame(settings); // as Start does with the saved settings
        Intent[] started = startedScreens();
        await(() -> game(joiner) != null);
        AppHost.use(host);
        hostGame = Robolectric.buildActivity(GameActivity.class, started[0]).setup().get();
        HandView hand = hostGame.findViewById(R.id.handView);
        BoardView board = hostGame.findViewById(R.id.boardView);
        int[] slots = GameActivityTest.findWord(hand.getTiles(), Util.loadDictionary(TileSet.Language.EN, hostGame));
        for (int i = 0; i < slots.length; i++)
            ServerLobbyTest.drag(hostGame, GameActivityTest.centre(hand, slots[i]), GameActivityTest.cell(board, 7 + i, 7));
        hostGame.findViewById(R.id.actionButton).performClick();
        await(() -> game(joiner).getHistory().size() == 1);

        AppHost.use(joiner);
        joinGame = Robolectric.buildActivity(GameActivity.class, started[1]).setup().get();
        View root = joinGame.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < 300; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(frame);
        }
        assertTrue(joinGame.findViewById(R.id.historyHandle).getTranslationY() < 0);
    }

    /** The host's lobby has Ann; the joining device finds it by the Wi-Fi search, joins, adds Bob. */
    private WifiAvailableGame joinOverWifi() {
        hostMenu = MainMenuTest.start();
        addPlayer(hostMenu, "Ann");
        openJoinTab();
        ListView games = view(joinMenu, R.id.listViewGames);
        await(() -> games.getCount() == 1);
        View row = games.getAdapter().getView(0, null, games);
        assertEquals("Wi-Fi", row.findViewById(R.id.connection_type).getContentDescription());
        WifiAvailableGame found = (WifiAvailableGame) games.getItemAtPosition(0);
        assertEquals("127.0.0.1", found.getAddress());
        games.performItemClick(row, 0, 0);
        await(() -> client(joiner).getPlayerNames().equals(Arrays.asList("Ann")));
        addPlayer(joinMenu, "Bob");
        await(() -> client(host).getPlayerNames().equals(Arrays.asList("Ann", "Bob"))
                && client(joiner).getPlayerNames().equals(Arrays.asList("Ann", "Bob")));
        assertEquals(2, ((ListView) view(hostMenu, R.id.mlvPlayers)).getCount());
        assertEquals(2, ((ListView) view(joinMenu, R.id.lvPlayers)).getCount());
        // The Join tab let go of its search service when the game was chosen; Android destroys a
        // service that is only bound, and the next bind creates a new one.
        AppHost.destroy(joiner[2]);
        joiner[2] = AppHost.create(GameSearchingService.class);
        return found;
    }

    /** The host starts the game; each device opens the game screen its lobby asked for. */
    private void startGame(boolean joinerToo) {
        view(hostMenu, R.id.buttonStart).performClick();
        Intent[] started = startedScreens();
        AppHost.use(host);
        hostGame = Robolectric.buildActivity(GameActivity.class, started[0]).setup().get();
        AppHost.use(joiner);
        if (joinerToo)
            joinGame = Robolectric.buildActivity(GameActivity.class, started[1]).setup().get();
        await(() -> game(host) != null && game(joiner) != null);
    }

    /** The game screens the lobbies asked for: the host's first, the joining device's second. */
    private Intent[] startedScreens() {
        // One list of started activities for the process: the host's lobby sets IsServerAvailable.
        Intent[] started = new Intent[2];
        await(() -> {
            for (Intent next; (next = shadowOf(hostMenu).getNextStartedActivity()) != null; )
                started[next.getBooleanExtra(GameActivity.IS_SERVER_AVAILABLE, false) ? 0 : 1] = next;
            return started[0] != null && started[1] != null;
        });
        return started;
    }

    private void openJoinTab() {
        AppHost.use(joiner);
        RuntimeEnvironment.getApplication().getSharedPreferences("MainMenu.preferences", 0).edit()
                .putInt("active.tab", 1).commit();
        joinMenu = MainMenuTest.start();
    }

    private void addPlayer(MainMenu menu, String name) {
        view(menu, R.id.buttonAddPlayer).performClick();
        answer(name);
    }

    /** Types the text into the dialog just opened and presses OK. */
    private static void answer(String text) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The player on turn passes: the action button, then Pass in the swap dialog with no tile. */
    private void pass(GameActivity activity) {
        activity.findViewById(R.id.actionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog missingDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.getOwnerActivity() == hostGame && "Connection lost".equals(shadowOf(dialog).getTitle()))
                return (AlertDialog) dialog;
        return null;
    }

    private static OfflineClientService client(Service[] device) {
        return (OfflineClientService) device[1];
    }

    private static Game game(Service[] device) {
        return client(device).getGameInstance();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(MainMenu menu, int id) {
        return (T) menu.getCurrentFragment().getView().findViewById(id);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Sockets and the messengers' threads run on their own: idle the main looper until done. */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The Bluetooth radio: records the RFCOMM server socket the host listens on. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        static BluetoothServerSocket serverSocket;
        static UUID uuid;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            Radio.uuid = uuid;
            return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }
}
