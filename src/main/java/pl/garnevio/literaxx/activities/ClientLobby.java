/*
 * Runs the client side of a game lobby: a bound searching service reports nearby games into a
 * list, and choosing one binds a client service that joins it, after which the view switches from
 * the search list to the players lobby. Found games pass through searchingHandler into
 * availableGames, and gameListCleanupTimer drops entries that were not reported again.
 * updateServiceConnections decides which of the two services to bind from connectedToRemote,
 * chosenGame and page visibility. Messages from the client service reach handleMessage, and those
 * that arrive before the binding completes wait in unhandledMessages until onServiceConnected
 * replays them.
 */
package pl.garnevio.literaxx.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.AvailableServerConnection;
import pl.garnevio.literaxx.communication.bluetooth.BluetoothAvailableGame;
import pl.garnevio.literaxx.communication.exceptions.IncompatibleVersionException;
import pl.garnevio.literaxx.communication.wifi.WifiAvailableGame;
import pl.garnevio.literaxx.services.ClientService;
import pl.garnevio.literaxx.services.GameSearchingService;
import pl.garnevio.literaxx.services.OfflineClientService;
import pl.garnevio.literaxx.services.ServerService;
import pl.garnevio.literaxx.services.ServerServiceInvoker;
import pl.garnevio.literaxx.util.PreciseCountDownTimer;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.dialogs.DialogBuilderAdapter;
import pl.garnevio.literaxx.views.dialogs.HostAddressDialog;

public class ClientLobby extends Lobby {
	/**
	 * Preferences file holding the last host typed into the host-address dialog, used to prefill
	 * it next time.
	 */
	private static final String PREFERENCES_NAME = "ClientLobby.preferences";
	private static final String PREFERENCE_LAST_HOST = "last.host";
	private static final String AVAILABLE_GAMES_KEY = "games";
	private static final String CONNECTED_TO_SERVER_KEY = "connectedToServer";
	
	/**
	 * Dialog ids for this lobby are DIALOG_BASE plus 1, 2 and 3 (201 to 203); DIALOG_WAITING comes
	 * from the parent class and is handled in the same switches.
	 */
	private static final int DIALOG_BASE = 200;
	private static final int DIALOG_HOST_ADDRESS = DIALOG_BASE + 1;
	private static final int DIALOG_JOIN_GAME_CLOSE_LOBBY = DIALOG_BASE + 2;
	private static final int DIALOG_CLIENT_TOO_OLD = DIALOG_BASE + 3;
	
	/**
	 * Cleanup period in milliseconds; a listed game must be reported again within this window, or
	 * the next tick removes it.
	 */
	private static final int GAMES_CLEANUP_INTERVAL = 14000;
	
	/**
	 * Child indexes of viewAnimator; refresh picks CHILD_LOBBY when connectedToRemote is true and
	 * CHILD_SEARCHING otherwise.
	 */
	private static final int CHILD_SEARCHING = 0;
	private static final int CHILD_LOBBY = 1;
	
	/**
	 * Static, so it outlives a single fragment instance; handleMessage adds copies here while
	 * clientService is null, and onServiceConnected passes the list to handleMessages.
	 */
	private static final List<Message> unhandledMessages = new ArrayList<Message>();
	
	private final String TAG = ClientLobby.class.getSimpleName();
	
	private ViewAnimator viewAnimator;
	private TextView searchingGamesTextView;
	private TextView waitingForPlayersTextView;
	
	/**
	 * Mirrors the client service's connection state when the service is bound, and otherwise keeps
	 * the value restored from the saved state.
	 */
	private boolean connectedToRemote;
	
	private GameSearchingService gameSearchingService;
	private ArrayList<AvailableServerConnection> availableGames = new ArrayList<AvailableServerConnection>();
	private ArrayAdapter<AvailableServerConnection> gamesArrayAdapter;
	/**
	 * Server names reported since the last cleanup tick, compared against availableGames on a tick
	 * and then emptied.
	 */
	private Set<String> gamesUpToDate = new HashSet<String>();
	
	/**
	 * On a tick, drops every game whose name was not reported since the previous tick; a game seen
	 * just after a tick and then never again survives until the tick after next (about 14 to 28
	 * s).
	 */
	private PreciseCountDownTimer gameListCleanupTimer = new PreciseCountDownTimer() {
		@Override
		public void onTick(long millisUntilFinished) {
			// Removes through the iterator so entries can be dropped while walking the list
			// without a ConcurrentModificationException.
			Iterator<AvailableServerConnection> itr = availableGames.iterator();
			while (itr.hasNext()) {
				AvailableServerConnection game = itr.next();
				if (!gamesUpToDate.contains(game.getServerName())) {
					itr.remove();
				}
			}
			searchingGamesTextView.setVisibility(availableGames.isEmpty() ? View.VISIBLE : View.GONE);
			gamesArrayAdapter.notifyDataSetChanged();
			// Emptied after the sweep so the next tick judges only reports that arrive from now
			// on.
			gamesUpToDate.clear();
		}
	};
	
	private AvailableServerConnection chosenGame;
	private boolean chosenGameActionInvoked;
	private boolean closeLobbyConfirmed;

	/**
	 * Runs on the looper of the thread that created the fragment; a game is identified by server
	 * name, so a repeated report is not added twice.
	 */
	@SuppressLint("HandlerLeak")
	protected final Handler searchingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// a game was found by the searching service
			case GameSearchingService.MESSAGE_GAME_FOUND:
				AvailableServerConnection foundGame = (AvailableServerConnection) msg.obj;
				boolean alreadyAdded = false;
				for (AvailableServerConnection game : availableGames) {
					if (game.getServerName().equals(foundGame.getServerName())) {
						alreadyAdded = true;
						break;
					}
				}
				
				if (!alreadyAdded) {
					availableGames.add(foundGame);
					searchingGamesTextView.setVisibility(View.GONE);
					gamesArrayAdapter.notifyDataSetChanged();
				}
				// Recorded for new and already listed games alike, so repeated reports keep a game
				// alive across cleanup ticks.
				gamesUpToDate.add(foundGame.getServerName());
				break;
			}
		}
	};
	
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter is backed by availableGames itself, so the clicked position indexes that
			// list directly.
			chooseGame(availableGames.get(position));
		}
	};
	
	private final ServerServiceInvoker.Action stopServerAction = new ServerServiceInvoker.Action() {
		@Override
		public void execute(ServerService serverService) {
			// Used when the user confirms closing their own hosted lobby in order to join another
			// game.
			serverService.forceStop();
		}
	};
	
	private ServiceConnection clientServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the activity was destroyed before the bind completed, the binding is released at
			// once and the service is not used.
			if (parentActivity.isDestroyed) {
				parentActivity.unbindService(this);
				return;
			}
			
	        ClientService.ServiceBinder binder = (ClientService.ServiceBinder) service;
	        clientService = (OfflineClientService) binder.getService();
	        
	        // Starting the service as well as binding keeps it alive past unbinding; onDestroy
	        // stops it only when the activity is finishing.
	        Intent clientIntent = new Intent(parentActivity, OfflineClientService.class);
	        parentActivity.startService(clientIntent);
	        
	     	playersAdapter.notifyDataSetChanged();
	    	
	    	// Only the visible page receives service messages; setUserVisibleHint and
	    	// onActivityResult attach the handler later.
	    	if (getUserVisibleHint()) {
	    		clientService.setGUIHandler(messageHandler);
	    	}
	    	
	    	// Runs once per chosen game; the flag, which is also saved with the state, stops a
	    	// rebind or a recreation from repeating the action.
	    	if (chosenGame != null && !chosenGameActionInvoked) {
	    		ServerServiceInvoker.invoke(parentActivity, new ServerServiceInvoker.Action() {
					@Override
					public void execute(ServerService serverService) {
						// If no local server is running, the game is joined now; a lobby that can
						// close silently is stopped, and handleMessage calls joinGame when
						// MESSAGE_SERVER_CLOSED arrives while chosenGame is set; otherwise the
						// user is asked first.
						if (!serverService.isConnected()) {
		    				showDialog(DIALOG_WAITING);
		    				joinGame();
		    			}
		    			else if (serverService.canCloseLobbySilently()) {
		    				showDialog(DIALOG_WAITING);
		    				serverService.forceStop();
		    			}
		    			else {
		    				showDialog(DIALOG_JOIN_GAME_CLOSE_LOBBY);
		    			}
	    			}
				});
	    		chosenGameActionInvoked = true;
	    	}
			
			// The view is brought up to date before the queued messages are replayed, so they act
			// on the current connection state.
			refresh();
			handleMessages(unhandledMessages);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	private ServiceConnection searchingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (parentActivity.isDestroyed) {
				parentActivity.unbindService(this);
				return;
			}
			
	        GameSearchingService.ServiceBinder binder = (GameSearchingService.ServiceBinder) service;
	        gameSearchingService = binder.getService();
	        gameSearchingService.setGUIHandler(searchingHandler);
			// A false return means searching could not start, and the user sees the
			// bt_and_wifi_not_enabled message.
			if (!gameSearchingService.startSearchingForGames(parentActivity, searchingHandler)) {
				Toast.makeText(parentActivity, R.string.bt_and_wifi_not_enabled, Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			gameSearchingService = null;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.client_lobby, null);
		setHasOptionsMenu(true);
		
		viewAnimator = (ViewAnimator) view.findViewById(R.id.viewAnimator);

		searchingGamesTextView = (TextView) view.findViewById(R.id.textSearchingGames);
		// availableGames is a field that outlives the view, so it may already hold games when the
		// view is rebuilt.
		searchingGamesTextView.setVisibility(availableGames.isEmpty() ? View.VISIBLE : View.GONE);
		waitingForPlayersTextView = (TextView) view.findViewById(R.id.textViewWaitingForPlayers);
		
		//list of players
		ListView lvPlayers = (ListView) view.findViewById(R.id.lvPlayers);
		lvPlayers.setItemsCanFocus(true);
		lvPlayers.setAdapter(preparePlayersAdapter(R.layout.player_list_client_item));
		
		//list of available games
		ListView listViewGames = (ListView) view.findViewById(R.id.listViewGames);
		// Every update reaches the screen by changing availableGames and calling
		// notifyDataSetChanged on this adapter.
		gamesArrayAdapter = new ArrayAdapter<AvailableServerConnection>(parentActivity, R.layout.game_list_item, R.id.row_text, availableGames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				ImageView connectionType = (ImageView) view.findViewById(R.id.connection_type);
				AvailableServerConnection connection = availableGames.get(position);
				// Any connection that is not Bluetooth gets the Wi-Fi icon and description.
				if (connection instanceof BluetoothAvailableGame) {
					connectionType.setImageResource(R.drawable.ic_bluetooth);
					connectionType.setContentDescription(getString(R.string.connection_bluetooth));
				}
				else {
					connectionType.setImageResource(R.drawable.ic_wifi);
					connectionType.setContentDescription(getString(R.string.connection_wifi));
				}
				
				return view;
			}
		};
		listViewGames.setAdapter(gamesArrayAdapter);
		listViewGames.setOnItemClickListener(onItemClickListener);
		
		gameListCleanupTimer.setPrecise(false);
		// The timer starts together with the view and is cancelled in onDestroy.
		gameListCleanupTimer.start(GAMES_CLEANUP_INTERVAL);
		
		setupAddPlayerButton((Button) view.findViewById(R.id.buttonAddPlayer));
		
		// refresh GUI
		refresh();
		
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		// waiting dialog
		case DIALOG_WAITING:
			// Backing out of the waiting dialog leaves the lobby: the client disconnects, bindings
			// are updated, and then the dialog closes.
			dialog = createWaitingDialog(R.string.back_again_to_disconnect, new Runnable() {
				@Override
				public void run() {
					exitLobbyView();
					dismissWaitingDialog();
				}
			});
			break;
		case DIALOG_HOST_ADDRESS:
			dialog = new HostAddressDialog(parentActivity);
			break;
		case DIALOG_JOIN_GAME_CLOSE_LOBBY:
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setTitle(R.string.close_lobby_dialog_title);
			builder.setMessage(R.string.join_game_close_lobby_dialog_message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// Marks the confirmation so that onDismissDialog, which also runs after OK,
					// keeps chosenGame instead of discarding it.
					closeLobbyConfirmed = true;
					ServerServiceInvoker.invoke(parentActivity, stopServerAction);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			dialog = builder.create();
			break;
		case DIALOG_CLIENT_TOO_OLD:
			builder = new AlertDialog.Builder(parentActivity);
			builder.setTitle(R.string.incompatible_versions_title);
			builder.setMessage(R.string.incompatible_versions_client_older);
			// This dialog is shown when the server reports that this client's version is too old;
			// its positive button opens the app's store page.
			builder.setPositiveButton(R.string.app_update_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.goToGooglePlay(parentActivity);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			new DialogBuilderAdapter(builder).setCancelable(false);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onPrepareDialog(int dialogId, Dialog dialog) {
		switch(dialogId) {
		case DIALOG_HOST_ADDRESS:
			SharedPreferences sp = parentActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			// Falls back to the "192.168." prefix when no host has been stored yet.
			String lastHost = sp.getString(PREFERENCE_LAST_HOST, "192.168.");
			((HostAddressDialog) dialog).prepare(lastHost);
			break;
		default:
			super.onPrepareDialog(dialogId, dialog);
			break;
		}
	}
	
	@Override
	public void onDismissDialog(int dialogId, Dialog dialog) {
		switch (dialogId) {
		case DIALOG_HOST_ADDRESS:
			// Re-enables the menu actions that onOptionsItemSelected disabled while this dialog
			// was open.
			actionsDisabled = false;
			String address = ((HostAddressDialog) dialog).getAddress();
			// A null address means the dialog produced no address, so nothing is stored and no
			// join starts.
			if (address != null) {
				SharedPreferences sp = parentActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				sp.edit().putString(PREFERENCE_LAST_HOST, address).commit();
				
				// fromAddress can throw IOException, so it runs off the main thread; onPostExecute
				// then chooses the game on the main thread or shows the error.
				AsyncTask<String, Void, String> joinGameTask = new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						String errorMessage = null;
						try {
							WifiAvailableGame manualGame = WifiAvailableGame.fromAddress(params[0]);
							GameSearchingService.setManualGame(manualGame, parentActivity);
							chosenGame = manualGame;
						} catch (IOException e) {
							// The error text includes the address that failed, passed as
							// params[0].
							errorMessage = getString(R.string.host_address_error, params[0]);
						}
						return errorMessage;
					}
					
					@Override
					protected void onPostExecute(String message) {
						if (message == null) {
							chooseGame(chosenGame);
						}
						else {
							Toast.makeText(parentActivity, message, Toast.LENGTH_LONG).show();
						}
					}
				};
				joinGameTask.execute(address);
			}
			break;
		case DIALOG_JOIN_GAME_CLOSE_LOBBY:
			// Cancel or Back gives the choice back: the search resumes and a new choice asks again.
			if (!closeLobbyConfirmed) {
				chosenGame = null;
				updateServiceConnections();
			}
			// Reset so the next showing of the dialog starts out unconfirmed.
			closeLobbyConfirmed = false;
			break;
		default:
			super.onDismissDialog(dialogId, dialog);
			break;
		}
	}
	
	private void showExitDialog(int title, int message) {
		// Tag built from both resource ids, e.g. title 5 and message 9 give "5-9"; a fragment
		// already registered under that tag is shown again instead of being built anew.
		String tag = new StringBuilder(String.valueOf(title)).append("-").append(message).toString();
		DialogBuilderAdapter dialog = DialogBuilderAdapter.find(getFragmentManager(), tag);
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitLobbyView();
				}
			});
			dialog = new DialogBuilderAdapter(builder);
			// Not cancelable, so only OK closes it, and that leaves the lobby view.
			dialog.setCancelable(false);
		}
		dialog.show(getFragmentManager(), tag);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		gameListCleanupTimer.cancel();
		
		if (clientService != null) {
			// When the activity is only being recreated, just the binding is released, so the
			// started service and its connection live on for the new instance.
			if (parentActivity.isFinishing()) {
				clientService.disconnect();
				clientService.stopSelf();
			}
			parentActivity.unbindService(clientServiceConnection);
			clientService = null;
		}

		if (gameSearchingService != null) {
			parentActivity.unbindService(searchingServiceConnection);
			gameSearchingService = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Searching runs only while the fragment is resumed; onPause stops it.
		if (gameSearchingService != null) {
			gameSearchingService.startSearchingForGames(parentActivity, searchingHandler);	
		}
	}
	
	@Override
	public void onPause() {
		if (gameSearchingService != null) {
			gameSearchingService.stopSearching();
		}
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the game activity
		if (requestCode == RC_START_MATCH) {
			// Back from the game: an interstitial is shown, bindings and the view are refreshed,
			// and the handler is reattached to the client service.
			AdMobActivity.showInterstitialAd();
			updateServiceConnections();
			refresh();
			if (clientService != null) {
				clientService.setGUIHandler(messageHandler);
			}			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Searching follows page visibility, starting when the page is shown and stopping when it
		// is hidden.
		if (gameSearchingService != null) {
			if (isVisibleToUser) {
				boolean started = gameSearchingService.startSearchingForGames(parentActivity, searchingHandler);
				if (!started) {
					Toast.makeText(parentActivity, R.string.bt_and_wifi_not_enabled, Toast.LENGTH_LONG).show();
				}
			}
			else {
				gameSearchingService.stopSearching();
			}
		}
		// The pager may set the hint before onAttach; onViewStateRestored connects then.
		if (parentActivity != null)
			updateServiceConnections();
		// refresh does nothing until the view exists, so it is harmless here.
		refresh();
		if (clientService != null) {
			clientService.setGUIHandler(messageHandler);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// chosenGame and its flag are saved so that a pending join survives recreation without
		// being invoked twice.
		outState.putBoolean(CONNECTED_TO_SERVER_KEY, connectedToRemote);
		outState.putParcelableArrayList(AVAILABLE_GAMES_KEY, availableGames);
		outState.putParcelable("chosenGame", chosenGame);
		outState.putBoolean("chosenGameActionInvoked", chosenGameActionInvoked);
	}	
	
	@Override
	public void onViewStateRestored(Bundle state) {
		// Called after onCreateView, so searchingGamesTextView and gamesArrayAdapter already exist
		// here.
		if (state != null) {
			connectedToRemote = state.getBoolean(CONNECTED_TO_SERVER_KEY, false);
			ArrayList<AvailableServerConnection> savedGames = state.getParcelableArrayList(AVAILABLE_GAMES_KEY);
			chosenGame = state.<AvailableServerConnection>getParcelable("chosenGame");
			chosenGameActionInvoked = state.getBoolean("chosenGameActionInvoked");
			
			if (savedGames != null) {
				availableGames.clear();
				availableGames.addAll(savedGames);
				searchingGamesTextView.setVisibility(availableGames.isEmpty() ? View.VISIBLE : View.GONE);
				gamesArrayAdapter.notifyDataSetChanged();
			}
		}
		// Runs with or without saved state, so the first creation also binds the service it needs.
		updateServiceConnections();
		
		super.onViewStateRestored(state);
	}
	
	private void updateServiceConnections() {
		// Example: with no connection and no chosen game on a visible page, only searching is
		// bound; choosing a game binds the client service and unbinds searching; on a hidden page
		// with neither set, both are unbound.
		boolean needClientService = connectedToRemote || chosenGame != null;
		boolean needSearchingService = !needClientService && getUserVisibleHint();

		if (needClientService && clientService == null) {
			Intent clientIntent = new Intent(parentActivity, OfflineClientService.class);
			parentActivity.bindService(clientIntent, clientServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else if (!needClientService && clientService != null) {
			parentActivity.unbindService(clientServiceConnection);
			clientService = null;
		}
		
		if (needSearchingService && gameSearchingService == null) {
			Intent searchingIntent = new Intent(parentActivity, GameSearchingService.class);
			parentActivity.bindService(searchingIntent, searchingServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else if (!needSearchingService && gameSearchingService != null) {
			parentActivity.unbindService(searchingServiceConnection);
			gameSearchingService = null;
		}
	}
	
	private void exitLobbyView() {
		// After the disconnect, connectedToRemote is false, so updateServiceConnections can drop
		// the client binding (unless a game is chosen) and resume searching.
		if (clientService != null) {
			clientService.disconnect();
		}
		connectedToRemote = false;
		updateServiceConnections();
		refresh();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void refresh() {
		if (viewAnimator != null) {
			if (clientService != null) {
				// update connection status
				connectedToRemote = clientService.isConnectedToRemote();
			}
				
			// update lobby view
			if (connectedToRemote) {
				viewAnimator.setDisplayedChild(CHILD_LOBBY);
				waitingForPlayersTextView.setVisibility(!playersAdapter.isEmpty() ? View.GONE : View.VISIBLE);
			}
			else {
				viewAnimator.setDisplayedChild(CHILD_SEARCHING);
			}
			
			// invalidateOptionsMenu exists only from Honeycomb, and it rebuilds the menu so the
			// connect and disconnect items match connectedToRemote.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				parentActivity.invalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.client_lobby_menu, menu);
		// Manual host entry is offered only while not connected, and disconnect only while
		// connected.
		menu.findItem(R.id.enter_host_address).setVisible(!connectedToRemote);
		menu.findItem(R.id.disconnect).setVisible(connectedToRemote);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		// While the host dialog is open, this class's items are ignored and every item goes to the
		// parent.
		if (actionsDisabled) {
			handled = super.onOptionsItemSelected(item);
		}
		else {
			switch (item.getItemId()) {
			case R.id.enter_host_address:
				// Set before the dialog opens and cleared in onDismissDialog.
				actionsDisabled = true;
				showDialog(DIALOG_HOST_ADDRESS);
				break;
			case R.id.disconnect:
				exitLobbyView();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return handled;
	}
	
	@Override
	protected void removePlayer(String nick) {
		// clientService must be bound when this is called.
		clientService.removePlayer(nick);
	}

	@Override
	protected void handleMessage(Message msg) {
		// The parent handles every message first, including one that is then queued here.
		super.handleMessage(msg);
		
		if (clientService == null) {
			// A copy is queued because the Handler recycles the original message after dispatch.
			unhandledMessages.add(Message.obtain(msg));
			return;
		}
		
		// Values below allMessages.length index protocol message types; larger values are the
		// client service's own status codes.
		if (msg.what < pl.garnevio.literaxx.communication.Message.allMessages.length) {
			pl.garnevio.literaxx.communication.Message.MessageType msgType = pl.garnevio.literaxx.communication.Message.allMessages[msg.what];
			switch (msgType) {
			case START_GAME:
				startGameActivity(false);
				break;
			case PLAYERS_CHANGED:
				playersAdapter.notifyDataSetChanged();
				waitingForPlayersTextView.setVisibility(!playersAdapter.isEmpty() ? View.GONE : View.VISIBLE);
				break;
			default:
				// ignore
				break;
			}
		}
		else {
			switch (msg.what) {
			// connected
			case ClientService.MESSAGE_CONNECT_OK:
				// Once connected, the view switches to the lobby, and the found-games list is
				// cleared because searching is no longer needed.
				dismissWaitingDialog();
				refresh();
				availableGames.clear();
				gamesArrayAdapter.notifyDataSetChanged();
				break;
			// disconnected
			case ClientService.MESSAGE_CONNECT_FAILED:
				Exception cause = (Exception) msg.obj;
				hideAllDialogs();
				parentActivity.closeContextMenu();
				// Dialogs are skipped when the activity is finishing; a too-old client leaves the
				// lobby and is offered an update, while a too-new client or a lost connection gets
				// an exit dialog.
				if (!parentActivity.isFinishing()) {
					if (cause instanceof IncompatibleVersionException) {
						boolean currentTooOld = ((IncompatibleVersionException) cause).isCurrentTooOld();
						if (currentTooOld) {
							exitLobbyView();
							showDialog(DIALOG_CLIENT_TOO_OLD);
						}
						else {
							showExitDialog(R.string.incompatible_versions_title, R.string.incompatible_versions_client_newer);
						}
					}
					else {
						showExitDialog(R.string.disconnected_title, R.string.disconnected_lost_message);
					}
				}
				break;
			// disconnected by the server
			case ClientService.MESSAGE_SERVER_CLOSED:
				// A set chosenGame means this lobby was closed in order to join that game, so the
				// join proceeds now instead of reporting a disconnection.
				if (chosenGame != null) {
					joinGame();
				}
				else {
					hideAllDialogs();
					parentActivity.closeContextMenu();
					if (!parentActivity.isFinishing()) {
						showExitDialog(R.string.disconnected_title, R.string.disconnected_closed_message);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void customizePlayerView(View view, TextView tvNick, boolean localPlayer) {
		// Only the local player's row keeps its context menu and long-click.
		if (!localPlayer) {
			unregisterForContextMenu(view);
			view.setLongClickable(false);
		}
	}
	
	private void chooseGame(AvailableServerConnection gameConnection) {
		chosenGame = gameConnection;
		// Clearing the flag lets onServiceConnected run the join action for this new choice.
		chosenGameActionInvoked = false;
		updateServiceConnections();
	}
	
	private void joinGame() {
		// chosenGame is cleared after the join request, so a later MESSAGE_SERVER_CLOSED shows the
		// closed dialog instead of joining again; clientService must be bound.
		connectedToRemote = true;
		clientService.joinGame(chosenGame);
		chosenGame = null;
	}
}
