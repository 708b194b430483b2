/*
 * Shows one table row per player with the name, an optional remaining time and the score, and
 * paints small fault dots beside each score. initPlayers builds the rows and must run first;
 * updateGameState, setAvailablePlayers and updateGameTime then refresh the cells from the Player
 * objects. With more than two players the table collapses to the current player plus one other,
 * and UpdateManager rotates that other player every five seconds. ExpandManager expands or
 * collapses the table on a click, an outside touch or a loss of focus. PauseBlinkRunnable blinks
 * the current row during a pause, and the elapsed turn time and current index survive
 * instance-state saving.
 */
package pl.garnevio.literaxx.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.util.Util;

@SuppressLint("InflateParams")
public class Scoreboard extends TableLayout {
    /**
     * Time cells are inflated from the same layout as the other cells and shrunk to this fraction,
     * so 20 px text becomes 16 px.
     */
    private static final float TIME_RELATIVE_SIZE = 0.8f;

    private List<Player> players;
    /**
     * Stays -1 until updateGameState runs; updateGameTime and the collapsed layout index the lists
     * with it, so they need that call first.
     */
    private int currentPlayerIndex = -1;
    /**
     * Turn time already spent by the current player, subtracted from that player's stored time
     * left when shown; reset to 0 whenever the current player changes.
     */
    private int currentPlayerTimeElapsed;
    private List<TableRow> rows;
    private List<TextView> playerNames;
    private List<TextView> playerScores;
    private List<TextView> playerTimes;
    private int acceptableFaults;
    private boolean showTimes;
    private boolean isGamePaused;
    private PauseBlinkRunnable pauseBlinker;
    private Paint paint = new Paint();
    /**
     * Holds its own copy of the names that may act; the outward list is a read-only view of it, so
     * it reflects later setAvailablePlayers calls.
     */
    private final List<String> availablePlayers = new ArrayList<String>();
    private final List<String> availablePlayersOut =
            Collections.unmodifiableList(availablePlayers);

    private ImageView expandArrowImage;
    private Bitmap expandArrowBitmap;
    private Bitmap collapseArrowBitmap;
    private ExpandManager expandManager;
    private boolean isExpanded = false;
    private TableRow expandArrowRow;
    private UpdateManager updateManager;
    private float textScale = 1;

    public Scoreboard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Column 0 holds the names, so long names give up width first and short ones take the
        // spare space.
        setColumnStretchable(0, true);
        setColumnShrinkable(0, true);
        // ViewGroups skip drawing by default; this makes the override that paints the fault dots
        // run.
        setWillNotDraw(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The super state is nested in a bundle so that the turn timer and current index come back
        // after recreation; restore unpacks the same keys.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("currentPlayerTimeElapsed", currentPlayerTimeElapsed);
        bundle.putInt("currentPlayerIndex", currentPlayerIndex);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle)state;
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            currentPlayerTimeElapsed = bundle.getInt("currentPlayerTimeElapsed");
            currentPlayerIndex = bundle.getInt("currentPlayerIndex");
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void initPlayers(final Game game) {
        // Rebuilding starts from an empty table with no running expand animation, so the method
        // can be called again for a new game.
        clearAnimation();
        removeAllViews();

        players = game.getPlayers();
        showTimes = game.getSettings().getGameTime() > 0;
        acceptableFaults = game.getSettings().getAcceptableFaults();

        rows = new ArrayList<TableRow>(players.size());
        playerNames = new ArrayList<TextView>(players.size());
        playerScores = new ArrayList<TextView>(players.size());
        // Stays null without a game time limit; every use is guarded by showTimes.
        playerTimes = showTimes ? new ArrayList<TextView>(players.size()) : null;

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // Cells go name, optional time, score, so the score is the last child, which
        // drawAcceptableFaults measures from.
        for (final Player player : players) {
            final TableRow row = new TableRow(getContext());
            rows.add(row);
            addView(row);

            final TextView nameCell =
                    (TextView)inflater.inflate(R.layout.scoreboard_cell, null);
            nameCell.setGravity(Gravity.LEFT);
            nameCell.setText(player.getName());
            nameCell.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            nameCell.setSingleLine(true);
            nameCell.setMarqueeRepeatLimit(1);
            // Marquee scrolling runs only on selected views, so only names beginning with the
            // pending-player string scroll, and only once.
            nameCell.setSelected(player.getName().startsWith(
                    getContext().getString(R.string.online_player_pending)));
            playerNames.add(nameCell);
            row.addView(nameCell);

            if (showTimes) {
                final TextView timesCell =
                        (TextView)inflater.inflate(R.layout.scoreboard_cell, null);
                timesCell.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        timesCell.getTextSize() * TIME_RELATIVE_SIZE);
                playerTimes.add(timesCell);
                row.addView(timesCell);
            }

            final TextView scoreCell =
                    (TextView)inflater.inflate(R.layout.scoreboard_cell, null);
            playerScores.add(scoreCell);
            row.addView(scoreCell);
        }

        // Room for three digits plus 2 px keeps the score column from changing width as scores
        // grow; this reads the first player's cell, so the game needs at least one player.
        final int minScoreWidth =
                (int)(2 + playerScores.get(0).getPaint().measureText("999"));
        for (final TextView cell : playerScores) {
            cell.setMinimumWidth(minScoreWidth);
        }

        // Rows added above stay in place until UpdateManager.update first rearranges them behind
        // the arrow row.
        if (players.size() > 2) {
            expandArrowRow =
                    (TableRow)inflater.inflate(R.layout.scoreboard_expand_arrow, null);
            expandArrowImage =
                    (ImageView)expandArrowRow.findViewById(R.id.expandArrowImage);
            expandArrowBitmap = BitmapFactory.decodeResource(
                    getResources(), R.drawable.ic_expand_arrow);
            // The collapse icon is the expand icon mirrored top to bottom.
            collapseArrowBitmap = flipVertically(expandArrowBitmap);
            expandArrowImage.setImageBitmap(expandArrowBitmap);

            expandManager = new ExpandManager();
            setOnClickListener(expandManager);
            // The interceptor is looked up in the root view, so the layout must contain it; it
            // lets a touch anywhere else collapse the table.
            getRootView()
                  .findViewById(R.id.scoreboardCollapseTouchInterceptor)
                  .setOnTouchListener(expandManager);
            // Focusable in touch mode so that a tap gives focus, and losing that focus later
            // collapses the table.
            setFocusableInTouchMode(true);
            setOnFocusChangeListener(expandManager);

            // The old manager's posted run would rotate rows beside the new one.
            if (updateManager != null) {
                updateManager.cancel();
            }
            updateManager = new UpdateManager();
        } else {
            // With two or fewer players every row is always visible, so listeners left from an
            // earlier, larger game are detached.
            setOnClickListener(null);
            setOnFocusChangeListener(null);
            setFocusable(false);
            getRootView()
                  .findViewById(R.id.scoreboardCollapseTouchInterceptor)
                  .setOnTouchListener(null);
            expandManager = null;
            if (updateManager != null) {
                updateManager.cancel();
                updateManager = null;
            }
        }

        // Fresh cells start at the layout size, so the stored scale is applied to them once.
        setTextScale(textScale);
    }

    /**
     * Names are copied, so later changes to the caller's list have no effect; an empty list
     * disables every row. Needs initPlayers first.
     */
    public void setAvailablePlayers(final List<String> availablePlayers) {
        this.availablePlayers.clear();
        this.availablePlayers.addAll(availablePlayers);
        refreshAll();
    }

    public List<String> getAvailablePlayers() {
        return availablePlayersOut;
    }

    /**
     * preScale(1, -1) mirrors about the top edge; createBitmap shifts the result back into the
     * bitmap bounds.
     */
    private static Bitmap flipVertically(final Bitmap src) {
        final Matrix transform = new Matrix();
        transform.preScale(1f, -1f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), transform, false);
    }

    public void updateGameState(final Player currentPlayer, final boolean isGamePaused) {
        // A player absent from the list gives -1: null falls back to row 0, while any other player
        // throws.
        int newCurrentPlayerIndex = players.indexOf(currentPlayer);
        if (currentPlayer != null && newCurrentPlayerIndex < 0) {
            throw new IllegalStateException(
                    "Player " + currentPlayer + " is not on the players list");
        }
        if (newCurrentPlayerIndex < 0)
        	newCurrentPlayerIndex = 0;

        // The timer resets only on a change of player, so passing the same player again keeps the
        // elapsed time.
        if (currentPlayerIndex != newCurrentPlayerIndex) {
            currentPlayerIndex = newCurrentPlayerIndex;
            currentPlayerTimeElapsed = 0;
        }


        // Only a pause starts blinking; the blinker notices the unpause itself through
        // isGamePaused, which is set below.
        if (isGamePaused) {
            if (pauseBlinker == null) {
                pauseBlinker = new PauseBlinkRunnable();
            }
            pauseBlinker.start();
        }

        this.isGamePaused = isGamePaused;

        refreshAll();
    }

    private void refreshAll() {
        for (int i = 0; i < players.size(); ++i) {
            final Player player = players.get(i);

            playerScores.get(i).setText("" + player.getScore());
            if (showTimes) {
                // Only the current row subtracts the live turn time: 300 left minus 45 elapsed
                // shows 255.
                int timeLeft = player.getGameTimeLeft();
                if (i == currentPlayerIndex)
                    timeLeft -= currentPlayerTimeElapsed;
                final String timeString = Util.timeToString(timeLeft);
                playerTimes.get(i).setText(timeString);
            }

            final int tilesCount = player.getTilesCount();
            // A short rack is shown before the name, so 5 tiles gives "(5)Name".
            if (tilesCount < Player.TILES_COUNT) {
                final String name = "(" + tilesCount + ")" + player.getName();
                playerNames.get(i).setText(name);
            } else {
                playerNames.get(i).setText(player.getName());
            }

            rows.get(i).setBackgroundResource(
                    (i == currentPlayerIndex) ?
                    R.drawable.scoreboard_row_current :
                    R.drawable.scoreboard_row_normal);

            // A player not named in the list has its name, score and time greyed out.
            final boolean isAvailable =
                (availablePlayers == null) ||
                availablePlayers.contains(player.getName());

            playerNames.get(i).setEnabled(isAvailable);
            playerScores.get(i).setEnabled(isAvailable);
            if (showTimes) {
                playerTimes.get(i).setEnabled(isAvailable);
            }
        }

        // Also reorders the visible rows; in collapsed mode each call moves on to the next other
        // player.
        if (updateManager != null) {
            updateManager.update();
        }

        // Redraws the fault dots, which depend on the fault counts just read.
        invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        // Dots are painted after the children so they sit over the rows; when collapsed, only the
        // two visible rows get them.
        if (acceptableFaults > 0) {
            if (isExpanded || players.size() <= 2) {
                for (int i = 0; i < players.size(); ++i) {
                    drawAcceptableFaults(canvas, i);
                }
            } else {
                drawAcceptableFaults(canvas, currentPlayerIndex);
                drawAcceptableFaults(canvas, updateManager.otherPlayerIndex);
            }
        }
    }
    
    private void drawAcceptableFaults(final Canvas canvas, final int rowIndex) {
    	final TableRow row = rows.get(rowIndex);
    	final TextView lastCell = (TextView)row.getChildAt(row.getChildCount() - 1);
    	// Sizes follow the row height: at 100 px the radius is 7 and the spacing 21, so dot
    	// centres sit 21, 42, 63 px left of the score cell and 21 px below the row top.
    	final float radius = row.getHeight() * .07f;
    	final float span = 3 * radius;
    	final float cx = lastCell.getLeft() - span;
    	final float cy = row.getTop() + span;
    	
    
        paint.setAntiAlias(true);

        int i = 0;
    	
    	// Remaining faults are filled in the row's text colour and used ones in red, so 3
    	// acceptable with 1 left gives one coloured dot and two red ones; i carries over from the
    	// first loop to the second.
    	paint.setColor(lastCell.getCurrentTextColor());
        int currentFaultsCount = players.get(rowIndex).getFaultsLeft();
    	for (; i < currentFaultsCount; ++i) {
    		canvas.drawCircle(cx - i * span, cy, radius, paint);
    	}
    	
    	paint.setColor(Color.RED);
    	for (; i < acceptableFaults; ++i) {
    		canvas.drawCircle(cx - i * span, cy, radius, paint);
    	}
    }

    /**
     * Only the current player's time cell changes; the argument is time spent in this turn, not
     * time left. Needs a valid current index from updateGameState.
     */
    public void updateGameTime(final int newCurrentTimeElapsed) {
        if (showTimes) {
            currentPlayerTimeElapsed = newCurrentTimeElapsed;
            final Player player = players.get(currentPlayerIndex);
            final String timeString =
                    Util.timeToString(player.getGameTimeLeft() - currentPlayerTimeElapsed);
            playerTimes.get(currentPlayerIndex).setText(timeString);
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Relies on expandManager, which initPlayers creates only with more than two players.
        expandManager.onAnimationEnd();
    }
    
    /**
     * Sizes are multiplied rather than set, so two calls with 1.2 give 1.44 times the base; the
     * scale is kept for cells built later.
     */
    public void setTextScale(final float scale) {
        textScale = scale;

        if (playerNames != null) {
        	for (final TextView label : playerNames)
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * scale);
            for (final TextView score : playerScores)
                score.setTextSize(TypedValue.COMPLEX_UNIT_PX, score.getTextSize() * scale);
            if (showTimes) {
                for (final TextView time : playerTimes)
                    time.setTextSize(TypedValue.COMPLEX_UNIT_PX, time.getTextSize() * scale);
            }
        }
    }

    /**
     * Toggles the current row's enabled state every 500 ms while the game is paused and visible;
     * otherwise it enables the row and stops.
     */
    private class PauseBlinkRunnable implements Runnable {
        private static final long BLINK_PERIOD = 500; //ms
        private boolean isBlinking = false;

        @Override
        public void run() {
            if (currentPlayerIndex != -1) {
                // When the game is no longer paused or not shown, this is true, so the last run
                // leaves the row enabled.
                final boolean state = !playerNames.get(currentPlayerIndex).isEnabled() || !(isGamePaused && isShown());
                if (isGamePaused && isShown()) {
                    Scoreboard.this.postDelayed(this, BLINK_PERIOD);
                } else {
                    isBlinking = false;
                }
    
                playerNames.get(currentPlayerIndex).setEnabled(state);
                playerScores.get(currentPlayerIndex).setEnabled(state);
                if (showTimes) {
                    playerTimes.get(currentPlayerIndex).setEnabled(state);
                }
            }
        }

        public void start() {
            // isBlinking keeps a second start from posting a second chain of toggles alongside the
            // first.
            if (!isBlinking) {
                Scoreboard.this.post(this);
                isBlinking = true;
            }
        }
    }

    private class ExpandManager implements OnClickListener, OnTouchListener, OnFocusChangeListener {
        private long EXPAND_ANIMATION_DURATION = 300;

        private int originalHeight;
        private Rect tempRect = new Rect();

        @Override
        public void onClick(final View v) {
            setExpanded(!isExpanded);
        }

        public void setExpanded(final boolean expandState) {
            if (expandState != isExpanded) {
                // Child 0 is the arrow row, so child 1 is a player row; 4 players with 40 px rows
                // slide by 80 px, the height of the hidden rows.
                final float dy0 = (rows.size() - 2) * getChildAt(1).getHeight();
                TranslateAnimation animation;

                if (expandState) {
                    final ViewGroup.LayoutParams params = getLayoutParams();
                    // The fixed collapsed height is captured once, on the first expansion, and
                    // restored after each collapse animation.
                    if (originalHeight <= 0) {
                        originalHeight = params.height;
                    }
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    setLayoutParams(params);
                    // Expanding shows all rows at once and slides them up into place from dy0
                    // below; collapsing slides down first and swaps the rows only in
                    // onAnimationEnd.
                    animation = new TranslateAnimation(0, 0, dy0, 0);
                } else {
                    animation = new TranslateAnimation(0, 0, 0, dy0);
                }


                // isExpanded must change before update so that update adds every row.
                isExpanded = expandState;
                if (isExpanded) {
                    updateManager.update();
                }

                animation.setDuration(EXPAND_ANIMATION_DURATION);
                startAnimation(animation);
            }
        }

        public void onAnimationEnd() {
            if (!isExpanded) {
                final ViewGroup.LayoutParams params = getLayoutParams();
                params.height = originalHeight;
                setLayoutParams(params);
                updateManager.update();
            }

            // The arrow image changes only after the motion ends.
            expandArrowImage.setImageBitmap(isExpanded ? collapseArrowBitmap : expandArrowBitmap);
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Only a press outside the scoreboard's on-screen bounds collapses it; returning false
            // lets the touch reach other handlers.
            if (isExpanded && v.getId() == R.id.scoreboardCollapseTouchInterceptor &&
                    event.getAction() == MotionEvent.ACTION_DOWN) {
                Scoreboard.this.getGlobalVisibleRect(tempRect);
                if (!tempRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    setExpanded(false);
                }
            }
            return false;
        }

        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (!hasFocus) {
                setExpanded(false);
            }
        }
    }

    /**
     * Rotates which second player is shown, every 5 s while the table is collapsed and shown.
     */
    private class UpdateManager implements Runnable {
        private static final long UPDATE_PERIOD = 5000;
        /**
         * Keeps at most one post pending; run clears it before updating so that update can post
         * again.
         */
        private boolean isScheduled = false;
        /**
         * Set when initPlayers replaces this manager; a post already pending then does nothing.
         */
        public boolean isCanceled = false;
        public int otherPlayerIndex;

        @Override
        public void run() {
            isScheduled = false;
            if (!isCanceled) {
                update();
            }
        }

        public void update() {
            // Children are rebuilt from scratch with the arrow row first.
            removeAllViews();
            addView(expandArrowRow);
            if (isExpanded) {
                for (final TableRow row : rows) {
                    addView(row);
                }
            } else {
                // Steps round the players, skipping the current one: with 4 players, current 1 and
                // other 0, it gives 2, then 3, then 0.
                do {
                    otherPlayerIndex = (otherPlayerIndex + 1) % players.size();
                } while (otherPlayerIndex == currentPlayerIndex);
                addView(rows.get(currentPlayerIndex));
                addView(rows.get(otherPlayerIndex));
            }

            // An expanded or hidden table ends the cycle; collapsing calls update again, which
            // restarts it.
            if (!isScheduled && !isExpanded && isShown()) {
                isScheduled = Scoreboard.this.postDelayed(this, UPDATE_PERIOD);
            }
        }

        public void cancel() {
            isCanceled = true;
        }
    }
}
