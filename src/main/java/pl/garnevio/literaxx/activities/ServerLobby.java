/*
 * Runs the host side of a local game lobby. It starts and binds a ServerService and an
 * OfflineClientService, then shows either a start view or the lobby with the player list,
 * depending on what the two services report. Service events reach handleMessage on the GUI thread.
 * Messages that arrive before both bindings finish are copied into a static queue, which is handed
 * to handleMessages when a binding completes. The start button asks the server to start the game,
 * and the resulting START_GAME message unbinds both services and launches the game activity.
 */
package pl.garnevio.literaxx.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.Messenger;
import pl.garnevio.literaxx.communication.exceptions.IncompatibleVersionException;
import pl.garnevio.literaxx.communication.wifi.WifiConnector;
import pl.garnevio.literaxx.services.ClientService;
import pl.garnevio.literaxx.services.OfflineClientService;
import pl.garnevio.literaxx.services.ServerService;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.MovableListView;
import pl.garnevio.literaxx.views.dialogs.DevicesDialog;

/**
 * Fields used here but not declared, such as clientService, parentActivity, messageHandler,
 * playersAdapter, adView and actionsDisabled, are inherited from Lobby.
 */
public class ServerLobby extends Lobby {
    private static final String TAG = ServerLobby.class.getSimpleName();

    // dialogs
    private static final int DIALOG_DEVICES = 301, DIALOG_SERVER_TOO_OLD = 302;

    // helper views
    private static final int MAIN_VIEW_START = 0, MAIN_VIEW_LOBBY = 1;
    /**
     * Null until onCreateView runs, so setUserVisibleHint uses it to tell whether the layout
     * exists yet.
     */
    private ViewAnimator mainAnimator;
    /**
     * Child indices of playerListAnimator: the waiting view when no players are known, the list
     * otherwise.
     */
    private static final int PLAYERS_VIEW_WAITING = 0, PLAYERS_VIEW_LIST = 1;
    private ViewAnimator playerListAnimator;
    private Button startButton;
    private MovableListView playersListView;

    private TextView serverAddressTextView;

    // services
    private ServerService serverService;

    /**
     * Set in onActivityResult after a match. The next server binding consumes it and sets it back
     * to false.
     */
    private boolean hasReturnedFromGame = false;

    /**
     * Static, so the queue is shared by all instances of this fragment and outlives a recreated
     * one. It is emptied only when MESSAGE_SERVER_STOPPED arrives.
     */
    private static final List<Message> unhandledMessages = new ArrayList<Message>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.server_lobby, null);
        setHasOptionsMenu(true);

        // main animator
        mainAnimator = (ViewAnimator) view.findViewById(R.id.serverLobbyAnimator);
        // "start" button
        View startServerButton = view.findViewById(R.id.startServerButton);
        // The order matters: the server starts listening, the client drops any current connection,
        // then joins the local game, and refresh redraws. serverService must already be bound.
        // refresh selects this view only when both services are bound.
        startServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverService.startListening(parentActivity);
                clientService.disconnect();
                clientService.joinLocalGame();
                refresh();
            }
        });

        // player list animator
        playerListAnimator = (ViewAnimator) view.findViewById(R.id.playerListAnimator);
        // player list view
        playersListView = (MovableListView) view.findViewById(R.id.mlvPlayers);
        // Reordering by drag is forwarded to the server through PlayerMoveListener.
        playersListView.setMoveListener(new PlayerMoveListener());
        playersListView.setItemsCanFocus(true);
        playersListView.setAdapter(preparePlayersAdapter(R.layout.player_list_server_item));

        // start button
        startButton = (Button) view.findViewById(R.id.buttonStart);

        // server address label
        serverAddressTextView = (TextView) view.findViewById(R.id.textViewServerAddress);

        // finds if there is an address of WiFi network available
        String wifiAddress = WifiConnector.getCurrentAddress(parentActivity);
        // The address is read once, when the view is created. If no WiFi address is available, the
        // label is hidden entirely.
        if (wifiAddress != null) {
            serverAddressTextView.setVisibility(View.VISIBLE);
            serverAddressTextView.setText(getString(R.string.wifi_address, wifiAddress));
        } else {
            serverAddressTextView.setVisibility(View.GONE);
        }
        
        adView = AdMobActivity.getAdView((ViewGroup) view.findViewById(R.id.adLayout), AdSize.SMART_BANNER);

        Button addButton = (Button) view.findViewById(R.id.buttonAddPlayer);
        setupAddPlayerButton(addButton);

        // The button is enabled by refresh only when the player list is non-empty. actionsDisabled
        // is not reset in this class, so later clicks do nothing.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only first click should be active
                if (!actionsDisabled) {
                    actionsDisabled = true;
                    // retrieves game parameters from shared preferences
                    serverService.startGame(PreferencesActivity.getSettings(parentActivity, "LiteraxxPrefs"));
                }
            }
        });

        // refresh view
        refresh();

        return view;
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Only DIALOG_DEVICES and DIALOG_SERVER_TOO_OLD are built here; any other id goes to
        // Lobby.
        switch (id) {
            case DIALOG_DEVICES:
                dialog = new DevicesDialog(parentActivity);
                break;
            case DIALOG_SERVER_TOO_OLD: {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setTitle(R.string.incompatible_versions_title);
                builder.setMessage(R.string.incompatible_versions_server_older);
                // The positive button opens the app's store page so the user can update.
                builder.setPositiveButton(R.string.app_update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.goToGooglePlay(parentActivity);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Each time the devices dialog is prepared, it is refilled from the server's current
        // messenger list.
        switch (id) {
            case DIALOG_DEVICES:
                refreshDevicesDialog();
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Server lobby fragment destroyed");

        // Services are stopped only when the activity is finishing. Otherwise they stay started
        // and can be bound again. The GUI handler is cleared before unbinding so the server stops
        // posting to this fragment.
        if (serverService != null) {
            if (parentActivity.isFinishing()) { // only if activity is completely destroyed
                serverService.forceStop();
            }
            // unbind from server
            serverService.setGUIHandler(null);
            parentActivity.unbindService(serverServiceConnection);
            serverService = null;
        }
        if (clientService != null) {
            // The client disconnects before stopSelf, so its connection is closed before the
            // service ends.
            if (parentActivity.isFinishing()) { // only if activity is completely stopped
                clientService.disconnect();
                clientService.stopSelf();
            }
            // unbind from client
            parentActivity.unbindService(clientServiceConnection);
            clientService = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the activity started with RC_START_MATCH marks the return. The next
            // server connection applies it.
            case RC_START_MATCH: {
                // show interstitial ad
                AdMobActivity.showInterstitialAd();
                // Marks that a match has ended. The silent-mode handling runs in the next server
                // onServiceConnected, since startGameActivity unbound the service.
                hasReturnedFromGame = true;
                refresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.server_lobby_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = true;
        // Any item not handled here is passed to Lobby, and its result becomes the return value.
        switch (item.getItemId()) {
            case R.id.hooked_devices:
                showDialog(DIALOG_DEVICES);
                break;
            case R.id.settings: {
                Intent intent = new Intent(parentActivity, PreferencesActivity.class);
                intent.putExtra("extra_PreferencesName", "LiteraxxPrefs");
                startActivity(intent);
                break;
            }
            default:
                actionHandled = super.onOptionsItemSelected(item);
        }
        return actionHandled;
    }

    /**
     * The clicked view's tag must hold the Messenger of the device to remove. The dialog is then
     * requested again so its list reflects the removal.
     */
    public void onRemoveDeviceClick(View view) {
        Messenger deviceToClose = (Messenger) view.getTag();
        serverService.removeDevice(deviceToClose);
        showDialog(DIALOG_DEVICES);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before onCreateView. In that case refresh is skipped, because it
        // would touch null views.
        final boolean layoutExists = mainAnimator != null;

        if (isVisibleToUser && layoutExists) {
            refresh();
        }
        if (serverService != null) {
            // The server runs silently while this page is hidden and normally while it is visible.
            serverService.setSilentMode(!isVisibleToUser, parentActivity);
        }
    }

    /**
     * Called repeatedly, and safe to call before the services are bound. It starts and binds any
     * missing service, and once both are bound it redraws the views. Each connection callback
     * calls it again, so the view catches up when a binding completes.
     */
    private void refresh() {
        // Starts server service
        if (serverService == null) {
            Intent intent = new Intent(parentActivity, ServerService.class);
            // startService comes before bindService so the service keeps running after it is
            // unbound. Binding is asynchronous, and its result arrives in serverServiceConnection.
            parentActivity.startService(intent);
            parentActivity.bindService(intent, serverServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Attaches messageHandler on every refresh, since it is cleared in onDestroy, on
            // START_GAME and on MESSAGE_SERVER_STOPPED.
            serverService.setGUIHandler(messageHandler);
        }

        // Connects to client service
        if (clientService == null) {
            // This starts OfflineClientService, which clientServiceConnection relies on when it
            // casts the binder's service.
            final Intent intent = new Intent(parentActivity, OfflineClientService.class);
            parentActivity.startService(intent);
            parentActivity.bindService(intent, clientServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (clientService != null && serverService != null) {

            // When the page is hidden, the services are still started and bound, but the views are
            // left alone.
            if (!getUserVisibleHint()) {
                return;
            }

            // The start view appears only when the client reports a connection and the server does
            // not. Every other combination shows the lobby.
            if (clientService.isConnected() && !serverService.isConnected()) {
                // shows the start view
                mainAnimator.setDisplayedChild(MAIN_VIEW_START);
            } else {
                // shows lobby
                mainAnimator.setDisplayedChild(MAIN_VIEW_LOBBY);

                // refreshes lobby
                final boolean hasPlayers;
                // For example, an empty name list shows the waiting view and disables start. A
                // single name shows the list and enables start.
                hasPlayers = !clientService.getPlayerNames().isEmpty();
                playerListAnimator.setDisplayedChild(hasPlayers ? PLAYERS_VIEW_LIST : PLAYERS_VIEW_WAITING);
                startButton.setEnabled(hasPlayers);
                if (!clientService.isConnected()) {
                    // Keeps the local client joined to the game it hosts whenever the lobby is
                    // shown.
                    clientService.joinLocalGame();
                }

                clientService.setGUIHandler(messageHandler);

                // tries to start listening on the server
                if (!serverService.isListening()) {
                    // Retried on every refresh while the server is not listening. false means
                    // listening could not start, which is reported with a toast each time.
                    final boolean activated = serverService.startListening(parentActivity);
                    if (!activated) {
                        Toast.makeText(parentActivity, R.string.bt_and_wifi_not_enabled, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void removePlayer(String name) {
        // Removal goes through the server, which owns the player list. The view updates when
        // PLAYERS_CHANGED arrives.
        serverService.removePlayer(name);
    }

    @Override
    protected void startGameActivity(boolean isServerAvailable) {
        // The services were started with startService, so they keep running after these unbinds.
        // Their fields become null, so later messages are queued until the services are bound
        // again.
        super.startGameActivity(isServerAvailable);

        // unbind from server
        parentActivity.unbindService(serverServiceConnection);
        serverService = null;

        // unbind from client
        parentActivity.unbindService(clientServiceConnection);
        clientService = null;
    }

    /**
     * This interface describes what to do with a message if it's unique to server services else message is give to superclass {@link pl.garnevio.literaxx.activities.Lobby}.
     * Note that the handling is performed only if the services are attached.
     *
     * @param msg message to be handled
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        // A copy is queued because the framework may recycle msg after dispatch. The queue is
        // static, so it survives this fragment being recreated.
        if (clientService == null || serverService == null) { // services are not yet set
            unhandledMessages.add(Message.obtain(msg));
            return;
        }

        // Codes below allMessages.length are the shared message types. Higher codes are
        // ServerService's MESSAGE_ codes, specific to the server lobby.
        if (msg.what < pl.garnevio.literaxx.communication.Message.allMessages.length) {
            pl.garnevio.literaxx.communication.Message.MessageType msgType = pl.garnevio.literaxx.communication.Message.allMessages[msg.what];
            switch (msgType) {
                case PLAYERS_CHANGED:
                    // Notifies the adapter before refresh, so the list and the enabled state of
                    // the start button reflect the new players.
                    playersAdapter.notifyDataSetChanged();
                    refresh();
                    break;
                case START_GAME:
                    // Detaches the GUI first, because startGameActivity then unbinds both
                    // services.
                    serverService.setGUIHandler(null); // detach GUI
                    startGameActivity(true);
                    break;
            }
        } else {
            switch (msg.what) {
                case ServerService.MESSAGE_DEVICE_CONNECTED:
                    // The devices dialog is updated only if it is currently showing.
                    refreshDevicesDialog();
                    refresh();
                    break;
                case ServerService.MESSAGE_DEVICE_DISCONNECTED:
                    // msg.obj holds the exception that occurred
                    refreshDevicesDialog();
                    // For this code, obj is expected to be an Exception. Only version mismatches
                    // produce UI; other exceptions just refresh the dialog.
                    Exception e = (Exception) msg.obj;
                    // Only version mismatches produce UI. An older local version offers the update
                    // dialog; a newer one shows a toast.
                    if (e instanceof IncompatibleVersionException) {
                        if (((IncompatibleVersionException) e).isCurrentTooOld()) {
                            showDialog(DIALOG_SERVER_TOO_OLD);
                        } else {
                            Toast.makeText(parentActivity, R.string.incompatible_versions_server_newer, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case ServerService.MESSAGE_SERVER_STOPPED:
                    // Clears the queue so messages from before the stop are not replayed. The next
                    // refresh starts and binds the server again.
                    unhandledMessages.clear();
                    // service got disconnected, so there's no point in sending messages to it
                    serverService.setGUIHandler(null);
                    parentActivity.unbindService(serverServiceConnection);
                    serverService = null;
                    break;
            }
        }
    }

    @Override
    protected void handleMessages(List<Message> messages) {
        // Both connection callbacks call this, so the queue is passed on only by whichever binding
        // finishes second.
        if (clientService != null && serverService != null) { // services are not yet set otherwise
            super.handleMessages(messages);
        }
    }

    private void refreshDevicesDialog() {
        DialogFragment dfDevices = findDialogFragment(DIALOG_DEVICES);
        // Does nothing if the dialog fragment does not exist or the server is not bound.
        if (dfDevices == null || serverService == null) {
            return;
        }
        DevicesDialog devicesDialog = (DevicesDialog) dfDevices.getDialog();
        // Refills only a dialog that is showing. It passes the device list and a remover that
        // works through the server.
        if (devicesDialog != null && devicesDialog.isShowing()) {
            // refresh
            devicesDialog.setDevices(serverService.getRemoteMessengers());
            devicesDialog.setDeviceRemover(deviceRemover);
        }
    }

    /**
     * Checks for null because the dialog can outlive the server binding, which ends in onDestroy,
     * startGameActivity or MESSAGE_SERVER_STOPPED.
     */
    private DevicesDialog.DeviceRemover deviceRemover = new DevicesDialog.DeviceRemover() {

        @Override
        public void removeDevice(Messenger device) {
            if (serverService != null) {
                serverService.removeDevice(device);
            }
        }
    };

    private ServiceConnection serverServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A connection that arrives after the activity is destroyed is unbound at once.
            if (parentActivity.isDestroyed) {
                parentActivity.unbindService(this);
            } else {
                serverService = ((ServerService.ServerServiceBinder) service).getService();
                // Passes on messages queued while the server was unbound. This takes effect only
                // if the client is already bound.
                handleMessages(unhandledMessages);
                // silent mode update
                if (hasReturnedFromGame) {
                    // After a return from a match, silent mode is set on, then immediately
                    // replaced below by the value matching the current visibility.
                    serverService.setSilentMode(true, parentActivity);
                    hasReturnedFromGame = false;
                }
                serverService.setSilentMode(!getUserVisibleHint(), parentActivity);
                // view refreshing
                refresh();
                refreshDevicesDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // unused
        }
    };

    private ServiceConnection clientServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (parentActivity.isDestroyed) {
                parentActivity.unbindService(this);
            } else {
                // The cast holds because refresh binds only OfflineClientService through this
                // connection.
                clientService = (OfflineClientService) ((ClientService.ServiceBinder) service).getService();
                // The adapter is notified because player names are read from clientService, which
                // has just become available.
                playersAdapter.notifyDataSetChanged();
                handleMessages(unhandledMessages);
                refresh();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // unused
        }
    };

    /**
     * Translates drag gestures from MovableListView into player reorders on the server.
     */
    private class PlayerMoveListener implements MovableListView.MoveListener {

        /**
         * Reused on every touch check instead of being allocated per call.
         */
        private final int[] moveViewLocation = new int[2];
        private final Rect moveViewRect = new Rect();

        @Override
        public void move(int from, int to) {
            // A downward move has its target reduced by one: from 1 to 4 becomes
            // changePlayerOrder(1, 3). Upward moves such as 4 to 1 pass through unchanged.
            if (to > from) {
                --to;
            }
            try {
                // Any exception from the server is logged with both indices and not rethrown.
                serverService.changePlayerOrder(from, to);
            } catch (Exception ex) {
                Log.e(TAG, "Can't move from: " + from + " to: " + to, ex);
            }
        }

        @Override
        public boolean acceptDrag(View dragView, int touchX, int touchY) {
            // A drag starts only when the touch lies inside the row's move handle, in screen
            // coordinates. For a 40x40 handle at (100, 200), touches with x from 100 to 139 and y
            // from 200 to 239 are accepted, because Rect.contains excludes the right and bottom
            // edges.
            View moveView = dragView.findViewById(R.id.moveHandle);
            moveView.getLocationOnScreen(moveViewLocation);
            moveViewRect.set(
                    moveViewLocation[0],
                    moveViewLocation[1],
                    moveViewLocation[0] + moveView.getWidth(),
                    moveViewLocation[1] + moveView.getHeight()
            );
            return moveViewRect.contains(touchX, touchY);
        }
    }
}
