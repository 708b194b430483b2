/*
 * Drives one hosted two-player game through the activity's real views: a first word dragged across
 * the centre, a shuffle, a two-tile swap and four confirmed passes, checking game state, tiles
 * left, the scoreboard and the history after each. Helpers turn hand slots and board cells into
 * window points for the drags and search the hand for a dictionary word by backtracking over
 * ordered slot choices. The services run on other threads, so every step that crosses to them
 * waits through waitFor. Each test starts the host before and stops its services after, so no
 * service carries over into the next test.
 */
package pl.garnevio.literaxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garnevio.literaxx.activities.ServerLobbyTest.drag;
import static pl.garnevio.literaxx.activities.ServerLobbyTest.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.garnevio.literaxx.AppHost;
import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Dictionary;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Tile;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.BoardView;
import pl.garnevio.literaxx.views.HandView;
import pl.garnevio.literaxx.views.Scoreboard;
import pl.garnevio.literaxx.views.TileButton;
import pl.garnevio.literaxx.views.dialogs.SwapTilesDialog;

/** The basic moves: a game hosted for two players on this device, played to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameActivityTest {

    @Before
    public void network() throws Exception {
        AppHost.start("127.0.0.1");
    }

    @After
    public void tearDown() {
        // Destroys every service created, so the next test binds fresh instances.
        AppHost.stop();
    }

    /**
     * Ann and Bob added in the lobby, Start pressed: GameActivity opened from the lobby's intent,
     * bound to the services, showing whose turn it is.
     */
    public static GameActivity startHostedGame() throws Exception {
        // Players are added only after the offline client reports a connection.
        MainMenu menu = MainMenuTest.start();
        waitFor(() -> AppHost.offlineClient.isConnected());
        ServerLobbyTest.addPlayer(menu, "Ann");
        ServerLobbyTest.addPlayer(menu, "Bob");
        menu.getCurrentFragment().getView().findViewById(R.id.buttonStart).performClick();
        // The intent the menu started is read only once the client holds the game instance.
        waitFor(() -> AppHost.offlineClient.getGameInstance() != null);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // The activity is taken to resumed and made visible, so its views are laid out and have
        // window locations for the drags.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().visible().get();
        TextView action = activity.findViewById(R.id.actionButton);
        // Ready shows once the activity has the game and its next-player screen.
        waitFor(() -> action.getText().toString().equals("Ready"));
        return activity;
    }

    @Test
    public void playPassSwapAndShuffleToTheEnd() throws Exception {
        GameActivity activity = startHostedGame();
        Game game = AppHost.offlineClient.getGameInstance();
        Button action = activity.findViewById(R.id.actionButton);
        TextView nextPlayer = activity.findViewById(R.id.nextPlayerView);
        ViewAnimator handAnimator = activity.findViewById(R.id.handViewAnimator);
        HandView hand = activity.findViewById(R.id.handView);
        BoardView board = activity.findViewById(R.id.boardView);
        Player first = game.getCurrentPlayer();
        // With two players at indices 0 and 1, 1 - index gives the other one: first at 0 gives 1,
        // first at 1 gives 0.
        Player second = game.getPlayers().get(1 - game.getPlayers().indexOf(first));

        // the first player takes the device and lays a word, its first tile over the centre
        assertEquals("Next player: " + first.getName(), nextPlayer.getText().toString());
        ready(action, handAnimator);
        Dictionary dictionary = Util.loadDictionary(game.getSettings().getLanguage(), activity);
        // Tiles are dropped left to right from the centre cell (7, 7) along row 7, so the word
        // reads across in slot order.
        int[] slots = findWord(hand.getTiles(), dictionary);
        String word = letters(hand.getTiles(), slots);
        for (int i = 0; i < slots.length; i++)
            drag(activity, centre(hand, slots[i]), cell(board, 7 + i, 7));
        assertEquals(slots.length, board.getPlacedTiles().size());
        assertTrue(action.getText().toString().startsWith("Play"));
        action.performClick();
        // The play is complete when history has one entry and the animator is back on child 0, the
        // next-player screen.
        waitFor(() -> game.getHistory().size() == 1 && handAnimator.getDisplayedChild() == 0);
        Move play = game.getHistory().get(0);
        assertEquals(Move.MoveType.PLAY, play.getType());
        assertEquals(Arrays.asList(word), play.getWords());
        assertEquals(play.getScore(), first.getScore());
        assertEquals(7, first.getTilesCount());
        assertEquals(second, game.getCurrentPlayer());
        // Two hands of 7 were dealt and the word's tiles were drawn again as refill: for a
        // three-letter word 100 - 14 - 3 = 83.
        assertEquals("" + (100 - 14 - slots.length), ((TextView) activity.findViewById(R.id.tilesLeftView)).getText().toString());
        assertEquals("" + play.getScore(), scoreOf(activity, first));
        assertEquals("Next player: " + second.getName(), nextPlayer.getText().toString());
        ListView history = activity.findViewById(R.id.historyList);
        TextView entry = history.getAdapter().getView(0, null, history).findViewById(R.id.label);
        assertEquals(first.getName() + ": " + word + " for " + play.getScore() + " points", entry.getText().toString());

        // the second player shuffles: a tile laid on the board goes back to the hand
        ready(action, handAnimator);
        // Cell (7, 8) is just below the word's first tile, so the one tile touches it.
        drag(activity, centre(hand, 0), cell(board, 7, 8));
        assertEquals(1, board.getPlacedTiles().size());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.shuffle));
        assertTrue(board.getPlacedTiles().isEmpty());
        // Compared as sorted letter strings, since a shuffle changes only the order.
        assertEquals(sorted(second.getTilesInHand()), sorted(hand.getTiles()));

        // ... and swaps two tiles
        assertEquals("Pass or\nswap", action.getText().toString());
        SwapTilesDialog swap = openSwapDialog(action);
        List<TileButton> buttons = ServerLobbyTest.findAll(swap.getWindow().getDecorView(), TileButton.class);
        // The first two buttons' tiles, in that order, are what the swap move must record.
        List<Tile> swapped = Arrays.asList(buttons.get(0).getTile(), buttons.get(1).getTile());
        buttons.get(0).performClick();
        buttons.get(1).performClick();
        assertEquals("Swap", swap.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        swap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> game.getHistory().size() == 2);
        assertEquals(Move.MoveType.SWAP_TILES, game.getHistory().get(1).getType());
        assertEquals(swapped, game.getHistory().get(1).getSwappedTiles());
        assertEquals(7, second.getTilesCount());
        assertEquals(first, game.getCurrentPlayer());

        // four passes, each confirmed, end the game
        for (int i = 3; i <= 6; i++) {
            ready(action, handAnimator);
            SwapTilesDialog pass = openSwapDialog(action);
            assertEquals("Pass", pass.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            pass.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Effectively final copy of i for the lambda.
            int moves = i;
            // After the last pass the animator goes to the end screen rather than child 0, so any
            // child but the tiles screen ends the wait.
            waitFor(() -> game.getHistory().size() >= moves && handAnimator.getDisplayedChild() != 1);
            assertEquals(Move.MoveType.PASS, game.getHistory().get(i - 1).getType());
        }
        waitFor(() -> handAnimator.getDisplayedChild() == 4);
        Player winner = game.getWinner();
        // A null winner means a draw, which has its own text.
        assertEquals(winner != null ? winner.getName() + " wins!" : "The game ended in a draw.",
                ((TextView) activity.findViewById(R.id.gameEndView)).getText().toString());
        assertEquals("Rematch", action.getText().toString());
    }

    /** The device handed to the player on turn: Ready pressed, the hand shown. */
    static void ready(Button action, ViewAnimator handAnimator) throws InterruptedException {
        // The action button must say Ready before it is pressed.
        assertEquals("Ready", action.getText().toString());
        action.performClick();
        waitFor(() -> handAnimator.getDisplayedChild() == 1);
    }

    static SwapTilesDialog openSwapDialog(Button action) {
        action.performClick();
        // Runs queued main-looper work so the dialog the click shows exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (SwapTilesDialog) ShadowDialog.getLatestDialog();
    }

    /** The score in the player's row of the scoreboard. */
    static String scoreOf(GameActivity activity, Player player) {
        Scoreboard scoreboard = activity.findViewById(R.id.scoreboardView);
        // Scoreboard rows follow the game's player order; the score is in the row's last cell.
        TableRow row = (TableRow) scoreboard.getChildAt(AppHost.offlineClient.getGameInstance().getPlayers().indexOf(player));
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    /** Slots of the hand (blanks left out) whose letters, in order, make a word of two to four letters. */
    static int[] findWord(List<Tile> tiles, Dictionary dictionary) {
        // Shortest words first: two letters, then three, then four; the first word found is
        // returned.
        for (int length = 2; length <= 4; length++) {
            int[] found = findWord(tiles, dictionary, new int[length], 0);
            if (found != null)
                return found;
        }
        throw new AssertionError("no word in " + tiles);
    }

    /**
     * Backtracking: slots[0..filled) hold distinct non-blank slots chosen so far and each call
     * tries every unused slot at position filled. For a hand of 7 and length 2 this tries up to 7
     * × 6 = 42 ordered pairs before length 3 is started.
     */
    private static int[] findWord(List<Tile> tiles, Dictionary dictionary, int[] slots, int filled) {
        // Cloned because slots is reused and overwritten as the search goes on.
        if (filled == slots.length)
            return dictionary.checkWord(letters(tiles, slots)) ? slots.clone() : null;
        // The label lets the duplicate check skip straight to the next candidate slot.
        next:
        for (int slot = 0; slot < tiles.size(); slot++) {
            if (tiles.get(slot).isBlank())
                continue;
            for (int i = 0; i < filled; i++)
                if (slots[i] == slot)
                    continue next;
            slots[filled] = slot;
            int[] found = findWord(tiles, dictionary, slots, filled + 1);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Concatenates the tiles' letters in the order the slots are given.
     */
    static String letters(List<Tile> tiles, int[] slots) {
        StringBuilder word = new StringBuilder();
        for (int slot : slots)
            word.append(tiles.get(slot).getLetter());
        return word.toString();
    }

    static List<String> sorted(List<Tile> tiles) {
        List<String> letters = new ArrayList<>();
        for (Tile tile : tiles)
            letters.add(tile.toString());
        // A null comparator sorts by the strings' natural order.
        letters.sort(null);
        return letters;
    }

    /** Window point of the middle of the hand's slot. */
    static int[] centre(HandView hand, int slot) {
        // Slots are squares as wide as the hand is tall, laid from its left edge: slot 2 of a hand
        // 100 px tall is centred 250 px in.
        int size = hand.getHeight();
        int[] at = new int[2];
        hand.getLocationInWindow(at);
        return new int[] {at[0] + slot * size + size / 2, at[1] + size / 2};
    }

    /** Window point of the middle of the board's cell (x, y). */
    static int[] cell(BoardView board, int x, int y) {
        // The board's smaller side holds 15 cells; scroll offsets are subtracted so a scrolled
        // board maps to where the cell now shows. A 720 px side gives 48 px cells, and cell 7 is
        // centred at 7.5 × 48 = 360.
        float size = Math.min(board.getWidth(), board.getHeight()) / 15f;
        int[] at = new int[2];
        board.getLocationInWindow(at);
        return new int[] {at[0] + Math.round((x + 0.5f) * size) - board.getScrollX(),
                at[1] + Math.round((y + 0.5f) * size) - board.getScrollY()};
    }
}
