/*
 * Shows a game's move history as a list inside a sliding drawer, and can briefly open the drawer
 * to show the latest move. setGame stores the game, fills the list through the inner adapter and
 * hooks a touch listener on a separate interceptor view that closes the drawer on a press outside
 * its children. peep scrolls to the last row, opens the drawer by one row's height and posts a
 * delayed message whose handler closes it; any scroll of the drawer drops that pending message.
 * The adapter keeps indices into the game's history rather than moves, so each row's text is built
 * again from the game in getView.
 */
package pl.garnevio.literaxx.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.Tile;

public class HistoryView extends ExtendedSlidingDrawer {

    private static final int MSG_PEEK_END = 1;
    private static final CharSequence WORD_SEPARATOR = ", ";
    /**
     * Static, so one rect is shared by every instance; each touch check overwrites it before
     * reading it.
     */
    private static final Rect tempRect = new Rect();

    private ListView historyList;
    private HistoryListAdapter listAdapter;
    private Game game;
    /**
     * A press outside the drawer's children closes it; the listener is attached to another view in
     * setGame.
     */
    private final Handler handler = new PeepHandler();
    private final OnTouchCollapser collapser = new OnTouchCollapser();

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A scroll of the drawer removes any pending close from peep, so the drawer isn't shut by
        // the timer during or after that scroll.
        setOnDrawerScrollListener(new OnDrawerScrollListener() {

            public void onScrollStarted() {
                handler.removeMessages(MSG_PEEK_END);
            }

            public void onScrollEnded() {
                handler.removeMessages(MSG_PEEK_END);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list and adapter exist only after inflation, so refresh and setGame must not run
        // before this.
        historyList = (ListView) findViewById(R.id.historyList);
        listAdapter = new HistoryListAdapter();
        historyList.setAdapter(listAdapter);
    }

    public void setGame(Game game) {
        this.game = game;
        refresh();
        // The interceptor is found from the root view, so setGame needs this view placed in a
        // hierarchy that has that id; otherwise findViewById gives null and this line throws.
        getRootView().findViewById(R.id.historyCollapseTouchInterceptor).setOnTouchListener(collapser);
    }

    public void refresh() {
        listAdapter.refresh();
    }

    /**
     * time is a delay in milliseconds until the drawer closes; a call while a peep is pending only
     * pushes the close back by time and does not reopen.
     */
    public void peep(int time) {
        // getCount is at least 1, so the index is never negative.
        historyList.setSelection(listAdapter.getCount() - 1);
        if (!game.getHistory().isEmpty()) {
            // A queued close message is the only sign that a peep is running.
            boolean isPeepInProgress = handler.hasMessages(MSG_PEEK_END);
            if (isPeepInProgress) {
                handler.removeMessages(MSG_PEEK_END);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_PEEK_END), time);
            } else {
                // Row 0 is used only for its height. If the list has no laid-out child yet, a row
                // is built through the adapter instead and measured.
                View row = historyList.getChildAt(0);
                if (row == null) {
                    row = listAdapter.getView(0, null, historyList);
                    row.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                }
                animatePartialOpen(row.getMeasuredHeight());
                handler.sendMessageDelayed(handler.obtainMessage(MSG_PEEK_END), time);
            }
        }
    }

    private class HistoryListAdapter extends BaseAdapter {

        private List<Integer> history = new ArrayList<Integer>();

        /**
         * Appends rows for moves added since the last call, or rebuilds when the game has fewer
         * moves than the last index seen. For example, with rows [0, 1, 1, 2] and 5 moves it adds
         * 3 and 4; with only 2 moves it clears and adds 0 and 1.
         */
        public void refresh() {
            if (game != null) {
                final int historySize = history.size();
                int lastKnownMove = (history.isEmpty() ? -1 : history.get(history.size() - 1));
                if (game.getHistory().size() < lastKnownMove + 1) {            //skip back
                    history.clear();
                    lastKnownMove = -1;
                }
                for (int moveNumber = lastKnownMove + 1; moveNumber < game.getHistory().size(); moveNumber++) {
                    history.add(moveNumber);
                    Move move = game.getHistory().get(moveNumber);
                    // An unaccepted play under punishable checking gets a second row with the same
                    // index; getView shows that repeat as the failed check rather than the play.
                    // Boolean.FALSE.equals also treats a null answer as not refused.
                    if (move.getType().equals(Move.MoveType.PLAY) && Boolean.FALSE.equals(move.isOpponentAccepted()) && game.getSettings().isCheckingPunishable())
                        history.add(moveNumber);
                }
                // The list is updated and scrolled to the end only when rows were added or the
                // count changed after a rebuild.
                if (historySize != history.size()) {
                    notifyDataSetChanged();
                    requestLayout();
                    historyList.setSelection(getCount() - 1);
                }
            }
        }

        public int getCount() {
            // With no game or no rows there is still one row, the empty-history placeholder.
            return (game == null || history.isEmpty() ? 1 : Math.max(history.size(), 1));
        }

        public Object getItem(int position) {
            throw new UnsupportedOperationException();
        }

        public long getItemId(int position) {
            return (game == null || history.isEmpty() ? -1 : position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = convertView != null ? convertView : inflater.inflate(R.layout.game_history_item, parent, false);
            TextView label = (TextView) view.findViewById(R.id.label);

            if (history.isEmpty()) {
                label.setText(getContext().getString(R.string.game_history_empty));
            } else {
                String result = null;
                Move move = game.getHistory().get(history.get(position));
                String name = move.getPlayer().getName();
                switch (move.getType()) {
                    case PLAY:
                        // The first row for a move index shows the play; a repeat of the previous
                        // row's index shows the check against it.
                        if (position == 0 || !history.get(position - 1).equals(history.get(position))) {
                            result = getContext().getString(R.string.game_history_move_valid, name, move.getScore(), TextUtils.join(WORD_SEPARATOR, move.getWords()));
                        } else {
                            // The opponent is whichever of the first two players did not make the
                            // move.
                            String opponentName = game.getPlayers().get(0).getName();
                            if (opponentName.equals(name))
                                opponentName = game.getPlayers().get(1).getName();
                            // A non-negative fault count picks the text that also shows how many
                            // faults are left; a negative one picks the text without it.
                            if (move.getFaultsLeft() >= 0)
                                result = getContext().getString(R.string.game_history_check_invalid_chance, opponentName, move.getFaultsLeft());
                            else
                                result = getContext().getString(R.string.game_history_check_invalid, opponentName);
                        }
                        break;
                    case INVALID_PLAY:
                        if (move.getFaultsLeft() >= 0)
                            result = getContext().getString(R.string.game_history_move_invalid_chance, name, move.getFaultsLeft(), TextUtils.join(WORD_SEPARATOR, move.getInvalidWords()));
                        else
                            result = getContext().getString(R.string.game_history_move_invalid, name, TextUtils.join(WORD_SEPARATOR, move.getInvalidWords()));
                        break;
                    case SWAP_TILES:
                        result = getContext().getString(R.string.game_history_move_swap, name, move.getSwappedTiles().size());
                        break;
                    case PASS:
                        result = getContext().getString(R.string.game_history_move_pass, name);
                        break;
                    case GAME_END:
                        String tilesList = tilesToString(move.getPlayer().getTilesInHand());
                        // An empty hand at game end picks the reward text, otherwise the punish
                        // text listing the tiles left.
                        result = getContext().getString(tilesList.length() == 0 ? R.string.game_history_move_end_game_reward : R.string.game_history_move_end_game_punish, name, move.getScore(), tilesList);
                        break;
                    default:
                        throw new RuntimeException("Unknown move type: " + move);

                }
                // Row texts are parsed as HTML, so the string resources may carry markup.
                label.setText(Html.fromHtml(result));
            }
            return view;
        }

        /**
         * Joins the hand as letters separated by ", ", with '*' for a blank and null slots
         * skipped; the trailing separator is cut off. For example A, blank, null gives "A, *", and
         * an empty hand gives "".
         */
        private String tilesToString(List<Tile> tilesInHand) {
            StringBuilder sb = new StringBuilder();
            for (Tile t : tilesInHand)
                if (t != null) {
                    sb.append(t.isBlank() ? '*' : t.getLetter());
                    sb.append(", ");
                }
            if (sb.length() > 2)
                sb.setLength(sb.length() - 2);
            return sb.toString();
        }


    }

    /**
     * Closes the drawer when the delayed message from peep comes due; other message codes are
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private class PeepHandler extends Handler {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PEEK_END:
                    animateClose();
            }
        }
    }

    ;

    /**
     * On a press, tests the raw touch point against the global visible rect of each shown child of
     * the drawer and closes the drawer if none contains it. It returns false, so the listener
     * never consumes the event.
     */
    private class OnTouchCollapser implements OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean clickedOutside = true;
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child.isShown()) {
                        getChildAt(i).getGlobalVisibleRect(tempRect);
                        if (tempRect.contains(x, y)) {
                            clickedOutside = false;
                            break;
                        }
                    }
                }
                if (clickedOutside)
                    animateClose();
            }
            return false;
        }

    }

}
