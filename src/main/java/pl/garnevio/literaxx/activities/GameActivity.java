/*
 * Runs the in-game screen of a tile-placing word game. It binds either an online or an offline
 * client service, takes that service's Game instance, and repaints the board, hand, scoreboard and
 * action button from that game each time the service posts a message to messageHandler. Messages
 * that arrive before the binding completes are queued in unhandledMessages and replayed right
 * after initGame has run. Turn flow rests on shared fields: lastEventTurn and sentMoveTurn let
 * sendMove send one move per turn, pauseCount, isPauseScheduled and showPause decide when a
 * hand-over pause is shown, and VerificationManager holds the move under verification with its
 * countdown. Dialogs are created through onCreateDialog and recorded in dialogInstances, so
 * time-outs and dismiss handlers can react to what is open, and a nested accelerometer listener
 * shuffles the hand on a sustained swing.
 */
package pl.garnevio.literaxx.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.garnevio.literaxx.LiteraxxApp;
import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.AvailableServerConnection;
import pl.garnevio.literaxx.communication.Message;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.PlacedTileInfo;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.Tile;
import pl.garnevio.literaxx.core.TileSet;
import pl.garnevio.literaxx.services.ClientService;
import pl.garnevio.literaxx.services.GameSearchingService;
import pl.garnevio.literaxx.services.OfflineClientService;
import pl.garnevio.literaxx.services.OnlineClientService;
import pl.garnevio.literaxx.services.ServerService;
import pl.garnevio.literaxx.services.ServerServiceInvoker;
import pl.garnevio.literaxx.util.ActivityStarter;
import pl.garnevio.literaxx.util.PreciseCountDownTimer;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.BoardView;
import pl.garnevio.literaxx.views.HandView;
import pl.garnevio.literaxx.views.HistoryView;
import pl.garnevio.literaxx.views.Scoreboard;
import pl.garnevio.literaxx.views.dialogs.ShowSettingsDialog;
import pl.garnevio.literaxx.views.dialogs.SubstituteLetterDialog;
import pl.garnevio.literaxx.views.dialogs.SwapTilesDialog;
import pl.garnevio.literaxx.views.dragdrop.DragAndDropView;

public class GameActivity extends Activity implements BoardView.StateChangeListener, DialogInterface.OnDismissListener, ActivityStarter {

    private static final String TAG = GameActivity.class.getSimpleName();
    /**
     * Duration passed to boardView.blink and historyView.peep by showLastMove; the verification
     * blink passes -1 instead and has no time limit.
     */
    private static final int BLINK_TIME = 5000;
    
	// Board view animator

    private static final int BOARD_ANIMATOR_BOARD = 0;
    /**
     * Child indices of boardViewAnimator used with setVAChild. The ad child replaces the board
     * during a pause or a hand-over screen, so the board is hidden from the person about to take
     * the device.
     */
    private static final int BOARD_ANIMATOR_AD = 1;

    // Hand view animator

    private static final int HAND_ANIMATOR_NEXT_PLAYER = 0;
    /**
     * Child indices of handViewAnimator. onSwingRecognized compares the displayed child with
     * HAND_ANIMATOR_TILES, so a shuffle only happens while the hand is visible.
     */
    private static final int HAND_ANIMATOR_TILES = 1;
    private static final int HAND_ANIMATOR_VERIFICATION = 2;
    private static final int HAND_ANIMATOR_PAUSE = 3;
    /**
     * refreshViews looks up backToLobbyButton inside the child at this index, so the index must
     * point at the end-of-game layout.
     */
    private static final int HAND_ANIMATOR_END_GAME = 4;

    // Dialogs IDs
    
    private static final int DIALOG_SUBSTITUTE_LETTER = 1;
    /**
     * Dialog ids also index dialogInstances. Only ids from 1 up to DIALOGS_ARRAY_SIZE - 1 get a
     * slot, and only those can be passed to isDialogShowing.
     */
    private static final int DIALOG_SWAP_TILES = 2;
    private static final int DIALOG_PASS = 3;
    private static final int DIALOG_WAITING = 4;
    private static final int DIALOG_EXIT = 5;
    private static final int DIALOG_RECONNECTING = 7;
	private static final int DIALOG_SERVER_CLOSED = 8;
	private static final int DIALOG_CONNECTION_LOST = 9;
    private static final int DIALOG_DEVICES_MISSING = 10;
    private static final int DIALOG_RECONNECT_CANCEL = 11;
	private static final int DIALOG_NO_MORE_PLAYERS = 12;
    private static final int DIALOG_BACK_TO_LOBBY = 13;
    private static final int DIALOG_MATCH_CANCELED = 14;
    /**
     * At 16 this id lies outside dialogInstances, so onCreateDialog does not record the settings
     * dialog and onTimeUp's scan of open dialogs never sees it.
     */
    private static final int DIALOG_SHOW_SETTINGS = 16;

    /**
     * Length of dialogInstances. With 15 slots, the finally block in onCreateDialog records ids 1
     * to 14.
     */
    private static final int DIALOGS_ARRAY_SIZE = 15;
    /**
     * Bundle key used by showMatchCancelledDialog to pass the declining participant's name on to
     * onPrepareDialog.
     */
    private static final String DIALOG_BUNDLE_GUILTY_PARTICIPANT = "guilty-participant";
    
	/** Optional intent extra telling whether the game is played online. */
    public static final String IS_ONLINE_MODE = "IsOnlineMode";
    /** Optional intent extra telling whether the local server is available. */
    public static final String IS_SERVER_AVAILABLE = "IsServerAvailable";

	private BoardView boardView;
	private ViewAnimator boardViewAnimator;
	private ViewAnimator handViewAnimator;
    private TextView nextPlayerView;
	private TextView gameEndView;
    private HandView handView;
    private Button actionButton;
	private ImageButton shuffleButton;
    private Scoreboard scoreboardView;
    private TextView tilesLeftView;
    private TextView timeLeftView;
    private HistoryView historyView;
	private AdView adView;
    
    /**
     * Local player whose hand and placed tiles are shown. With several local players on one device
     * it changes only when the hand-over is confirmed with the action button, or through initGame.
     */
    private Player currentLocalPlayer;
    /**
     * Score of the current placement as returned by game.checkMove. A negative value marks an
     * invalid placement, and the action button then offers to clear the board.
     */
    private int currentScore;
    /**
     * Set when the server answers with INVALID_PLAY for the local mover. While true, the action
     * button only clears the board. Any change to the placed tiles resets it.
     */
    private boolean forceClean = false;
    private Game game;
    /**
     * Filled by onCreateDialog and read by isDialogShowing; a slot stays null until its dialog has
     * been created once.
     */
    private Dialog[] dialogInstances = new Dialog[DIALOGS_ARRAY_SIZE];
    private GameSearchingService searchingService;
    private ClientService clientService;
    /**
     * True from a lost connection during a running game until MESSAGE_CONNECT_OK. While true,
     * isConnectionLost holds, pauses cannot be managed and the verification countdown stalls.
     */
    private boolean reconnectPhase;
    /**
     * Tiles of the last play by another player. They are kept until showLastMove finds that the
     * shown local player is the one to act, then blinked once and cleared.
     */
    private List<PlacedTileInfo> moveToBlink;
    /**
     * Incremented whenever a pause is started. Each delayed MESSAGE_GAME_PAUSE carries the value
     * it had when scheduled and is ignored if the count has moved on since.
     */
    private int pauseCount;
    /**
     * True while a pause has been requested but not yet shown. cancelPause clears it for an
     * unshown pause, and PLAYER_READY or VERIFY_MOVE clear it outright.
     */
    private boolean isPauseScheduled;
    /** Signifies intermediate pause state in single device games when device should be handed over to the next player */
    private boolean showPause;
    /**
     * Turn number of the game at the last finished turn; -1 until initGame first loads a game.
     * sendMove compares it with sentMoveTurn to allow one move per turn.
     */
    private int lastEventTurn = -1;

    /**
     * Timestamp of the last opponent-move vibration; onTurnFinished vibrates again only after more
     * than 1000 ms.
     */
    private long lastVibrationTime;

    private Vibrator vibrator;

    /**
     * True between onResume and onPause. While false, refreshViews only clears the keep-screen-on
     * flag and returns.
     */
    private boolean isActive;
    /**
     * Set in onDestroy so that service bindings completing afterwards are released at once, and so
     * that swings after destruction do nothing.
     */
    private boolean isDestroyed;
    /**
     * Stays null when the device has a menu key; the options menu is used then.
     */
    private PopupMenu popupMenu;

	/**
	 * Map from device id to player names for devices reported missing, in report order. Non-null
	 * means the game waits for them, which counts as a lost connection.
	 */
	private LinkedHashMap<String, List<String>> missingDevices;

    /**
     * Set when time ran out while the letter or swap dialog was open. onDismiss consumes it and
     * sends a pass if the dialog was not completed.
     */
    private boolean passOnDismiss;
    /**
     * Player index restored from saved state. initGame uses it once to pick currentLocalPlayer and
     * then sets it back to -1.
     */
    private int currentLocalPlayerIndex = -1;

    /**
     * From the IS_SERVER_AVAILABLE extra. It enables the local rematch and back-to-lobby options
     * and routes exits through the server service.
     */
    private boolean isServerAvailable;
    private boolean isOnline;
    
    /**
     * Created in onCreate before adjustLayout, whose layout listener reads verificationText while
     * it is being built.
     */
    private VerificationManager verificationManager;

    /**
     * lastEventTurn as it was when the last move was sent. sendMove refuses to send while this is
     * not below lastEventTurn.
     */
    private int sentMoveTurn;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		// The application object keeps a reference to this activity in its gameActivity field.
		super.onCreate(savedInstanceState);

		((LiteraxxApp)getApplication()).gameActivity = this;
        
        setContentView(R.layout.game);

        boardViewAnimator = (ViewAnimator) findViewById(R.id.boardViewAnimator);
        boardView = (BoardView) findViewById(R.id.boardView);
        handViewAnimator = (ViewAnimator) findViewById(R.id.handViewAnimator);
        nextPlayerView = (TextView) findViewById(R.id.nextPlayerView);
        gameEndView = (TextView) findViewById(R.id.gameEndView);
        handView = (HandView) findViewById(R.id.handView);
        actionButton = (Button) findViewById(R.id.actionButton);
        shuffleButton = (ImageButton) findViewById(R.id.shuffleButton);
        scoreboardView = (Scoreboard) findViewById(R.id.scoreboardView);
        tilesLeftView = (TextView) findViewById(R.id.tilesLeftView);
        timeLeftView = (TextView) findViewById(R.id.timeLeftView);
        historyView = (HistoryView) findViewById(R.id.historySlidingDrawer);

        // The vibrator stays null when the service is missing; each vibrate call checks for null
        // first.
        Object vibratorService = getSystemService(Context.VIBRATOR_SERVICE);
        if (vibratorService != null) {
            vibrator = (Vibrator) vibratorService;
        }

        verificationManager = new VerificationManager();

        adjustLayout();

        // Devices without an accelerometer get no recognizer; onResume and onPause check for null
        // before using it.
        try {
			swingGestureRecognizer = new SwingGestureRecognizer(this);
		} catch (SwingGestureRecognizer.AccelerometerNotSupportedException e) {
			Log.i(TAG, "Accelerometer is not supported, swing gestures won't be recognized.");
		}

        // Both extras default to false, which means an offline game without a local server.
        isServerAvailable = getIntent().getBooleanExtra(IS_SERVER_AVAILABLE, false);
        isOnline = getIntent().getBooleanExtra(IS_ONLINE_MODE, false);

		Intent intent;
		// The online and offline client services expose the same ClientService interface.
		// Online-only calls later cast to OnlineClientService, guarded by isOnline.
		if (isOnline) {
			intent = new Intent(this, OnlineClientService.class);
		} else {
			intent = new Intent(this, OfflineClientService.class);
		}
        // The game is loaded only when the binding completes in clientServiceConnection. Until
        // then onResume shows the waiting dialog and service messages are queued.
        bindService(intent, clientServiceConnection, Service.BIND_AUTO_CREATE);

        View popupMenuButton = findViewById(R.id.popupMenuButton);
        // On large screens the shuffle button is the right-most view of the bar; elsewhere it is
        // the tiles-left counter. That view is anchored either to the parent's right edge or to
        // the left of the popup menu button.
        View layoutModifyView = isLargeScreen() ? findViewById(R.id.shuffleButton) : tilesLeftView;
        LayoutParams layoutParams = layoutModifyView.getLayoutParams();
        // With a hardware menu key the popup button is hidden, and the key opens the regular
        // options menu built by onCreateOptionsMenu.
        if (Util.isMenuKeyAvailable(this)) {
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            popupMenuButton.setVisibility(View.GONE);
        } else {
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.LEFT_OF, R.id.popupMenuButton);
            }
            // The popup menu uses the same menu resource as the options menu and routes clicks to
            // onOptionsItemSelected, so both paths behave the same; onPopupMenuClicked prepares
            // its items before showing it.
            popupMenu = new PopupMenu(this, popupMenuButton);
            popupMenu.getMenuInflater().inflate(R.menu.game_menu, popupMenu.getMenu());
            if (isLargeScreen()) {
                // Large screens hide the shuffle entry here; onPrepareOptionsMenu hides it on
                // large screens as well.
                popupMenu.getMenu().findItem(R.id.shuffle).setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return GameActivity.this.onOptionsItemSelected(item);
                }
            });
        }
        layoutModifyView.setLayoutParams(layoutParams);
		// The ad is placed in the boardAd container, the child that refreshViews shows instead of
		// the board during pauses and hand-overs.
		adView = AdMobActivity.getAdView((ViewGroup) findViewById(R.id.boardAd), AdSize.MEDIUM_RECTANGLE);
	}

    /**
     * Extra styling of layout after drawing the parent layout to get actual sizes on all components.
     */
    private void adjustLayout() {
        // The listener runs after every layout pass and never removes itself. On large landscape
        // screens it changes the heights by one pixel per pass until the scoreboard is three times
        // as wide as high. It then scales the texts once and sets layoutAdjusted, so later passes
        // do nothing.
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Target width-to-height ratio of the scoreboard. It is compared with an integer
            // quotient, so any ratio from 3.0 up to below 4.0 counts as reached.
            private static final int SCOREBOARD_SCALE = 3;

            // Each entry is cast to TextView when scaling (a Button is one). The array is built
            // when adjustLayout runs, so verificationManager must already exist.
            private View[] textViews = {
                    actionButton,
                    timeLeftView,
                    tilesLeftView,
                    nextPlayerView,
                    verificationManager.verificationText,
                    findViewById(R.id.verificationCheckButton),
                    findViewById(R.id.pauseView),
                    findViewById(R.id.backToLobbyButton),
                    gameEndView
            };

            // Height of the black background before the first change, taken once; the final text
            // scale is the adjusted height divided by it.
            private int initialHeight;

            private int[] squareViews = {
                    R.id.timeLeftView,
                    R.id.tilesLeftView,
                    R.id.shuffleButton,
                    R.id.popupMenuButton
            };

            private boolean layoutAdjusted = false;
            private View blackBackground = findViewById(R.id.blackBackground);

            @Override
            public void onGlobalLayout() {
                if (!layoutAdjusted) {

                    Configuration conf = getResources().getConfiguration();
                    int screenSize = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    // Only large or extra-large screens in landscape are adjusted; on all other
                    // configurations the listener does nothing.
                    if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE && (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
                        // Integer division: a scoreboard of 700 by 200 gives 3 and stops the loop,
                        // 800 by 200 gives 4 and raises the height, 500 by 200 gives 2 and lowers
                        // it.
                        int currentScale = scoreboardView.getWidth() / scoreboardView.getHeight();
                        if (currentScale != SCOREBOARD_SCALE) {
                            if (initialHeight == 0) {
                                initialHeight = blackBackground.getHeight();
                            }
                            // One pixel per pass, so the loop converges over several layout
                            // passes. A taller bar makes the scoreboard's ratio smaller, and a
                            // shorter one makes it larger.
                            int newHeight = blackBackground.getHeight() + (currentScale <= SCOREBOARD_SCALE ? -1 : 1);
                            scoreboardView.setMinimumHeight(newHeight);
                            // The hand area is TILES_COUNT tiles wide at the bar height, so each
                            // tile slot stays square.
                            changeSize(handViewAnimator, newHeight * Player.TILES_COUNT, newHeight);
                            changeSize(blackBackground, 0, newHeight);

                            // The timer, counter, shuffle and menu buttons get a width equal to
                            // their current height, so they stay square as the bar height changes.
                            for (int squareViewID : squareViews) {
                                View squareView = findViewById(squareViewID);
                                LayoutParams layoutParams = squareView.getLayoutParams();
                                layoutParams.width = squareView.getHeight();
                                squareView.setLayoutParams(layoutParams);
                            }
                        } else {
                            layoutAdjusted = true;
                            if (initialHeight > 0) {
                                // Example: the background started at 100 px and ended at 120 px,
                                // giving a scale of 1.2, so a 20 px text becomes 24 px. No scaling
                                // happens when the ratio was already right on the first pass.
                                float scale = 1f * blackBackground.getHeight() / initialHeight;
                                for (View textView : textViews) {
                                    TextView text = (TextView) textView;
                                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * scale);
                                }
                                scoreboardView.setTextScale(scale);
                            }
                        }
                    }
                }
            }

            // A width or height of 0 or less leaves that dimension unchanged, so
            // changeSize(blackBackground, 0, h) changes only the height.
            private void changeSize(View view, int width, int height) {
                LayoutParams layoutParams = view.getLayoutParams();
                if (width > 0) {
                    layoutParams.width = width;
                }
                if (height > 0) {
                    layoutParams.height = height;
                }
                view.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
	protected void onDestroy() {
        // Set first so that a service binding completing after this point unbinds itself in its
        // callback.
        isDestroyed = true;
        if (clientService != null) {
			unbindService(clientServiceConnection);
			clientService = null;
		}

        if (searchingService != null) {
            unbindService(searchingServiceConnection);
            searchingService = null;
        }
        // Cancels the verification countdown so it cannot auto-accept after the screen is gone.
        verificationManager.countDownTimer.cancel();

		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (swingGestureRecognizer != null) {
			swingGestureRecognizer.resumeRecognizing();
		}

        isActive = true;
        // A pause that onPause started but that was never shown is ended here by reporting the
        // player ready. The refresh then rebuilds the views that were skipped while inactive.
        cancelPause();
        refreshViews();

        // Until the client service is bound there is no game to show, so the waiting dialog covers
        // the screen; initGame dismisses it.
        if (clientService == null) {
            showDialog(DIALOG_WAITING);
        }

		if (adView != null) {
			adView.resume();
		}
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPause() {

		if (swingGestureRecognizer != null) {
			swingGestureRecognizer.stopRecognizing();
		}

		isActive = false;
		// Leaving the screen while it is this player's turn in a pause-enabled game pauses the
		// match. pauseCount is bumped so any delayed pause message still pending is ignored.
		if (canInitPause()) {
            pauseCount++;
            clientService.pause();
            isPauseScheduled = true;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        if (adView != null) {
			adView.pause();
		}
        
		// In a running online game the hand order and placed tiles are saved through the service,
		// so restoreGUIState can put them back later.
		if (isOnline && game != null && game.isInProgress() && !clientService.isMatchCanceled()) {
			((OnlineClientService)clientService).saveGUIState(handView.tilesOrder, boardView.getPlacedTiles());
        }
        
        super.onPause();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saves the turn and pause state that is not kept by the service, so a recreated activity
        // can continue mid-turn.
        outState.putInt("currentScore", currentScore);
        outState.putBoolean("forceClean", forceClean);
        if (moveToBlink != null) {
            outState.putSerializable("moveToBlink", new ArrayList<PlacedTileInfo>(moveToBlink));
        }
        outState.putCharSequence("timeLeft", timeLeftView.getText());
        outState.putBoolean("showPause", showPause);
        if (missingDevices != null) {
            // The map is stored as two parallel lists. onRestoreInstanceState pairs them back by
            // index, which keeps the LinkedHashMap key order.
            outState.putSerializable("missingDevices-keys", new ArrayList<String>(missingDevices.keySet()));
            outState.putSerializable("missingDevices-values", new ArrayList<List<String>>(missingDevices.values()));
        }
        // While the activity is still active and a pause could be started, the saved state already
        // records it as scheduled with the next count, the same values onPause sets when it starts
        // one.
        if (isActive && canInitPause()) {
            outState.putInt("pauseCount", pauseCount + 1);
            outState.putBoolean("isPauseScheduled", true);
        } else {
            outState.putInt("pauseCount", pauseCount);
            outState.putBoolean("isPauseScheduled", isPauseScheduled);
        }
        // When initGame has already used the restored index, the index is recomputed from
        // currentLocalPlayer; -1 means there is no shown local player or no game.
        if (currentLocalPlayerIndex == -1) {
            outState.putInt("currentLocalPlayer", game != null ? game.getPlayers().indexOf(currentLocalPlayer) : -1);
        } else {
            outState.putInt("currentLocalPlayer", currentLocalPlayerIndex);
        }
        outState.putBoolean("passOnDismiss", passOnDismiss);
        outState.putInt("lastEventTurn", lastEventTurn);
        outState.putInt("sentMoveTurn", sentMoveTurn);
        outState.putBoolean("reconnectPhase", reconnectPhase);
        verificationManager.save(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restores the state written by onSaveInstanceState. The game itself is fetched again from
        // the service in initGame.
        currentScore = state.getInt("currentScore");
        forceClean = state.getBoolean("forceClean");
        // Unchecked cast of the list saved as an ArrayList of PlacedTileInfo; null when no blink
        // was pending.
        moveToBlink = (List<PlacedTileInfo>) state.getSerializable("moveToBlink");
        timeLeftView.setText(state.getCharSequence("timeLeft"));
        showPause = state.getBoolean("showPause");
        ArrayList<String> missingDevicesKeys = (ArrayList<String>) state.getSerializable("missingDevices-keys");
        ArrayList<List<String>> missingDevicesValues = (ArrayList<List<String>>) state.getSerializable("missingDevices-values");
        // The key list exists only when the map was saved, and the value list then has the same
        // length.
        if (missingDevicesKeys != null) {
            missingDevices = new LinkedHashMap<String, List<String>>();
            for (int i = 0; i < missingDevicesKeys.size(); i++) {
                String key = missingDevicesKeys.get(i);
                List<String> value = missingDevicesValues.get(i);
                missingDevices.put(key, value);
            }
        }
        pauseCount = state.getInt("pauseCount");
        isPauseScheduled = state.getBoolean("isPauseScheduled");
        // Defaults to -1 (no restored player). initGame reads this once and resets it.
        currentLocalPlayerIndex = state.getInt("currentLocalPlayer", -1);
        passOnDismiss = state.getBoolean("passOnDismiss");
        lastEventTurn = state.getInt("lastEventTurn");
        sentMoveTurn = state.getInt("sentMoveTurn");
        reconnectPhase = state.getBoolean("reconnectPhase");
        verificationManager.restore(state);
    }

	/**
	 * Loads the game from the bound client service and rebuilds every view from it. It runs when
	 * the binding completes, on START_GAME and on MESSAGE_MATCH_LOADED.
	 */
	private void initGame() {
		game = clientService.getGameInstance();
		// Without a game, an offline session ends here. Online, initGame is called again when
		// MESSAGE_MATCH_LOADED arrives.
		if (game == null) {
			if (!isOnline) {
				finish();
			}
			return;
        }
        if (!isPauseScheduled) {
            // A hand-over pause is scheduled when pauses are enabled or several local players
            // share the device, unless a local player was restored from saved state and is already
            // chosen.
            isPauseScheduled = (game.getSettings().isPauseEnabled() || clientService.getLocalPlayerNames().size() > 1) && currentLocalPlayerIndex == -1;
        }
        // A reconnect that was in progress before recreation is resumed by binding the searching
        // service again.
        if (reconnectPhase) {
            Intent intent = new Intent(this, GameSearchingService.class);
            bindService(intent, searchingServiceConnection, Service.BIND_AUTO_CREATE);
        }
		boardView.setStateChangeListener(this);
		boardView.setBoard(game.getBoard());

        scoreboardView.initPlayers(game);
        scoreboardView.updateGameState(game.isInProgress() ? game.getCurrentPlayer() : game.getWinner(), isPauseScheduled || showPause);
        scoreboardView.setAvailablePlayers(clientService.getPlayerNames());

        timeLeftView.setVisibility(game.getSettings().getMoveTime() > 0 ? View.VISIBLE : View.GONE);
        historyView.setGame(game);
        // The restored index takes priority. With exactly one local player, that player is chosen
        // directly. With several and nothing restored, currentLocalPlayer keeps its value (null
        // after START_GAME), so the hand-over screen comes first.
        if (currentLocalPlayerIndex >= 0) {
            currentLocalPlayer = game.getPlayers().get(currentLocalPlayerIndex);
            currentLocalPlayerIndex = -1;
        } else if (clientService.getLocalPlayerNames().size() == 1) {
			currentLocalPlayer = findNextLocalPlayer();
		}

        moveToBlink = null;
        // Counters are reset only on the first load, or when the game's turn is below
        // lastEventTurn, for example after a new game. sentMoveTurn = lastEventTurn - 1 allows one
        // move in the current turn: turn 7 gives 7 and 6, so sendMove proceeds once.
        if (lastEventTurn < 0 || lastEventTurn > game.getCurrentTurn()) {
			lastEventTurn = game.getCurrentTurn();
            sentMoveTurn = lastEventTurn - 1;
            List<Move> history = game.getHistory();
            if (!history.isEmpty() && game.isInProgress() && !clientService.isMatchCanceled()) {
                Move lastMove = history.get(history.size() - 1);
				if (lastMove.getType() == Move.MoveType.PLAY) {
                    // The last play is blinked only if it was made by someone other than the shown
                    // local player.
                    if (currentLocalPlayer != game.getPreviousPlayer()) {
                        moveToBlink = lastMove.getPlacedTiles();
                        showLastMove();
                    }
                }
            }
        }

		refreshPlayers();
        // The hand animator's in-animation is removed for this first refresh, so the initial child
        // appears without animating, and then put back.
        Animation inAnimation = handViewAnimator.getInAnimation();
        handViewAnimator.setInAnimation(null);
        refreshViews();
        handViewAnimator.setInAnimation(inAnimation);

        // Runs after refreshViews has set the hand's player, since restoring checks the saved
        // order against currentLocalPlayer's tiles.
        restoreGUIState();

        // Closes the waiting dialog that onResume shows while the service is not bound.
        dismissDialogSafe(DIALOG_WAITING);
	}
	
	/**
	 * Reapplies the hand order and board placement that onPause saved for an online game. If the
	 * saved data does not match the current hand, the hand is refilled from scratch instead.
	 */
	private void restoreGUIState() {
		if (isOnline && game.isInProgress()) {
			ArrayList<PlacedTileInfo> placedTiles = new ArrayList<PlacedTileInfo>();
			((OnlineClientService)clientService).loadGUIState(handView.tilesOrder, placedTiles);
            if (!placedTiles.isEmpty()) {
				// Requires currentLocalPlayer to be set, which initGame does for online games with
				// a single local player.
				List<Tile> tilesInHand = currentLocalPlayer.getTilesInHand();
				// Check if placedTiles and handView's tilesOrder is consistent
				List<Tile> placedTilesTemp = new ArrayList<Tile>();
				for (PlacedTileInfo pti : placedTiles) {
					placedTilesTemp.add(pti.getTile());
				}
                // Each hand tile must be exactly one of two things: placed on the board or listed
                // in tilesOrder. For example, with order [0, 2] and hand tile 1 placed, every
                // index passes. A tile that is both or neither makes the whole saved state
                // invalid.
                for (int i = 0; i < tilesInHand.size(); ++i) {
					Tile tile = tilesInHand.get(i);
                    // List.remove drops one equal tile per hand tile, so two equal tiles in hand
                    // each consume one placed copy.
                    boolean isPlaced = placedTilesTemp.remove(tile);
                    boolean isInHand = false;
					for (byte index : handView.tilesOrder) {
                        // Once isInHand is true it stays true, so after the loop it tells whether
                        // index i appears anywhere in tilesOrder.
                        if (isInHand || index == i) {
							isInHand = true;
                        } else {
                            isInHand = false;
                        }
					}
                    if (isPlaced == isInHand) {
						Log.d(TAG, "Saved GUI state inconsistent for index=" + i + ". Placed tiles: " + placedTiles + ", Order: " + Arrays.toString(handView.tilesOrder) + ", Tiles in hand: " + tilesInHand);
						handView.refill();
						return;
					}
				}
                // Placed tiles left over after matching every hand tile do not belong to this
                // hand, so the saved state is dropped.
                if (!placedTilesTemp.isEmpty()) {
					Log.d(TAG, "Saved GUI state inconsistent - placed tiles not present in hand: " + placedTilesTemp);
					handView.refill();
					return;
				}
				// Placed tiles that now clash with tiles on the board go back to the hand, and the
				// hand is refilled with them.
				boardView.setPlacedTiles(placedTiles);
				List<Tile> tiles = boardView.clearConflictingPlacedTiles();
				handView.refill(tiles);
			}
		}
	}

	/**
	 * Central repaint. It chooses the children of both animators and the action button's text and
	 * enabled state from the game. The order of checks is: cancelled match, then a running game
	 * (spectator, verification, pause, own turn, hand-over), then game over.
	 */
	protected void refreshViews() {
		if (game == null || !isActive) {
			// The keep-screen-on flag is set only while a running game is shown on an active
			// screen; in every other state it is cleared.
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
		// Holds the game's monitor for the whole read, the same lock refreshMoveInfoInActionButton
		// takes, so the values shown come from one consistent snapshot as far as other holders of
		// that lock go.
		synchronized (game) {
            final Player currentPlayer = game.getCurrentPlayer();
            // A pause is shown only in a running, non-cancelled game, and only while one is
            // scheduled or shown.
            boolean isPaused = game.isInProgress() && !clientService.isMatchCanceled() && (isPauseScheduled || showPause);
            scoreboardView.updateGameState(game.isInProgress() ? currentPlayer : game.getWinner(), isPaused);
            handView.setDragEnabled(game.isInProgress());
            tilesLeftView.setText("" + game.getTilesLeft());
            historyView.refresh();
            // Placed tiles are hidden by default and shown only in the own-turn branch, so a
            // hand-over screen does not reveal the previous local player's placement.
            boardView.setPlacedTilesVisible(false);
            final Player nextLocalPlayer = findNextLocalPlayer();
			if (shuffleButton != null) {
				// Shuffling is allowed only while the shown local player is the next local player
				// to act.
				shuffleButton.setEnabled(currentLocalPlayer == nextLocalPlayer);
			}
            if (clientService.isMatchCanceled()) {
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				setVAChild(boardViewAnimator, BOARD_ANIMATOR_BOARD);
				gameEndView.setText(R.string.end_game_canceled);
				setVAChild(handViewAnimator, HAND_ANIMATOR_END_GAME);
				actionButton.setEnabled(true);
				actionButton.setText(R.string.end_game_rematch);
                // A cancelled match offers no way back to the lobby.
                Button backToLobbyButton = (Button) handViewAnimator.getChildAt(HAND_ANIMATOR_END_GAME).findViewById(R.id.backToLobbyButton);
                backToLobbyButton.setVisibility(View.GONE);
            } else if (game.isInProgress()) {
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (isSpectator()) {
                    setVAChild(handViewAnimator, HAND_ANIMATOR_NEXT_PLAYER);
                    setVAChild(boardViewAnimator, BOARD_ANIMATOR_BOARD);
                    nextPlayerView.setText(R.string.spectator_mode);
                    actionButton.setEnabled(false);
                    actionButton.setText("");
                    if (shuffleButton != null) {
                        shuffleButton.setVisibility(View.GONE);
                    }
                } else if (verificationManager.isVerificationPhase()) {
                    Player verifier = game.getPreviousPlayer();
                    boolean isVerifierLocal = clientService.isLocal(verifier);
                    actionButton.setEnabled(isVerifierLocal);
                    if (!isVerifierLocal) {
                        setVAChild(handViewAnimator, HAND_ANIMATOR_VERIFICATION);
                        actionButton.setText("");
                    } else if (currentLocalPlayer == verifier) {
						setVAChild(handViewAnimator, HAND_ANIMATOR_VERIFICATION);
						actionButton.setText(R.string.verification_accept);
                    } else {
                        setVAChild(handViewAnimator, HAND_ANIMATOR_NEXT_PLAYER);
                        nextPlayerView.setText(getString(R.string.next_player, verifier.getName()));
                        actionButton.setText(R.string.action_ready);
                    }
                    setVAChild(boardViewAnimator, BOARD_ANIMATOR_BOARD);
                } else {
                    // Sets the pass, swap, play or clean label first; the branches below then
                    // change only what they need.
                    refreshMoveInfoInActionButton(nextLocalPlayer);
                    if (showPause) {
                        setVAChild(boardViewAnimator, BOARD_ANIMATOR_AD);
                        setVAChild(handViewAnimator, HAND_ANIMATOR_PAUSE);
                    } else if (currentLocalPlayer == nextLocalPlayer) {
                        handView.setPlayer(nextLocalPlayer);
                        setVAChild(handViewAnimator, HAND_ANIMATOR_TILES);
                        setVAChild(boardViewAnimator, BOARD_ANIMATOR_BOARD);
                        boardView.setPlacedTilesVisible(true);
                    } else {
                        nextPlayerView.setText(getString(R.string.next_player, nextLocalPlayer.getName()));
                        setVAChild(boardViewAnimator, BOARD_ANIMATOR_AD);
                        setVAChild(handViewAnimator, HAND_ANIMATOR_NEXT_PLAYER);
                        actionButton.setEnabled(true);
                        actionButton.setText(R.string.action_ready);
                    }
                }
            } else {
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Player winner = game.getWinner();
                if (winner != null) {
                    gameEndView.setText(getString(R.string.end_game_winner, winner.getName()));
                } else {
                    gameEndView.setText(R.string.end_game_draw);
                }
				setVAChild(boardViewAnimator, BOARD_ANIMATOR_BOARD);
				setVAChild(handViewAnimator, HAND_ANIMATOR_END_GAME);
				// A rematch needs either a local server or an online match.
				actionButton.setEnabled(isServerAvailable || isOnline);
				actionButton.setText(R.string.end_game_rematch);
                Button backToLobbyButton = (Button) handViewAnimator.getChildAt(HAND_ANIMATOR_END_GAME).findViewById(R.id.backToLobbyButton);
                // Back to lobby is shown only offline with a local server.
                backToLobbyButton.setVisibility(isOnline ? View.GONE : isServerAvailable ? View.VISIBLE : View.GONE);
            }
        }
	}

    /**
     * A spectator has no local players. With no service bound this is false.
     */
    private boolean isSpectator() {
        return clientService != null && clientService.getLocalPlayerNames().isEmpty();
    }

    /**
     * Walks the seats starting at the current player and returns the first local player who still
     * has game time, or any local player when game time is unlimited. Example: players A, B, C
     * with C current and A, B local are visited C, A, B, so A is returned unless A's time is up.
     * Returns null once the game is over.
     */
    private Player findNextLocalPlayer() {
        if (game.isInProgress()) {
            List<Player> players = game.getPlayers();
            Player currentPlayer = game.getCurrentPlayer();
            int start = players.indexOf(currentPlayer);
            Player firstLocal = null;
            for (int i = 0; i < players.size(); ++i) {
				Player p = players.get((start + i) % players.size());
                if (clientService.isLocal(p)) {
                    if (firstLocal == null) {
                        firstLocal = p;
                    }
                    if (game.getSettings().getGameTime() == 0 || p.getGameTimeLeft() > 0) {
                        return p;
                    }
                }
            }
            
            // When every local player is out of time, the shown player is kept if there is one,
            // otherwise the first local player met in the walk.
            if (currentLocalPlayer != null) {
                return currentLocalPlayer;
            }
            return firstLocal;
        }
        return null;
    }

    /**
	 * Updates the available players and notifies about the disconnected ones.
	 */
	private void refreshPlayers() {
        // The set is copied before the scoreboard gets the new names, so the players who left can
        // be worked out afterwards.
        HashSet<String> previousAvailablePlayers = new HashSet<String>(scoreboardView.getAvailablePlayers());
        scoreboardView.setAvailablePlayers(clientService.getPlayerNames());
        // Only a change in the number of names triggers the notice; the lost players are the old
        // names minus the current ones.
        if (previousAvailablePlayers.size() != clientService.getPlayerNames().size()) {
            Set<String> lostPlayers = previousAvailablePlayers;
            lostPlayers.removeAll(clientService.getPlayerNames());
            String message = String.format(getString(R.string.players_disconnected), TextUtils.join(", ", lostPlayers));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // With nobody left, a dialog offers only to close the game.
            if (clientService.getPlayerNames().isEmpty()) {
                showDialog(DIALOG_NO_MORE_PLAYERS);
            }
        }
    }

	/**
	 * currentPlayerTimeElapsed comes from MESSAGE_TIME_TICK, or is 0 when a turn ends. The
	 * remaining move time is capped by the remaining game time: move time 60, elapsed 50 and game
	 * time left 58 give min(10, 8) = 8.
	 */
	private void refreshTimers(int currentPlayerTimeElapsed) {
		int moveTime = game.getSettings().getMoveTime();
        if (moveTime > 0) {
            int timeLeft = moveTime - currentPlayerTimeElapsed;
            if (game.getCurrentPlayer() != null && game.getSettings().getGameTime() > 0) {
                timeLeft = Math.min(timeLeft, game.getCurrentPlayer().getGameTimeLeft() - currentPlayerTimeElapsed);
            }
            timeLeftView.setText(Util.timeToString(timeLeft));
            // At 12 or less the warning icon appears on even values only, so the timer alternates
            // between icons each tick: 12 warns, 11 is normal, 10 warns, and so on.
            boolean warning = timeLeft <= 12 && timeLeft % 2 == 0;
            timeLeftView.setBackgroundResource(warning ? R.drawable.ic_timer_warning : R.drawable.ic_timer);
        }
        scoreboardView.updateGameTime(currentPlayerTimeElapsed);
    }

	/**
	 * With nothing placed the button offers pass, or pass/swap when swapping is possible.
	 * Otherwise it offers play with the score from checkMove, or clean when the placement is
	 * invalid or forceClean is set. The button is enabled only when the given player is to move.
	 */
	private void refreshMoveInfoInActionButton(Player nextLocalPlayer) {
		synchronized (game) {
			List<PlacedTileInfo> placedTiles = boardView.getPlacedTiles();
            if (placedTiles.isEmpty()) {
				actionButton.setEnabled(game.isInProgress() && game.getCurrentPlayer() == nextLocalPlayer);
				actionButton.setText(getString(game.canSwapTiles() ? R.string.action_pass_swap : R.string.action_pass));
            } else {
				// checkMove with false and null is used here only for the score; a negative result
				// means the placement is not a valid move.
				currentScore = game.checkMove(placedTiles, false, null);
				if (currentScore >= 0 && !forceClean) {
					actionButton.setEnabled(game.isInProgress() && game.getCurrentPlayer() == nextLocalPlayer);
					actionButton.setText(getString(R.string.action_play, currentScore));
                } else {
					// Clearing is always allowed, even while another player is to move.
					actionButton.setEnabled(true);
					actionButton.setText(R.string.action_clean);
				}
            }
			// While a pause screen is up, only a device holding the current player can press
			// ready, whatever was set above.
			if (showPause) {
                if (clientService.isLocal(game.getCurrentPlayer())) {
					actionButton.setEnabled(true);
					actionButton.setText(R.string.action_ready);
                } else {
					actionButton.setEnabled(false);
					actionButton.setText("");
				}
            }
        }
    }

    @SuppressWarnings("NewApi")
	private void onTurnFinished() {
        messageHandler.obtainMessage(MESSAGE_UPDATE_LAST_EVENT_TURN).sendToTarget();
		// If the game ended or this device made the move, the drag is cancelled, the board cleared
		// and the hand refilled. For another player's move, only placed tiles that now clash go
		// back to the hand, and the device vibrates at most once a second.
		if (!game.isInProgress() || clientService.isLocal(game.getPreviousPlayer())) {
            ((DragAndDropView)findViewById(R.id.dragDropParent)).getDragAndDropManager().cancelDrag();
            boardView.clearPlacedTiles();
            handView.refill();
        } else if (!isSpectator()) {
            List<Tile> returningTiles = boardView.clearConflictingPlacedTiles();
            handView.refill(returningTiles);
            if (vibrator != null && System.currentTimeMillis() - lastVibrationTime > 1000) {
                lastVibrationTime = System.currentTimeMillis();
            	vibrator.vibrate(250);
            }
        }
        if (game.isInProgress()) {
            // When the local player is now to move and no pause is needed, readiness is reported
            // at once. Otherwise a hand-over pause is scheduled if pauses are on or the device is
            // shared.
            if (canManagePause(true) && !showPause) {
                clientService.playerReady();
            } else if (game.isInProgress() && (game.getSettings().isPauseEnabled() || clientService.getLocalPlayerNames().size() > 1)) {
                showPauseDelayed();
            }
        }

        // The timer display restarts from a full move time before the views are rebuilt.
        refreshTimers(0);
        refreshViews();
        showLastMove();
		dismissDialogSafe(DIALOG_WAITING);
	}

    /**
     * Schedules the pause screen 2000 ms later, or 5000 ms in online games. The message carries
     * the current pauseCount, so starting another pause in the meantime makes it stale.
     */
    private void showPauseDelayed() {
        if (!showPause) {
            isPauseScheduled = true;
            android.os.Message message = messageHandler.obtainMessage(MESSAGE_GAME_PAUSE, pauseCount, 0);
            messageHandler.sendMessageDelayed(message, isOnline ? MESSAGE_GAME_PAUSE_DELAY_LONG : MESSAGE_GAME_PAUSE_DELAY);
        }
    }

    /**
     * A new pause needs the activity not to be finishing, the pause conditions of canManagePause
     * to hold, and no pause already scheduled.
     */
    private boolean canInitPause() {
        return !isFinishing() && canManagePause() && !isPauseScheduled;
    }

    /**
     * Only a pause that was scheduled but not yet shown is dropped silently; a shown pause waits
     * for the player's ready.
     */
    private void cancelPause() {
        if (canManagePause() && isPauseScheduled && !showPause) {
            isPauseScheduled = false;
            clientService.playerReady();
        }
    }

	private boolean canManagePause() {
		return canManagePause(false);
	}

	/**
	 * With ignoreDisabledPause false, the game must have pauses enabled. With true, it only
	 * requires pauses to be disabled or the screen to be active. Both forms need a running,
	 * non-cancelled game, no pending server reply, the shown local player to be current with time
	 * left, no verification and no lost connection.
	 */
	private boolean canManagePause(boolean ignoreDisabledPause) {
		return game != null && clientService != null && !clientService.isWaitingForServerResponse() &&
            !clientService.isMatchCanceled() &&
            (!ignoreDisabledPause || !game.getSettings().isPauseEnabled() || isActive) &&
            game != null && (ignoreDisabledPause || game.getSettings().isPauseEnabled()) &&
            game.isInProgress() && currentLocalPlayer != null && currentLocalPlayer == game.getCurrentPlayer() &&
            (currentLocalPlayer.getGameTimeLeft() > 0 || game.getSettings().getGameTime() == 0) &&
            !verificationManager.isVerificationPhase() && !isConnectionLost();
	}

	/**
	 * A reconnect in progress and a wait for missing devices both count as a lost connection.
	 */
	private boolean isConnectionLost() {
		return reconnectPhase || missingDevices != null;
	}

	public void onPlacedTilesStateChange(BoardView bv) {
		// Any placement change ends the clean-only state that INVALID_PLAY set.
		forceClean = false;
		refreshViews();
	}

	/**
	 * Shared by the action button and the back-to-lobby button; after the game they are told apart
	 * by the view passed in. During a game, the button is handled only while enabled.
	 */
	public void onActionButtonClick(View view) {
        if (game == null) {
			return;
		}
        if (clientService.isMatchCanceled()) {
            Toast.makeText(this, R.string.online_rematch_canceled, Toast.LENGTH_LONG).show();
		} else if (!game.isInProgress()) {    // this is rematch or back to lobby button
            // Any view other than the action button counts as back to lobby.
            boolean rematch = view == actionButton;
            if (rematch) {
				// An online rematch is delegated to the service, and the activity closes with
				// RESULT_REMATCH for its caller to handle.
				if (isOnline) {
					((OnlineClientService)clientService).rematch();
					setResult(OnlineClientService.RESULT_REMATCH);
					finish();
                    return;
                }
                // Offline, the local server starts a new game. Its START_GAME message then
                // reinitialises this screen.
                ServerServiceInvoker.invoke(this, new DefaultAction() {
					@Override
					protected void doExecute(ServerService serverService) {
						serverService.startGame(null);
					}
				});
            } else {
                ServerServiceInvoker.invoke(this, new DefaultAction() {
					@Override
					protected void doExecute(ServerService serverService) {
						serverService.backToLobby();
					}
				});
            }
        } else if (actionButton.isEnabled()) {
            // Disabled right away so a second tap cannot act twice; the next refreshViews sets it
            // again from the game state.
            actionButton.setEnabled(false);
            if (verificationManager.isVerificationPhase()) {
                Player verifyingPlayer = game.getPreviousPlayer();
                if (currentLocalPlayer == verifyingPlayer) {
                    // Only the action button accepts; any other view routed here during
                    // verification sends a rejection.
                    boolean accepted = view == actionButton;
					verificationManager.makeDecision(accepted);
					boardView.stopBlinking();
					showDialog(DIALOG_WAITING);
                } else {
					// Hand-over to the local verifier: the verifier becomes the shown player, and
					// the countdown starts now rather than when the move arrived.
					currentLocalPlayer = verifyingPlayer;
					verificationManager.startVerification(null);
					boardView.blink(verificationManager.moveToVerify, -1);
                    refreshViews();
                }
            } else if (showPause && currentLocalPlayer == game.getCurrentPlayer()) {
				clientService.playerReady();
            } else if ((forceClean && currentLocalPlayer == game.getCurrentPlayer()) || (currentScore < 0 && !boardView.getPlacedTiles().isEmpty())) {
				boardView.clearPlacedTiles();
				handView.refill();
                refreshMoveInfoInActionButton(currentLocalPlayer);
				forceClean = false;
            } else if (currentLocalPlayer == game.getCurrentPlayer()) {
                if (boardView.getPlacedTiles().isEmpty()) {
					// With nothing placed the player is asked to pass, or to pass or swap when
					// swapping is possible.
					showDialog(game.canSwapTiles() ? DIALOG_SWAP_TILES : DIALOG_PASS);
                } else {
					makeMove();
                }
            } else {
                currentLocalPlayer = findNextLocalPlayer();
                if (currentLocalPlayer == game.getCurrentPlayer()) {
					clientService.playerReady();
                } else {
                    refreshViews();
                }
                showLastMove();
            }
        }
	}

	/**
	 * Online timed games without pauses ask for confirmation while it is this player's turn.
	 * Offline games ask while the game is running or not yet loaded. Otherwise the local server is
	 * stopped, or the client disconnects, and the activity finishes.
	 */
	private void exitGame() {
		if (isOnline && game != null) {
			Settings s = game.getSettings();
            if ((s.getMoveTime() > 0 || s.getGameTime() > 0) && !s.isPauseEnabled()) {
				if (clientService.isLocal(game.getCurrentPlayer()) && !clientService.isMatchCanceled()) {
					showDialog(DIALOG_EXIT);
					return;
				}
			}
		}

		if (!isOnline && (game == null || game.isInProgress())) {
			showDialog(DIALOG_EXIT);
		} else if (isServerAvailable) {
            ServerServiceInvoker.invoke(this, new DefaultAction() {
				@Override
				protected void doExecute(ServerService serverService) {
					serverService.stopSelf();
				}
			});
            finish();
		} else {
            if (clientService != null) {
                clientService.disconnect();
            }
            finish();
        }
	}

    @Override
    public void finish() {
        // Detaches the handler so the service stops posting to a finishing activity.
        if (clientService != null) {
            clientService.setGUIHandler(null);
        }
        super.finish();
    }

    /**
     * Blinks the stored last move and peeks the history only when the shown local player is the
     * one to act, or for a spectator; otherwise the blink is kept for after the hand-over.
     */
    private void showLastMove() {
        if (findNextLocalPlayer() == currentLocalPlayer || isSpectator()) {
			if (moveToBlink != null) {
				boardView.blink(moveToBlink, BLINK_TIME);
				moveToBlink = null;
			}
            historyView.peep(BLINK_TIME);
        }
	}

	private void makeMove() {
        List<PlacedTileInfo> placedTiles = boardView.getPlacedTiles();
        for (PlacedTileInfo ptInfo : placedTiles) {
			Tile tile = ptInfo.getTile(); 
			// A '\0' letter marks a blank tile with no letter chosen. The dialog fills one blank,
			// and onDismiss calls makeMove again, so multiple blanks are handled one dialog at a
			// time.
			if (tile.getLetter() == '\0') {
                showDialog(DIALOG_SUBSTITUTE_LETTER);
                return;
            }
        }
		// The waiting dialog stays up until the service answers, which closes it through
		// onTurnFinished, the MOVE handler or an ERROR message.
		showDialog(DIALOG_WAITING);
        sendMove(Move.createPlayMove(placedTiles));
	}

	/**
	 * When time runs out without auto-play, any open move dialog is closed and a pass is sent.
	 * With auto-play, an open letter or swap dialog leaves the decision to onDismiss. Otherwise
	 * the placed tiles are played if valid, or a pass is sent.
	 */
	private void onTimeUp() {
		if (!game.getSettings().isAutoPlayOnTimeUp()) {
            dismissDialogSafe(DIALOG_PASS);
			dismissDialogSafe(DIALOG_SWAP_TILES);
			dismissDialogSafe(DIALOG_SUBSTITUTE_LETTER);
			showDialog(DIALOG_WAITING);
			sendMove(Move.createPassMove());
        } else if (isDialogShowing(DIALOG_SUBSTITUTE_LETTER) || isDialogShowing(DIALOG_SWAP_TILES)) {
            // currently chosing letter or tiles
            passOnDismiss  = true;
        } else {
            if (isDialogShowing(DIALOG_PASS)) {
                dismissDialogSafe(DIALOG_PASS);
            } else if (!isDialogShowing(DIALOG_EXIT) && !isDialogShowing(DIALOG_BACK_TO_LOBBY) && !isDialogShowing(DIALOG_WAITING)) {
                // Only logs which other dialogs are open; it does not block the move.
                for (int i = 1; i < DIALOGS_ARRAY_SIZE; i++) {
                    if (isDialogShowing(i)) {
                        Log.w(TAG, "OnTimeUp called while dialog: " + i + " shown");
                    }
                }
            }
            // make new move
            List<PlacedTileInfo> placedTiles = boardView.getPlacedTiles();
            List<Move> history = game.getHistory();
            // A placement equal to the last move's tiles is not played again; a pass is sent
            // instead.
            if (!history.isEmpty() && placedTiles.equals(history.get(history.size() - 1).getPlacedTiles())) {
                // repeated move - pass move
                showDialog(DIALOG_WAITING);
                sendMove(Move.createPassMove());
            } else if (game.checkMove(placedTiles, false, null) >= 0) {
                // make a move
                for (PlacedTileInfo ptInfo : placedTiles) {
					// If the played tiles contain an unset blank, makeMove opens the letter
					// dialog, and cancelling that dialog will then send a pass.
					if (ptInfo.getTile().getLetter() == '\0') {
                        passOnDismiss = true;
                    }
                }
                makeMove();
            } else {
                // pass move
                showDialog(DIALOG_WAITING);
                sendMove(Move.createPassMove());
			}
		}
	}

    /**
     * Sends at most one move per turn. With lastEventTurn 7 and sentMoveTurn 6 the move is sent
     * and sentMoveTurn becomes 7. A second attempt in turn 7 is refused, and its waiting dialog is
     * closed.
     */
    private void sendMove(Move move) {
        if (sentMoveTurn >= lastEventTurn) {
            Log.w(TAG, "trying to send many moves in turn " + lastEventTurn + "! (" + move + ")");
            dismissDialogSafe(DIALOG_WAITING);
        } else {
            clientService.move(move);
            sentMoveTurn = lastEventTurn;
        }
    }
	
	/**
	 * Accepts only ids below DIALOGS_ARRAY_SIZE; a slot is null until its dialog has been created.
	 */
	private boolean isDialogShowing(int dialogId) {
		return dialogInstances[dialogId] != null && dialogInstances[dialogId].isShowing();
	}

    /**
     * dismissDialog throws IllegalArgumentException for an id never shown with showDialog. That
     * case is ignored so callers can dismiss without checking first.
     */
    private void dismissDialogSafe(int dialogID) {
        try {
            dismissDialog(dialogID);
        } catch (IllegalArgumentException e) {
            // dialog didn't exist
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
		// The dialog for each id is built once and reused by the framework; onPrepareDialog
		// updates its contents before each showing.
		Dialog dialog = null;
		try {
            switch(id) {
				case DIALOG_SUBSTITUTE_LETTER: {
					dialog = new SubstituteLetterDialog(this);
					// The letter, swap and pass dialogs all report to onDismiss, which decides
					// what to send and refreshes the views.
					dialog.setOnDismissListener(this);
                    break;
                }
                case DIALOG_SWAP_TILES: {
                    dialog = new SwapTilesDialog(this);
                    dialog.setOnDismissListener(this);
                    break;
                }
                case DIALOG_PASS: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.pass_dialog_title);
                    builder.setMessage(R.string.pass_dialog_message);
                    builder.setPositiveButton(R.string.action_pass, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(DIALOG_WAITING);
                            GameActivity.this.sendMove(Move.createPassMove());
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    dialog = builder.create();
                    dialog.setOnDismissListener(this);
                    break;
                }
                case DIALOG_WAITING: {
                    ProgressDialog waitingDialog = new ProgressDialog(this);
                    waitingDialog.setMessage(getString(R.string.waiting_message));
                    waitingDialog.setIndeterminate(true);
                    waitingDialog.setCanceledOnTouchOutside(false);
                    // The waiting dialog cannot be dismissed by touching outside it, so the back
                    // key is routed to exitGame to let the player leave.
                    waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                exitGame();
								return true;
                            }
                            return false;
                        }
                    });
                    dialog = waitingDialog;
                    break;
                }
                case DIALOG_EXIT: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.exit_dialog_title);
                    builder.setMessage(isOnline ? R.string.exit_online_dialog_message : R.string.exit_dialog_message);
                    builder.setPositiveButton(R.string.exit_game, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With a local server the whole server is force-stopped. Otherwise
                            // this client disconnects and any reconnect search is stopped.
                            if (isServerAvailable) {
                                ServerServiceInvoker.invoke(GameActivity.this, new DefaultAction() {
									@Override
									protected void doExecute(ServerService serverService) {
										serverService.forceStop();
									}
                                });
                            } else {
								GameActivity.this.clientService.disconnect();
								if (searchingService != null) {
                                    searchingService.stopSearching();
                                }
							}
							GameActivity.this.finish();
						}
					});
                    // Cancel goes through dialog.cancel, so the cancel listener below runs and
                    // brings back the reconnecting or missing-devices dialog this exit prompt may
                    // have covered.
                    builder.setNegativeButton(R.string.cancel, canceller);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (reconnectPhase) {
								showDialog(DIALOG_RECONNECTING);
                            } else if (missingDevices != null) {
                                showDialog(DIALOG_DEVICES_MISSING);
							}
                        }
                    });
                    dialog = builder.create();
                    break;
                }
                case DIALOG_RECONNECTING: {
                    ProgressDialog reconnectDialog = new ProgressDialog(this);
                    reconnectDialog.setTitle(R.string.connection_lost_title);
                    reconnectDialog.setMessage(getString(R.string.connection_lost_message));
                    // The reconnect dialog cannot be cancelled with back; its button leads to
                    // exitGame instead.
                    reconnectDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitGame();
                        }
                    });
                    reconnectDialog.setIndeterminate(true);
                    reconnectDialog.setCancelable(false);
                    dialog =  reconnectDialog;
                    break;
                }
                case DIALOG_SERVER_CLOSED:
				case DIALOG_CONNECTION_LOST:
				case DIALOG_NO_MORE_PLAYERS:
				{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// One builder serves three cases. Server closed and connection lost share a
					// title and differ in message, and no more players has its own title and
					// message. Every case ends the activity on OK.
					boolean disconnected = id != DIALOG_NO_MORE_PLAYERS; 
					builder.setTitle(disconnected ? R.string.disconnected_title : R.string.no_more_players_title);
					builder.setMessage(disconnected ? (id == DIALOG_CONNECTION_LOST ? R.string.disconnected_lost_message : R.string.disconnected_closed_message) : R.string.no_more_players_message);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setCancelable(false);
					dialog = builder.create();
					break;
                }
                case DIALOG_DEVICES_MISSING: {
                    ProgressDialog devicesMissingDialog = new ProgressDialog(this);
                    devicesMissingDialog.setTitle(R.string.connection_lost_title);
                    devicesMissingDialog.setIndeterminate(true);
                    // The host, with the server available, can stop waiting only through a
                    // confirmation. A client leaves by cancelling, which calls exitGame.
                    if (isServerAvailable) {
                        devicesMissingDialog.setCancelable(false);
                        devicesMissingDialog.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialog(DIALOG_RECONNECT_CANCEL);
                            }
                        });
                    } else {
                        devicesMissingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                exitGame();
                            }
                        });
                    }
                    dialog = devicesMissingDialog;
                    break;
                }
                case DIALOG_RECONNECT_CANCEL: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.reconnect_stop_confirm);
                    builder.setMessage(R.string.reconnect_stop_message);
                    builder.setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks the local server to stop waiting for missing devices.
                            ServerServiceInvoker.invoke(GameActivity.this, new DefaultAction() {
                                @Override
                                protected void doExecute(ServerService serverService) {
                                    serverService.stopReconnect();
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, canceller);
                    // Backing out of the stop confirmation returns to the missing-devices dialog
                    // if the wait is still on.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (missingDevices != null) {
                                showDialog(DIALOG_DEVICES_MISSING);
                            }
                        }
                    });
                    dialog = builder.create();
                    break;
                }
                case DIALOG_BACK_TO_LOBBY: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.back_to_lobby_question);
                    builder.setMessage(R.string.exit_dialog_message);
					builder.setPositiveButton(R.string.back_to_lobby_confirm_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							// With a local server the return goes through the server; its
							// BACK_TO_LOBBY message then finishes this activity.
							if (isServerAvailable) {
                                ServerServiceInvoker.invoke(GameActivity.this, new DefaultAction() {
									@Override
									protected void doExecute(ServerService serverService) {
										serverService.backToLobby();
									}
								});
							} else {
                                finish();
                            }
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
                    dialog = builder.create();
                    break;
                }
                case DIALOG_MATCH_CANCELED: {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.end_game_canceled);
                    String message = getString(R.string.match_canceled_message);
                    builder.setMessage(message);

					// The message set here is a default; onPrepareDialog replaces it with the
					// declining participant's name when one is known.
					builder.setPositiveButton(R.string.ok, null);
					builder.setCancelable(false);

					dialog = builder.create();
					break;
				}
                case DIALOG_SHOW_SETTINGS: {
                    // Settings may be null when the dialog is opened before a game is loaded.
                    dialog = new ShowSettingsDialog(this, game != null ? game.getSettings() : null);
                    break;
                }
                default:
                    dialog = super.onCreateDialog(id);
            }
            
            return dialog;
		} finally {
			// Runs even if creation throws, in which case null is stored. Ids outside the array
			// are not recorded.
			if (id > 0 && id < dialogInstances.length) {
				dialogInstances[id] = dialog;
			}
		}
	}

    @SuppressWarnings("NewApi")
    @Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Called before every showing of a created dialog, so contents follow the current
		// placement, hand and missing devices.
		switch (id) {
			case DIALOG_SUBSTITUTE_LETTER: {
				if (clientService != null) {
					List<PlacedTileInfo> placedTiles = boardView.getPlacedTiles();
					// The letter dialog shows the main word formed by the placement and offers
					// letters from the tile set of the game's language.
					String word = game.getMainWord(placedTiles);
					SubstituteLetterDialog slDialog = (SubstituteLetterDialog) dialog;
					slDialog.setWord(word);
					slDialog.setTileSet(TileSet.getTileSet(game.getSettings().getLanguage()));
				}
				break;
            }
            case DIALOG_SWAP_TILES: {
                if (clientService != null) {
                    ((SwapTilesDialog) dialog).setTiles(handView.getTiles());
				}
				break;
            }
            case DIALOG_DEVICES_MISSING: {
                // Player names from all missing devices are listed. If none are known, the number
                // of missing devices is shown instead.
                if (missingDevices != null) {
                    List<String> missingPlayers = new ArrayList<String>();
                    for (List<String> devicePlayers : missingDevices.values()) {
                        missingPlayers.addAll(devicePlayers);
                    }
                    String message;
                    if (!missingPlayers.isEmpty()) {
                        message = String.format(getString(R.string.connection_lost_missing_players), TextUtils.join(", ", missingPlayers));
                    } else {
                        message = String.format(getString(R.string.connection_lost_missing_devices), missingDevices.size());
                    }
                    message += getString(R.string.connection_lost_message);
                    ((ProgressDialog) dialog).setMessage(message);
                }
                break;
            }
            case DIALOG_MATCH_CANCELED: {
                final TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                // The bundle comes from showMatchCancelledDialog; without a participant name the
                // generic message is shown.
                final String guiltyParticipant = args.getString(DIALOG_BUNDLE_GUILTY_PARTICIPANT);
                if (guiltyParticipant != null) {
                    messageView.setText(getString(R.string.match_declined, guiltyParticipant));
                } else {
                    messageView.setText(R.string.match_canceled_message);
                }
                break;
            }
        }
	}

	/**
	 * Common dismiss handler for the letter, swap and pass dialogs. passOnDismiss is taken and
	 * cleared first, so it affects only this one dismissal.
	 */
	public void onDismiss(DialogInterface dialog) {
        if (clientService == null) {
			return;
		}
        boolean wasPassOnDismiss = passOnDismiss;
        passOnDismiss = false;
        if (dialog instanceof SubstituteLetterDialog) {
			SubstituteLetterDialog slDialog = (SubstituteLetterDialog) dialog;
            if (!slDialog.wasCanceled()) {
				// The chosen letter fills the first unset blank, and makeMove then either sends
				// the move or reopens the dialog for the next blank. In that case the pending pass
				// is carried over to the new dialog.
				boardView.substituteFirstBlank(slDialog.getSelectedLetter());
				makeMove();
                 if (wasPassOnDismiss && isDialogShowing(DIALOG_SUBSTITUTE_LETTER)) { // another blank still needs a letter
                     passOnDismiss = true;
                 }
            } else {
				// On cancel, all blanks placed in this turn lose their letters. If time had
				// already run out, a pass is sent.
				boardView.resetPlacedBlanks();
				// timeout passed while in dialog and decided to pass
				if (wasPassOnDismiss) {
	                showDialog(DIALOG_WAITING);
	                sendMove(Move.createPassMove());
	            }
            }
        } else if (dialog instanceof SwapTilesDialog) {
            List<Tile> selectedTiles = ((SwapTilesDialog) dialog).getSelectedTiles();
            // Null means the swap dialog was cancelled. An empty selection is sent as a pass, and
            // a non-empty one as a swap.
            if (selectedTiles != null) {
                showDialog(DIALOG_WAITING);
                if (selectedTiles.isEmpty()) {
                    sendMove(Move.createPassMove());
                } else {
                    sendMove(Move.createSwapTilesMove(selectedTiles));
                }
            } else if (wasPassOnDismiss) {        // timeout passed while in dialog and decided to pass
                showDialog(DIALOG_WAITING);
                sendMove(Move.createPassMove());
            }
        }
        // Refreshes after every dismiss, including the pass dialog's plain cancel.
        refreshViews();
    }

	public void onBackPressed() {
		// Ignores back while finishing, so exit logic does not run twice.
		if (!isFinishing()) {
			exitGame();
        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.game_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("InlinedApi")
    private boolean isLargeScreen() {
        // Large and extra-large count as large; this also decides which view anchors the top bar
        // in onCreate.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Also called by onPopupMenuClicked for the popup, so both menus show the same items.
        // Pause appears only when a new pause can start, and ready only while a pause is shown.
        menu.findItem(R.id.pause_game).setVisible(canInitPause() && !showPause);
        menu.findItem(R.id.ready).setVisible(canManagePause() && showPause);
        menu.findItem(R.id.back_to_lobby).setVisible(isServerAvailable);
        menu.findItem(R.id.shuffle).setVisible((!isLargeScreen() && !isSpectator() && !showPause));
        return super.onPrepareOptionsMenu(menu);
    }

	public void onShuffleClicked(View view) {
		shuffleTiles();
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPopupMenuClicked(@SuppressWarnings("UnusedParameters") View view) {
        if (popupMenu != null) {
            onPrepareOptionsMenu(popupMenu.getMenu());
            popupMenu.show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Without a hardware menu key the popup exists, and a menu key event, if one arrives,
        // opens it.
        if (keyCode == KeyEvent.KEYCODE_MENU && popupMenu != null) {
            onPopupMenuClicked(null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
	    	// Unlike onPause, this shows the pause at once rather than scheduling it.
	    	case R.id.pause_game: {
	            if (canInitPause()) {
	                pauseCount++;
	                clientService.pause();
	                showPause = true;
	                refreshViews();
	            }
	            break;
	    	}
	    	case R.id.ready: {
	            if (canManagePause()) {
	            	clientService.playerReady();
	            }
	            break;
	    	}
	        case R.id.shuffle:
	        	shuffleTiles();
	            break;
	        case R.id.settings:
	        	showDialog(DIALOG_SHOW_SETTINGS);
	        	break;
	        case R.id.back_to_lobby:
	        	showDialog(DIALOG_BACK_TO_LOBBY);
	        	break;
	        case R.id.exit_game:
				exitGame();
				break;
            default:
	            result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}

    /**
     * Wraps a server action with the waiting dialog, shown before doExecute and dismissed right
     * after it returns.
     */
    private abstract class DefaultAction implements ServerServiceInvoker.Action {

        @Override
        public void execute(ServerService serverService) {
            showDialog(DIALOG_WAITING);
            doExecute(serverService);
            dismissDialogSafe(DIALOG_WAITING);
        }

        protected abstract void doExecute(ServerService serverService);
    }

    /**
     * Set through ActivityStarter.setHandler; onActivityResult forwards every result to it when
     * one is set.
     */
    private ResultHandler resultHandler;
	private SwingGestureRecognizer swingGestureRecognizer;

	@Override
	public void setHandler(ResultHandler handler) {
		resultHandler = handler;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultHandler != null) {
			resultHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * Listens to the accelerometer and reports a swing when accumulated movement stays above
     * SWING_THRESHOLD for more than GESTURE_TIME milliseconds, then starts over.
     */
    public class SwingGestureRecognizer implements SensorEventListener {

        /**
         * Milliseconds the stored swing must stay above the threshold before a swing is reported.
         */
        private static final int GESTURE_TIME = 300;
        private static final int SWING_THRESHOLD = 1500;
        /**
         * Amount subtracted from storedSwing per millisecond, so slow or small motion drains away
         * instead of adding up.
         */
        private static final int COOLDOWN_RATE = 8;
        private long lastUpdate;
        private long swingStart;
        private SensorManager sensorManager;
        private Sensor accelerometer;
        /**
         * Running average of the acceleration on each axis; a swing is measured as the deviation
         * from it.
         */
        private double avgX;
        private double avgY;
        private double avgZ;
        /**
         * Accumulated deviation times elapsed milliseconds, reduced by COOLDOWN_RATE per
         * millisecond and never below zero.
         */
        private double storedSwing;

        @SuppressWarnings("serial")
        public class AccelerometerNotSupportedException extends Exception {}

        public SwingGestureRecognizer(Context context) throws AccelerometerNotSupportedException {
            Object systemService = context.getSystemService(Context.SENSOR_SERVICE);
            if (systemService == null) {
                throw new AccelerometerNotSupportedException();
            }
            sensorManager = (SensorManager) systemService;

            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null) {
                throw new AccelerometerNotSupportedException();
            }
            // Listening starts on construction; onResume registers again and onPause unregisters.
            sensorManager.registerListener(this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void resumeRecognizing() {
            sensorManager.registerListener(this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void stopRecognizing() {
            sensorManager.unregisterListener(this);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            long currentTime = System.currentTimeMillis();
            long measurementTime = currentTime - lastUpdate;
            lastUpdate = currentTime;
            // On the first event lastUpdate is 0, so the elapsed time equals the clock itself. The
            // averages are then just seeded and nothing is measured.
            if (measurementTime == currentTime) {
                avgX = x;
                avgY = y;
                avgZ = z;
                return;
            }

            double dx = x - avgX;
            double dy = y - avgY;
            double dz = z - avgZ;
            // Deviation from the running average, weighted by the milliseconds since the last
            // event.
            double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) * measurementTime;
            storedSwing += speed;
            // Example: a deviation of 12 over 50 ms adds 600 and drains 400, a gain of 200, so
            // after about 8 such events the threshold of 1500 is reached. A deviation below 8
            // never accumulates.
            storedSwing = Math.max(storedSwing - measurementTime * COOLDOWN_RATE, 0);
            // Averaging weight: 50 ms between events gives 0.2, and a gap of 250 ms or more
            // replaces the average entirely.
            double ratio = Math.min(measurementTime / 250.0, 1);
            avgX = avgX * (1 - ratio) + x * ratio;
            avgY = avgY * (1 - ratio) + y * ratio;
            avgZ = avgZ * (1 - ratio) + z * ratio;

            // Falling below the threshold restarts timing. The first event above it marks the
            // start, and a swing fires once the level has held for more than GESTURE_TIME.
            if (storedSwing < SWING_THRESHOLD) {
                swingStart = 0;
            } else if (swingStart == 0) {
                swingStart = currentTime;
            } else {
                long swingTime = currentTime - swingStart;
                if (swingTime > GESTURE_TIME) {
                    onSwingRecognized();
                    storedSwing = 0;
                    swingStart = 0;
                }
            }
        }

        public void onSwingRecognized() {
            // Shuffles only while the tile hand is displayed and the activity is alive, with a
            // short vibration as feedback.
            if (handViewAnimator.getDisplayedChild() == HAND_ANIMATOR_TILES && !isDestroyed) {
                shuffleTiles();
                if (vibrator != null) {
                    vibrator.vibrate(100);
                }
                Log.d(TAG, "Tiles shuffled.");
            }
        }
    }

    /**
     * Placed tiles go back to the hand first, so the whole hand takes part in the shuffle.
     */
    private void shuffleTiles() {
        boardView.clearPlacedTiles();
        handView.refill();
        handView.shuffleTiles();
        refreshViews();
    }

	private ServiceConnection clientServiceConnection = new ServiceConnection() {
		// After binding, the game is loaded first, then queued messages are replayed against it,
		// and only then is the handler given to the service for new messages.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Binding completed after onDestroy, so it is released without touching the views.
			if (isDestroyed) {
				unbindService(this);
				return;
			}
            ClientService.ServiceBinder binder = (ClientService.ServiceBinder) service;
            clientService = binder.getService();
            initGame();

            // The queued copies are handled directly. clientService is now set, so they are not
            // queued again, and each copy is recycled afterwards.
            for (android.os.Message msg : unhandledMessages) {
                messageHandler.handleMessage(msg);
                msg.recycle();
            }
            unhandledMessages.clear();
            // Ends a pause scheduled before binding that was never shown, now that the service can
            // be told the player is ready.
            cancelPause();
            clientService.setGUIHandler(messageHandler);
			if (isOnline) {
				((OnlineClientService)clientService).setViewForPopups(findViewById(android.R.id.content));
			}
		}

		public void onServiceDisconnected(ComponentName className) {}

	};

    private ServiceConnection searchingServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Reconnecting may already be over by the time this binds, for example after
            // MESSAGE_CONNECT_OK. The binding is then released.
            if (isDestroyed || !reconnectPhase) {
                unbindService(this);
                return;
            }
            GameSearchingService.ServiceBinder binder = (GameSearchingService.ServiceBinder) service;
            searchingService = binder.getService();
            searchingService.setGUIHandler(messageHandler);
            // The game's random seed serves as the session id the searching service reconnects to.
            Long sessionId = game.getSettings().getRandomSeed();
            searchingService.startReconnect(sessionId);
        }

        public void onServiceDisconnected(ComponentName name) {
        }

    };

	/** Must be used only from ui thread */
    private static final List<android.os.Message> unhandledMessages = new ArrayList<android.os.Message>();

    // Message constants
    private static final int MSG_BASE = 300;
    /**
     * Ids for messages this activity sends to itself. They are handled in the non-typed branch,
     * which is reached only for msg.what values not below Message.allMessages.length.
     */
    private static final int MESSAGE_GAME_PAUSE = MSG_BASE + 1;
    private static final int MESSAGE_UPDATE_LAST_EVENT_TURN = MSG_BASE + 2;

    /**
     * Delays in milliseconds before a scheduled pause is shown, offline and online.
     */
    private static final int MESSAGE_GAME_PAUSE_DELAY = 2000;
    private static final int MESSAGE_GAME_PAUSE_DELAY_LONG = 5000;

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        @SuppressWarnings("NewApi")
        public void handleMessage(android.os.Message msg) {
            // Before binding completes the message is copied, because the original is recycled
            // after dispatch; the copy is replayed in onServiceConnected.
            if (clientService == null) {
                unhandledMessages.add(android.os.Message.obtain(msg));
                return;
            }
            // Values below the table length are typed game messages; larger values are service or
            // activity ids handled in the second switch.
            if (msg.what < Message.allMessages.length) {
                Message.MessageType msgType = Message.allMessages[msg.what];
                switch (msgType) {
                    case PLAYERS_CHANGED: {
                        refreshPlayers();
                        break;
                    }
                    case START_GAME: {
                        // A new game forgets the shown player, so initGame picks again and a
                        // shared device starts with a hand-over.
                        currentLocalPlayer = null;
                        initGame();
                        GameActivity.this.onTurnFinished();
                        break;
                    }
                    case MOVE: {
                        Move move = (Move) msg.obj;
                        // Any move ends the verification phase that a preceding VERIFY_MOVE
                        // opened.
                        verificationManager.endVerification();
                        if (move.getType() == Move.MoveType.PLAY) {
                            boardView.stopBlinking();
                        }
                        // For a rejected play the last move is blinked again. If the rejected
                        // mover is the local current player, the board may only be cleared until
                        // the placement changes.
                        if (move.getType() == Move.MoveType.INVALID_PLAY) {
                            boardView.stopBlinking();
                            showLastMove();
                            Player currentPlayer = game.getCurrentPlayer();
                            if (clientService.isLocal(currentPlayer) && move.getPlayer().equals(currentPlayer)) {
                                forceClean = true;
                            }
                        } else {
                            // When verification is required, the move was already blinked by
                            // VERIFY_MOVE, so it is not stored again for blinking.
                            if (!game.isVerificationRequired()) {
                                moveToBlink = move.getPlacedTiles();
                            }
                        }
                        // If the turn did not advance past lastEventTurn, the move was a
                        // verification outcome. sentMoveTurn is set back one turn so the player
                        // can send another move in this same turn.
                        if (lastEventTurn >= game.getCurrentTurn() && game.isInProgress()) { // verification
                            sentMoveTurn = lastEventTurn - 1;
                            refreshViews();
                            if (canManagePause(true)) {
                                clientService.playerReady();
                            } else {
                                showPauseDelayed();
                            }
                            dismissDialogSafe(DIALOG_WAITING);
                        } else {
                            GameActivity.this.onTurnFinished();
                        }
                        break;
                    }
                    case VERIFY_MOVE: {
                        // A move to verify cancels any pause. data[0] holds the tiles and data[1]
                        // the start time in milliseconds.
                        isPauseScheduled = false;
                        showPause = false;
                        Object[] data = (Object[]) msg.obj;
                        final List<PlacedTileInfo> moveToVerify = (List<PlacedTileInfo>) data[0];
                        verificationManager.initVerification(moveToVerify);
                        boardView.blink(moveToVerify, -1);
                        // When the current player is not local, the verifier's countdown starts
                        // now from the given start time. On a shared device it starts only after
                        // the hand-over, through the action button.
                        if (!clientService.isLocal(game.getCurrentPlayer())) {
                            Long verificationStart = (Long) data[1];
                            verificationManager.startVerification(verificationStart);
                            if (vibrator != null) {
                                vibrator.vibrate(250);
                            }
                        } else {
                            refreshViews();
                        }
                        dismissDialogSafe(DIALOG_WAITING);
                        break;
                    }
                    case PLAYER_READY: {
                        showPause = false;
                        isPauseScheduled = false;
                        refreshViews();
                        break;
                    }
                    case PAUSE: {
                        showPauseDelayed();
                        refreshViews();
                        break;
                    }
                    case DEVICES_MISSING: {
                        // The map is copied so later changes by the sender do not affect the
                        // dialog's player list.
                        LinkedHashMap<String, List<String>> devicesToPlayers = new LinkedHashMap<String, List<String>>((Map<String, List<String>>) msg.obj);
                        missingDevices = devicesToPlayers;
                        showDialog(DIALOG_DEVICES_MISSING);
                        break;
                    }
                    // The missing devices are back. A turn missed meanwhile is finished, and
                    // unless data[0] is set, readiness or a pause is handled here as after a
                    // normal turn.
                    case SYNCHRONIZE: {
                        missingDevices = null;
                        dismissDialogSafe(DIALOG_DEVICES_MISSING);
                        dismissDialogSafe(DIALOG_RECONNECT_CANCEL);
                        refreshPlayers();
                        if (lastEventTurn < game.getCurrentTurn()) {
                            GameActivity.this.onTurnFinished();
                        }
                        Object[] data = (Object[]) msg.obj;
                        boolean synchronizeMessagesSent = (Boolean) data[0];
                        if (!synchronizeMessagesSent && !showPause && !verificationManager.isVerificationPhase()) {
                            if (canManagePause(true)) {
                                clientService.playerReady();
                            } else {
                                showPauseDelayed();
                            }
                        }
                        break;
                    }
                    case BACK_TO_LOBBY: {
                        finish();
                        break;
                    }
                    case ERROR: {
                        dismissDialogSafe(DIALOG_WAITING);
                        Log.e(TAG, "Unexpected error reportd by server: " + msg.obj);
                        Toast.makeText(GameActivity.this, getString(R.string.unexpected_error) + msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            } else {
                switch (msg.what) {
                    // Reconnection succeeded, so the reconnect dialogs close and the searching
                    // service is released.
                    case ClientService.MESSAGE_CONNECT_OK: // reconnected
                        dismissDialogSafe(DIALOG_RECONNECTING);
                        dismissDialogSafe(DIALOG_RECONNECT_CANCEL);
                        if (searchingService != null) {
                            unbindService(searchingServiceConnection);
                            searchingService = null;
                        }
                        reconnectPhase = false;
                        break;
                    // A lost connection after the game ended only informs the player; during a
                    // running game a reconnect search is started instead.
                    case ClientService.MESSAGE_CONNECT_FAILED: // connection lost
                        dismissDialogSafe(DIALOG_WAITING);
                        if (!isFinishing() && !reconnectPhase) {
                            if (game == null || !game.isInProgress()) {
                                showDialog(DIALOG_CONNECTION_LOST);
                            } else {
                                reconnectPhase = true;
                                Intent intent = new Intent(GameActivity.this, GameSearchingService.class);
                                bindService(intent, searchingServiceConnection, Service.BIND_AUTO_CREATE);
                                showDialog(DIALOG_RECONNECTING);
                            }
                        }
                        break;
                    case MESSAGE_UPDATE_LAST_EVENT_TURN:
                        // Queued by onTurnFinished, so the counter follows the game's turn once
                        // the turn handling is done.
                        lastEventTurn = game.getCurrentTurn();
                        break;
                    case MESSAGE_GAME_PAUSE:
                        // Shows the pause only if no newer pause replaced this one, a pause is
                        // still scheduled, and at least one turn event has happened.
                        if (msg.arg1 == pauseCount && isPauseScheduled && lastEventTurn > 0) {
                            showPause = true;
                            refreshViews();
                        }
                        break;
                    case ClientService.MESSAGE_TIME_TICK: // refresh timers
                        refreshTimers((Integer) msg.obj);
                        break;
                    case ClientService.MESSAGE_TIME_UP: // time is up
                        onTimeUp();
                        break;
                    case OnlineClientService.MESSAGE_MATCH_ERROR: // match loading failed
                        Toast.makeText(GameActivity.this, R.string.online_match_loading_error, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case ClientService.MESSAGE_SERVER_CLOSED: // server closed
                        dismissDialogSafe(DIALOG_WAITING);
                        if (!isFinishing()) {
                            showDialog(DIALOG_SERVER_CLOSED);
                        }
                        break;
                    case ClientService.MESSAGE_MATCH_CANCELLED: // match canceled
                        showMatchCancelledDialog((String) msg.obj);
                        break;
                    case OnlineClientService.MESSAGE_MATCH_LOADED: // game reloaded
                        initGame();
                        cancelPause();
                        break;
                    case OnlineClientService.MESSAGE_RELOAD_NEEDED: // go to another match
                        // This activity closes and the service opens the match whose id is carried
                        // in the message.
                        GameActivity.this.finish();
                        ((OnlineClientService)clientService).goToMatch(((TurnBasedMatch)msg.obj).getMatchId());
                        break;
                    case GameSearchingService.MESSAGE_GAME_FOUND: // join game
                        AvailableServerConnection connection = (AvailableServerConnection) msg.obj;
                        ((OfflineClientService) clientService).joinGame(connection);
                        break;
                }
            }
        }

        @SuppressLint("NewApi")
        private void showMatchCancelledDialog(String guiltyParticipant) {
            refreshViews();
            Bundle bundle = new Bundle();
            bundle.putString(DIALOG_BUNDLE_GUILTY_PARTICIPANT, guiltyParticipant);
            dismissDialogSafe(DIALOG_WAITING);
            showDialog(DIALOG_MATCH_CANCELED, bundle);
        }
    };

    /**
     * Uses dialog.cancel rather than a plain dismiss, so the dialog's OnCancelListener runs as it
     * does for the back key.
     */
    private final DialogInterface.OnClickListener canceller = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Skips the call when the child is already shown, so repeated refreshes do not replay the
     * animator's transition.
     */
    private static void setVAChild(ViewAnimator viewAnimator, int selectedView) {
        // Change the displayed child only when it differs
        if (viewAnimator.getDisplayedChild() != selectedView) {
            viewAnimator.setDisplayedChild(selectedView);
        }
    }

    /**
     * Holds the move waiting for verification and runs its countdown. A non-null moveToVerify is
     * what refreshViews, canManagePause and the SYNCHRONIZE handler treat as the verification
     * phase.
     */
    private class VerificationManager {

        public List<PlacedTileInfo> moveToVerify;

		/**
		 * Filled by checkMove in initVerification with the words the move forms, which are listed
		 * for the verifier.
		 */
		private List<String> wordsToVerify = new ArrayList<String>();

		/**
		 * Counts down the verifier's time on the action button. While the connection is lost, each
		 * tick is rewound; at the end it waits another second, or accepts automatically for
		 * non-spectators.
		 */
		public final PreciseCountDownTimer countDownTimer = new PreciseCountDownTimer() {
            @Override
            public void onTick(long millisUntilFinished) {
                if(isConnectionLost()) {
                    rewindTick();
                    return;
                }

                // Example: 9400 ms left rounds to 9 seconds, and the label shows 8; the minus one
                // makes the label read 0 on the last tick.
                int seconds = (int)Math.round((double)millisUntilFinished / 1000) - 1;
                verificationAcceptButton.setText(getString(R.string.verification_accept) + "\n(" + seconds +")");
            }

            @Override
            public void onFinish() {
                if (isConnectionLost()) {
                    start(1000, 1000);
                } else if (!isSpectator()) {
                    makeDecision(true);
                }
            }
		};

        private TextView verificationText;
        private Button verificationAcceptButton;
        private Button verificationCheckButton;

        public VerificationManager() {
            verificationText = (TextView) findViewById(R.id.verificationText);
            // The accept button is the same view as the activity's action button, so the countdown
            // label and the action text share it.
            verificationAcceptButton = (Button) findViewById(R.id.actionButton);
            verificationCheckButton = (Button) findViewById(R.id.verificationCheckButton);
        }

		/**
		 * Saves only during verification. The stop time is saved only when the timer reports one
		 * of 0 or more, and restore reads it as an elapsedRealtime value.
		 */
		public void save(Bundle outState) {
			if (isVerificationPhase()) {
                outState.putSerializable("VM.moveToVerify", (Serializable) moveToVerify);
                outState.putString("VM.verificationText", verificationText.getText().toString());
                outState.putInt("VM.verificationCheckButtonVisibility", verificationCheckButton.getVisibility());
                if (countDownTimer.getStopTime() >= 0) {
                    outState.putLong("VM.stopTime", countDownTimer.getStopTime());
                }
			}
		}

        @SuppressWarnings("unchecked")
		public void restore(Bundle state) {
            if (state.containsKey("VM.moveToVerify")) {
                moveToVerify = (List<PlacedTileInfo>) state.getSerializable("VM.moveToVerify");
                verificationText.setText(state.getString("VM.verificationText"));
                if (state.containsKey("VM.stopTime")) {
                    long stopTime = state.getLong("VM.stopTime");
                    // Example: a stop time of 100000 with elapsedRealtime at 95500 restarts the
                    // timer with 4500 ms; a stop time already passed restarts it with 0.
                    long timeLeft = stopTime - SystemClock.elapsedRealtime();
                    countDownTimer.start(Math.max(timeLeft, 0), 1000);
                }
                // Defaults to visible when no visibility was saved.
                verificationCheckButton.setVisibility(state.getInt("VM.verificationCheckButtonVisibility", View.VISIBLE));
            }
        }

        /**
         * Stores the move even for spectators, so the phase is known. A remote verifier gets a
         * waiting text, and a local verifier gets the list of words to check and the accept label.
         */
        public void initVerification(final List<PlacedTileInfo> mtv) {
            this.moveToVerify = mtv;
            if (isSpectator()) {
                return;
            }

            Player verifier = game.getPreviousPlayer();
            if (!clientService.isLocal(verifier)) {
                verificationText.setText(R.string.verification_waiting);
                verificationCheckButton.setVisibility(View.GONE);
            } else {
                wordsToVerify.clear();
                game.checkMove(moveToVerify, false, wordsToVerify);
                verificationText.setText(getString(R.string.verification_message, TextUtils.join(", ", wordsToVerify)));
                verificationAcceptButton.setText(R.string.verification_accept);
                verificationCheckButton.setVisibility(View.VISIBLE);
            }
        }

        public void endVerification() {
            moveToVerify = null;
        }

		/**
		 * Sends the decision and ends the phase locally. The next refresh therefore leaves the
		 * verification layout, even before the server's MOVE arrives.
		 */
		public void makeDecision(boolean accepted) {
			if (clientService == null) {
				return;
			}
            clientService.verifyOpponentsMove(accepted);
			countDownTimer.cancel();
			moveToVerify = null;
		}

        public boolean isVerificationPhase() {
            return moveToVerify != null;
        }

        /**
         * A verification time of -1 means no limit and no countdown, and 0 is rejected. Otherwise
         * the time is given in seconds, and verificationStart, when given, is the start in
         * wall-clock milliseconds.
         */
        public void startVerification(Long verificationStart) {
            if (isSpectator()) {
                refreshViews();
                return;
            }
            long verificationTime = game.getSettings().getVerificationTime();
            if (verificationTime == 0) {
                throw new RuntimeException("Verification started even though it's turned off in settings");
            }
            if (verificationTime == -1) {
                refreshViews();
            } else {
                verificationTime *= 1000;
                if (verificationStart != null) {
                    // Example: 30 s allowed and started 12.4 s ago leaves 17600 ms, which is then
                    // rounded up to 18000 so the countdown ticks on whole seconds.
                    verificationTime = Math.max((verificationStart + verificationTime - System.currentTimeMillis()), 0);
                }
                if(verificationTime % 1000 != 0) {
                    verificationTime += 1000 - (verificationTime % 1000); // round up to whole seconds
                }
                // If no time is left and the verifier's device does not hold the current player,
                // the move is accepted at once with a notice.
                if (verificationTime == 0 && !clientService.isLocal(game.getCurrentPlayer())) {
                    makeDecision(true);
                    Toast.makeText(GameActivity.this, R.string.verification_autoaccept_toast, Toast.LENGTH_LONG).show();
                } else {
                    countDownTimer.start(verificationTime, 1000);
                    refreshViews();
                }
            }
        }

    }

}
