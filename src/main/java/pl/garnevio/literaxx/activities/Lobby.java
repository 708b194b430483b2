/*
 * Shared base for the player-lobby pages shown inside MainMenu. It keeps a list adapter that
 * mirrors the player names held by the client service, and it reacts to service replies by showing
 * toasts and closing the waiting dialog. It also drives the add-player flow: the button opens a
 * dialog, and dismissing that dialog sends the nickname to the service and shows the waiting
 * dialog until a reply arrives. Subclasses supply clientService, choose the row layout, remove
 * players and may restyle rows. startGameActivity hands control to the game screen, and the list
 * is refreshed when that screen returns.
 */
package pl.garnevio.literaxx.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.Message;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.services.OfflineClientService;
import pl.garnevio.literaxx.views.dialogs.AddPlayerDialog;

public abstract class Lobby extends PageFragment {

    protected static final int RC_START_MATCH = 1;
    protected static final int DIALOG_ADD_PLAYER = 101;
    private static final int DIALOG_BASE = 100;

    private static final String TAG = Lobby.class.getSimpleName();

    protected ArrayAdapter<String> playersAdapter;
    protected OfflineClientService clientService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the page is attached to any activity other than
        // MainMenu.
        parentActivity = (MainMenu) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_START_MATCH) {
            // The roster may have changed during the match, so the list is rebuilt from the
            // service.
            playersAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handleMessage(android.os.Message msg) {
        // Codes at or beyond the length of the known message table are ignored entirely.
        if (msg.what < Message.allMessages.length) {
            Message.MessageType msgType = Message.allMessages[msg.what];
            switch (msgType) {
                case TOO_MANY_PLAYERS:
                    // The player limit is only passed into the text here.
                    Toast.makeText(parentActivity, getString(R.string.too_many_players, Game.MAX_PLAYERS_COUNT), Toast.LENGTH_SHORT).show();
                    break;

                case DUPLICATED_NICKNAME:
                    String message = getString(R.string.player_duplicate);
                    // msg.obj must be non-null; its text fills the format string.
                    Toast.makeText(parentActivity, String.format(message, msg.obj.toString()), Toast.LENGTH_SHORT).show();
                    break;

                case INVALID_NICKNAME:
                    Toast.makeText(parentActivity, R.string.invalid_nickname, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
            // Any message in the response set ends the wait started in onDismissDialog, whether or
            // not it also showed a toast.
            if (Message.RESPONSES.contains(msgType)) {
                dismissWaitingDialog();
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        parentActivity.getMenuInflater().inflate(R.menu.player_menu, menu);
        // The view's tag is the player name set in the adapter's getView.
        final String playerName = v.getTag().toString();
        menu.setHeaderTitle(playerName);
        menu.removeItem(android.R.id.switchInputMethod);
        menu.findItem(R.id.remove_player).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                removePlayer(playerName);
                return true;
            }

        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            hideAllDialogs();
        }
    }

    protected abstract void removePlayer(String playerName);

    protected ArrayAdapter<String> preparePlayersAdapter(int rowLayout) {
        // The adapter reads this list, and it is refilled from the service on every
        // notifyDataSetChanged call.
        final List<String> localCopy = new ArrayList<String>();
        if (clientService != null) {
            localCopy.addAll(clientService.getPlayerNames());
        }
        // With the client row layout, 0 tells ArrayAdapter that the whole row is the TextView;
        // other layouts must contain a row_text TextView.
        int textResId = (rowLayout == R.layout.player_list_client_item) ? 0 : R.id.row_text;
        playersAdapter = new ArrayAdapter<String>(parentActivity, rowLayout, textResId, localCopy) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (clientService != null) {
                    // Rows get a context menu, a name tag and local or remote styling only while a
                    // service is bound.
                    registerForContextMenu(view);
                    view.setTag(getItem(position));
                    TextView textView = (TextView) view.findViewById(R.id.row_text);
                    String playerName = getItem(position);
                    boolean isLocal = clientService.isLocal(playerName);
                    textView.setTextAppearance(parent.getContext(), isLocal ? R.style.LocalPlayer : R.style.RemotePlayer);
                    customizePlayerView(view, textView, isLocal);
                }
                return view;
            }

            @Override
            public void notifyDataSetChanged() {
                // Clearing and then refilling keeps the same list instance the adapter was built
                // with.
                localCopy.clear();
                if (clientService != null) {
                    localCopy.addAll(clientService.getPlayerNames());
                }
                super.notifyDataSetChanged();
            }

        };
        return playersAdapter;
    }

    protected void setupAddPlayerButton(Button button) {
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // actionsDisabled stops a repeated tap from opening a second dialog;
                // onDismissDialog clears it.
                if (!actionsDisabled) {
                    actionsDisabled = true;
                    showDialog(DIALOG_ADD_PLAYER);
                }
            }

        });
    }

    /**
     * Hook for subclasses; the default leaves the row unchanged.
     */
    protected void customizePlayerView(View view, TextView textView, boolean isLocal) {
    }

    @Override
    public Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_ADD_PLAYER:
                dialog = new AddPlayerDialog(parentActivity);
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int dialogId, Dialog dialog) {
        switch (dialogId) {
            case DIALOG_ADD_PLAYER:
                // Gives the dialog the current player names before each showing.
                if (clientService != null) {
                    ((AddPlayerDialog) dialog).prepare(clientService.getPlayerNames());
                }
                break;

            default:
                super.onPrepareDialog(dialogId, dialog);
                break;
        }
    }

    @Override
    public void onDismissDialog(int dialogId, Dialog dialog) {
        switch (dialogId) {
            case DIALOG_ADD_PLAYER:
                String nickname = ((AddPlayerDialog) dialog).getNickname();
                // A null nickname means the dialog was cancelled, so nothing is sent; nor is it
                // while no client service is bound.
                if (nickname != null && clientService != null) {
                    clientService.addPlayer(nickname);
                    showDialog(DIALOG_WAITING);
                }
                // Cleared on every dismissal, cancelled or not, so the add button works again.
                actionsDisabled = false;
                break;

            default:
                super.onDismissDialog(dialogId, dialog);
                break;
        }
    }

    protected void startGameActivity(boolean isServerAvailable) {
        // Detaches this page from service messages while the game runs; clientService must be
        // non-null here.
        clientService.setGUIHandler(null);
        Intent intent = new Intent(parentActivity, GameActivity.class);
        intent.putExtra("IsServerAvailable", isServerAvailable);
        // The result comes back with RC_START_MATCH to onActivityResult, which refreshes the list.
        startActivityForResult(intent, RC_START_MATCH);
    }

}
