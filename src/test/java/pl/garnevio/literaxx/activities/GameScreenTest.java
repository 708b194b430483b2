/*
 * Exercises the game screen through real touches, menu items and dialogs on a game the local
 * server hosts: blank tiles, invalid-word faults and the history drawer, opponent verification
 * with its countdown, move and game clocks, pause, a draw and rematches, board zoom, scoreboard
 * rotation, a held countdown timer and the crash restart alarm. Settings come from trying seeds
 * from 1 upward until a locally dealt game passes a check, and the chosen seed is given to the
 * server. Work crosses threads, so helpers sleep in 10 ms steps and run the main looper until a
 * condition holds. Moves are found by searching the board for one or two hand tiles whose words
 * the dictionary accepts or rejects.
 */
package pl.garnevio.literaxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.ReflectionHelpers;

import pl.garnevio.literaxx.AppHost;
import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Dictionary;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Move;
import pl.garnevio.literaxx.core.PlacedTileInfo;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.Tile;
import pl.garnevio.literaxx.core.TileSet;
import pl.garnevio.literaxx.util.PreciseCountDownTimer;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.BoardView;
import pl.garnevio.literaxx.views.HandView;
import pl.garnevio.literaxx.views.TileButton;
import pl.garnevio.literaxx.views.dialogs.SubstituteLetterDialog;

/** The game screen beyond the basic moves, on a game hosted on this device; and the crash restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameScreenTest {

    /** Children of the hand area's animator. */
    private static final int NEXT_PLAYER = 0, TILES = 1, VERIFICATION = 2, PAUSE = 3, END = 4;
    /**
     * English dictionary loaded on first use and kept for the rest of the class's tests.
     */
    private static Dictionary dictionary;
    private MainMenu menu;
    /**
     * The menu's intent for GameActivity, kept so the lobby can be handed the screen's result
     * later.
     */
    private Intent gameIntent;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void network() throws Exception {
        AppHost.start("127.0.0.1");
    }

    @After
    public void tearDown() {
        // Waits up to 100 steps of about 10 ms for outstanding requests before stopping the
        // services; after that it stops them anyway.
        for (int i = 0; i < 100 && !isAnswered(); i++) idle(10);
        AppHost.stop();
    }

    /** English settings with the first seed whose deal the check accepts. */
    private static Settings settings(int players, Predicate<Game> deal) {
        // Counts up from 1 with no upper bound, so the check must be one that some seed passes.
        for (long seed = 1; ; seed++) {
            Settings settings = new Settings(seed);
            settings.setLanguage(TileSet.Language.EN);
            Game game = new Game();
            // players picks how many of Ann and Bob are dealt for: 1 gives Ann alone.
            game.start(settings, List.of("Ann", "Bob").subList(0, players));
            // The hosted game is expected to deal from this same seed as this local one did.
            if (deal.test(game)) return settings;
        }
    }

    /**
     * Hosts a game: players added in ServerLobby's dialog, then the server starts the game with the
     * settings, as the Start button does with the saved ones (whose random seed is not settable).
     */
    private void host(Settings settings, String... players) {
        menu = MainMenuTest.start();
        for (String name : players) {
            // Each name goes through the add-player dialog, and the client must list it before the
            // next one is added.
            menu.findViewById(R.id.buttonAddPlayer).performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), EditText.class, e -> true).setText(name);
            positive(dialog);
            await(() -> AppHost.offlineClient.getPlayerNames().contains(name));
        }
        // Started on the server directly so the chosen seed is used.
        AppHost.server.startGame(settings);
        gameIntent = null;
        await(() -> {
            // Other activities the menu started are skipped; only the one for GameActivity is
            // kept.
            ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent().getClassName().equals(GameActivity.class.getName()))
                gameIntent = started.intent;
            return gameIntent != null;
        });
        controller = Robolectric.buildActivity(GameActivity.class, gameIntent).setup().visible();
        activity = controller.get();
        // Outstanding requests are awaited too, so each test begins with none pending.
        await(() -> game() != null && game().isInProgress());
        answered();
    }

    /** The first view of the type, in the view or under it, that passes the test. */
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        // Depth-first: the view itself, then its children left to right, each subtree before the
        // next.
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    private static Game game() {
        return AppHost.offlineClient.getGameInstance();
    }

    private static Player player(String name) {
        for (Player player : game().getPlayers())
            if (player.getName().equals(name)) return player;
        throw new AssertionError(name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Sleeps, then runs the main looper, while the messengers' threads carry the messages. */
    private static void idle(int millis) {
        // The sleep gives the messengers' threads time; the idle then runs what they posted.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void await(BooleanSupplier condition) {
        // Up to 1000 rounds of about 10 ms, then the assert, so a condition never met fails
        // instead of hanging; the final idle runs work the last change queued.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) idle(10);
        assertTrue(condition.getAsBoolean());
        idle();
    }

    /** Whether the client has no request left that the server has still to answer. */
    private static boolean isAnswered() {
        // The client's set of response types it still waits for, read by reflection; empty means
        // every request has its answer.
        return ((Set<?>) ReflectionHelpers.getField(AppHost.offlineClient, "expectedResponseTypes")).isEmpty();
    }

    private static void answered() {
        await(GameScreenTest::isAnswered);
    }

    private static Dictionary dictionary() {
        if (dictionary == null)
            dictionary = Util.loadDictionary(TileSet.Language.EN, RuntimeEnvironment.getApplication());
        return dictionary;
    }

    /** One or two of the current player's tiles, placed where their words are (or are not) all words. */
    private static List<PlacedTileInfo> findMove(boolean valid) {
        // Scans each cell and each ordered pair of hand tiles. n picks the shape: 0 places a
        // alone, 1 puts b at (x + 1, y), right of a, and 2 puts b at (x, y + 1), below a.
        List<Tile> hand = game().getCurrentPlayer().getTilesInHand();
        for (int x = 0; x < 15; x++)
            for (int y = 0; y < 15; y++)
                for (Tile a : hand)
                    for (Tile b : hand)
                        for (int n = 0; n < 3 && !a.isBlank() && !b.isBlank(); n++) {
                            List<PlacedTileInfo> move = new ArrayList<PlacedTileInfo>();
                            move.add(new PlacedTileInfo(a, (byte) x, (byte) y));
                            // A second tile must be another tile and stay on the board, so a in
                            // the last row or column gets no partner.
                            if (n > 0 && (a == b || Math.max(x, y) == 14)) continue;
                            if (n > 0) move.add(new PlacedTileInfo(b, (byte) (x + 2 - n), (byte) (y + n - 1)));
                            List<String> words = new ArrayList<String>();
                            // A result of 0 or more from checkMove is taken as a legal placement.
                            // Valid moves need every word accepted; invalid ones need at least one
                            // rejected.
                            if (game().checkMove(move, false, words) >= 0 && valid == words.stream().allMatch(dictionary()::checkWord))
                                return move;
                        }
        throw new AssertionError("no move in " + hand);
    }

    /** Drags each tile from the hand to its cell with real touches. */
    private void place(List<PlacedTileInfo> move) {
        HandView hand = (HandView) activity.findViewById(R.id.handView);
        BoardView board = (BoardView) activity.findViewById(R.id.boardView);
        for (PlacedTileInfo placed : move) {
            List<Tile> tiles = game().getCurrentPlayer().getTilesInHand();
            int slot = 0;
            while (hand.tilesOrder[slot] < 0 || !tiles.get(hand.tilesOrder[slot]).equals(placed.getTile())) slot++;
            int[] h = new int[2], b = new int[2];
            hand.getLocationInWindow(h);
            board.getLocationInWindow(b);
            // Same geometry as the basic-moves test: square slots as tall as the hand, 15 cells
            // across the board's smaller side.
            float size = hand.getHeight(), cell = Math.min(board.getWidth(), board.getHeight()) / 15f;
            float x = b[0] + (placed.getX() + 0.5f) * cell - board.getScrollX();
            float y = b[1] + (placed.getY() + 0.5f) * cell - board.getScrollY();
            // A down on the slot, one move to the cell and an up there make the drag.
            touch(MotionEvent.ACTION_DOWN, h[0] + (slot + 0.5f) * size, h[1] + size / 2);
            touch(MotionEvent.ACTION_MOVE, x, y);
            touch(MotionEvent.ACTION_UP, x, y);
        }
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sent to the decor view so the event goes through the whole view tree, as a real touch
        // does.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    private void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        idle();
    }

    /** Lets time pass as the screen shows it: a frame drawn every 16 ms. */
    private void frames(int millis) {
        View root = activity.getWindow().getDecorView();
        // Drawing runs each view's computeScroll, which steps scroller animations; idling the
        // looper alone moves the clock but not those.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One frame per 16 ms started: 100 ms gives 7 frames (t = 0, 16, ..., 96).
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static void positive(Dialog dialog) {
        assertTrue(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown() {
        return ((ViewAnimator) activity.findViewById(R.id.handViewAnimator)).getDisplayedChild();
    }

    /** The next player takes the device: Ready on the next-player screen. */
    private void ready(int then) {
        // Ready is pressed only once the next-player screen shows with it enabled; then the turn's
        // screen must follow, tiles for the mover or verification for a checker.
        await(() -> shown() == NEXT_PLAYER && activity.findViewById(R.id.actionButton).isEnabled());
        click(R.id.actionButton);
        await(() -> shown() == then);
    }

    private void play(List<PlacedTileInfo> move) {
        place(move);
        click(R.id.actionButton);
    }

    private String history(int row) {
        ListView list = (ListView) activity.findViewById(R.id.historyList);
        // The row's view is built from the adapter directly, with no need for it to be on screen.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void blankTileTakesTheChosenLetterForNoPoints() {
        // Letter '\0' and 0 points; the deal is checked for a tile equal to this one.
        Tile blank = new Tile('\0', (byte) 0);
        host(settings(1, g -> g.getCurrentPlayer().getTilesInHand().contains(blank)), "Ann");
        await(() -> shown() == TILES);
        Tile letter = null;
        char chosen = 0;
        // Finds a hand tile whose letter makes a two-letter word after some letter a to z; once
        // letter is set, no further letters or tiles are tried.
        for (Tile tile : game().getCurrentPlayer().getTilesInHand())
            for (char c = 'a'; c <= 'z' && letter == null && !tile.isBlank(); c++)
                if (dictionary().checkWord("" + c + tile.getLetter())) {
                    letter = tile;
                    chosen = c;
                }
        // Blank on the centre, the letter to its right, so the word reads the chosen letter then
        // the tile's.
        play(List.of(new PlacedTileInfo(blank, (byte) 7, (byte) 7), new PlacedTileInfo(letter, (byte) 8, (byte) 7)));

        SubstituteLetterDialog dialog = (SubstituteLetterDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the word with '?' in the blank's place and letters upper-cased, each
        // followed by a space.
        assertEquals("? " + Character.toUpperCase(letter.getLetter()) + " ",
                ((TextView) dialog.findViewById(R.id.wordPresentation)).getText().toString());
        // Confirm stays disabled until a letter is picked.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        char letterChosen = chosen;
        find(dialog.getWindow().getDecorView(), TileButton.class, b -> b.getLetter() == letterChosen).performClick();
        positive(dialog);
        await(() -> game().getHistory().size() == 1);

        assertEquals(new Tile(chosen, (byte) 0), game().getBoard().getCell(7, 7).getTile());
        // The blank keeps 0 points under its chosen letter, so the score is the other tile's
        // value.
        assertEquals(letter.getPointValue(), player("Ann").getScore());
        assertEquals("Ann: " + chosen + letter.getLetter() + " for " + letter.getPointValue() + " points", history(0));
    }

    @Test
    public void invalidWordsCostAChanceThenTheTurnAndTheHistoryDrawerListsThem() {
        Settings settings = settings(1, g -> true);
        // One fault allowed: the first invalid play uses it and keeps the turn, the second ends
        // the turn.
        settings.setAcceptableFaults(1);
        host(settings, "Ann");
        await(() -> shown() == TILES);
        View content = activity.findViewById(R.id.historyContent), handle = activity.findViewById(R.id.historyHandle);
        List<PlacedTileInfo> move = findMove(false);
        play(move);
        await(() -> game().getHistory().size() == 1);
        String words = TextUtils.join(", ", game().getHistory().get(0).getInvalidWords());
        assertEquals("Ann: invalid words " + words + " (0 chances left)", history(0));
        assertEquals(0, game().getCurrentTurn());
        // After the fault the drawer is expected to be moving out: content shown, handle lifted.
        frames(100);
        assertTrue(content.isShown() && handle.getTranslationY() < 0);
        // 5 s later and 300 ms of frames on, the drawer is closed again.
        idleFor(5);
        frames(300);
        assertFalse(content.isShown());

        // The faulty tiles stay placed; Clear returns them to the hand so the same move can be
        // dragged again.
        assertEquals("Clear", text(R.id.actionButton));
        click(R.id.actionButton);
        play(move);
        await(() -> game().getHistory().size() == 2);
        assertEquals(1, game().getCurrentTurn());
        // A tap on the handle opens the drawer fully, its translation equal to minus the content
        // height.
        touch(handle);
        frames(300);
        assertEquals(-content.getHeight(), handle.getTranslationY(), 0);
        ListView rows = (ListView) activity.findViewById(R.id.historyList);
        assertEquals(2, rows.getChildCount());
        // Row 1, the first fault, lacks the chances text once the turn is lost.
        assertEquals("Ann: invalid words " + words, ((TextView) rows.getChildAt(1).findViewById(R.id.label)).getText().toString());
        // A touch on the hand, outside the drawer, closes it.
        touch(activity.findViewById(R.id.handView));
        frames(300);
        assertFalse(content.isShown());
    }

    @Test
    public void opponentAcceptsChecksOrLetsTheCountdownAcceptTheWords() {
        Settings settings = settings(2, g -> true);
        settings.setVerificationTime(30);
        host(settings, "Ann", "Bob");
        ready(TILES);
        // Two players, so the checker is whoever did not move.
        String mover = game().getCurrentPlayer().getName(), checker = mover.equals("Ann") ? "Bob" : "Ann";
        List<String> words = new ArrayList<String>();
        List<PlacedTileInfo> move = findMove(true);
        // Fills words before the move is played, for the question text shown to the checker.
        game().checkMove(move, false, words);
        play(move);
        await(() -> shown() == NEXT_PLAYER);
        assertEquals("Next player: " + checker, text(R.id.nextPlayerView));
        ready(VERIFICATION);
        assertEquals("Are these words valid? " + TextUtils.join(", ", words), text(R.id.verificationText));
        assertTrue(activity.findViewById(R.id.verificationCheckButton).isShown());
        // 29 right after the verification screen opens, 19 after 10 s.
        assertEquals("Accept\n(29)", text(R.id.actionButton));
        idleFor(10);
        assertEquals("Accept\n(19)", text(R.id.actionButton));
        click(R.id.actionButton);
        await(() -> game().getHistory().size() == 1 && shown() == TILES);
        assertEquals(Boolean.TRUE, game().getHistory().get(0).isOpponentAccepted());
        assertEquals(checker, game().getCurrentPlayer().getName());

        // the checker's valid words, checked by the first player, who loses the turn for it
        play(findMove(true));
        ready(VERIFICATION);
        // Checking valid words costs the checker's turn, so the player who played stays on turn.
        click(R.id.verificationCheckButton);
        await(() -> game().getHistory().size() == 2);
        assertEquals(checker, game().getCurrentPlayer().getName());
        assertEquals(mover + " rejected valid words", history(2));

        ready(TILES);
        play(findMove(true));
        ready(VERIFICATION);
        // Letting all 30 s run out accepts the words.
        idleFor(30);
        await(() -> game().getHistory().size() == 3);
        assertEquals(Boolean.TRUE, game().getHistory().get(2).isOpponentAccepted());
        assertEquals(mover, game().getCurrentPlayer().getName());
    }

    @Test
    public void clockCountsDownAndTimeUpPlaysTheWordThenPassesAfterTheSwapDialog() {
        Settings settings = settings(1, g -> true);
        settings.setMoveTime(30);
        settings.setGameTime(300);
        settings.setPauseEnabled(true);
        host(settings, "Ann");
        await(() -> shown() == TILES);
        // The move clock shows 0:29 on the tiles screen, 0:19 after 10 s.
        assertEquals("0:29", text(R.id.timeLeftView));
        idleFor(10);
        assertEquals("0:19", text(R.id.timeLeftView));
        place(findMove(true));
        // Placed but not played: when the last 20 s run out the placement is played.
        idleFor(20);
        await(() -> game().getHistory().size() == 1);
        assertEquals(Move.MoveType.PLAY, game().getHistory().get(0).getType());

        // Time runs out while the swap dialog is open; leaving the game and coming back does not
        // give the turn more time.
        // The next turn may start while the clock is still being advanced, so it may show 0:28.
        await(() -> shown() == TILES && text(R.id.timeLeftView).startsWith("0:2"));
        // With nothing placed, the action button opens the swap dialog, left open while the 30 s
        // pass.
        click(R.id.actionButton);
        Dialog swap = ShadowDialog.getLatestDialog();
        idleFor(30);
        // Pausing and resuming, each awaited until answered, must not give the turn more time.
        controller.pause();
        answered();
        controller.resume();
        answered();
        idleFor(5);
        ((AlertDialog) swap).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> game().getHistory().size() == 2);
        assertEquals(Move.MoveType.PASS, game().getHistory().get(1).getType());
        // Game time: 300 s less a full 30 s for each of the two turns.
        assertEquals(300 - 30 - 30, player("Ann").getGameTimeLeft());
    }

    @Test
    public void pauseFromTheMenuReadyFromThePopupTimeUpPassesWithoutAutoPlayAndExitAsks() {
        Settings settings = settings(1, g -> true);
        settings.setMoveTime(30);
        settings.setPauseEnabled(true);
        settings.setAutoPlayOnTimeUp(false);
        // No hardware menu key, so the screen's popup menu button is used.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        host(settings, "Ann");
        await(() -> shown() == TILES);
        // Paused at once: 10 s later the clock still reads 0:29.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.pause_game));
        assertEquals(PAUSE, shown());
        answered();
        idleFor(10);
        assertEquals("0:29", text(R.id.timeLeftView));

        click(R.id.popupMenuButton);
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(popup.findItem(R.id.pause_game).isVisible());
        assertTrue(popup.findItem(R.id.ready).isVisible());
        // The popup's click listener is called directly with its Ready item.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(popup.findItem(R.id.ready));
        await(() -> shown() == TILES);
        idleFor(1);
        assertEquals("0:28", text(R.id.timeLeftView));

        place(findMove(true));
        // Without auto-play, time up passes; the centre cell is checked empty.
        idleFor(30);
        await(() -> game().getHistory().size() == 1);
        assertEquals(Move.MoveType.PASS, game().getHistory().get(0).getType());
        assertTrue(game().getBoard().getCell(7, 7).isEmpty());
        answered();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.exit_game));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave the game?", shadowOf(question).getTitle().toString());
        positive(question);
        assertTrue(activity.isFinishing());
        // The client drops its game once the screen leaves.
        await(() -> game() == null);
    }

    @Test
    public void drawnGameShowsItsSettingsThenRematchAndBackToTheLobby() {
        // Seed chosen so both hands hold equal points; with only passes the game is expected to
        // end drawn.
        host(settings(2, g -> points(g.getPlayers().get(0)) == points(g.getPlayers().get(1))), "Ann", "Bob");
        // 4 passes: two for each of the two players.
        passToTheEnd(4);
        assertEquals("The game ended in a draw.", text(R.id.gameEndView));
        assertEquals("Rematch", text(R.id.actionButton));
        assertTrue(activity.findViewById(R.id.backToLobbyButton).isShown());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        String shownSettings = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(shownSettings, shownSettings.startsWith("Language:\u2003English"));
        assertTrue(shownSettings, shownSettings.contains("Invalid moves allowed:\u2003None"));
        positive(ShadowDialog.getLatestDialog());

        click(R.id.actionButton);
        // The rematch keeps the players and starts with empty history.
        await(() -> game().isInProgress() && game().getHistory().isEmpty());
        assertEquals(List.of("Ann", "Bob"), AppHost.offlineClient.getPlayerNames());
        assertEquals(NEXT_PLAYER, shown());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.back_to_lobby));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Go back to the lobby?", shadowOf(question).getTitle().toString());
        positive(question);
        await(() -> activity.isFinishing() && game() == null);
        // The lobby is handed the cancelled result by hand, as the menu would receive it when the
        // game screen finishes.
        shadowOf(menu).receiveResult(gameIntent, Activity.RESULT_CANCELED, null);
        idle();
        ListView players = (ListView) menu.findViewById(R.id.mlvPlayers);
        assertEquals(2, players.getAdapter().getCount());
        assertTrue(players.isShown() && menu.findViewById(R.id.buttonStart).isEnabled());
    }

    /** The last game's word, still blinking when the game ended, is not drawn on the rematch's board. */
    @Test
    public void rematchBoardDrawsNoTileOfTheLastGame() {
        host(settings(1, g -> true), "Ann");
        await(() -> shown() == TILES);
        play(findMove(true));
        // After the play, two passes through the swap dialog end this one-player game.
        for (int moves = 1; moves <= 2; moves++) {
            int done = moves;
            await(() -> game().getHistory().size() == done && shown() == TILES);
            click(R.id.actionButton);
            positive(ShadowDialog.getLatestDialog());
        }
        await(() -> shown() == END);
        click(R.id.actionButton);
        await(() -> game().isInProgress() && game().getHistory().isEmpty());
        View board = activity.findViewById(R.id.boardView);
        List<Bitmap> blinkPhases = new ArrayList<>();
        // Drawn twice 500 ms apart to catch both phases of a blink, then after 6 s more; all must
        // match pixel for pixel.
        for (int phase = 0; phase < 2; phase++) {
            blinkPhases.add(draw(board));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        idleFor(6);
        Bitmap empty = draw(board);
        for (Bitmap drawn : blinkPhases) assertTrue(drawn.sameAs(empty));
    }

    /** Tiles of 257 px, a 3-point one among them: a hand on a large high-density screen. */
    @Test
    @Config(qualifiers = "w450dp-h900dp-xxxhdpi")
    public void handDrawsTilesOf256PixelsAndMore() {
        host(settings(1, g -> g.getCurrentPlayer().getTilesInHand().stream().anyMatch(t -> t.getPointValue() == 3)), "Ann");
        await(() -> shown() == TILES);
        View hand = activity.findViewById(R.id.handView);
        // Drawing such a hand must not throw; nothing else is checked.
        assertTrue(hand.getHeight() >= 256);
        draw(hand);
    }

    /** Settings opened while an online game screen has no game yet, saved and restored as on a rotation. */
    @Test
    public void settingsOpenedBeforeTheGameIsLoadedSurviveARotation() {
        // An online game screen with no game loaded yet.
        Intent online = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.IS_ONLINE_MODE, true);
        activity = Robolectric.buildActivity(GameActivity.class, online).setup().visible().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Dialog settings = ShadowDialog.getLatestDialog();
        // Saving and restoring the dialog's state as a rotation would; the message stays empty.
        settings.onRestoreInstanceState(settings.onSaveInstanceState());
        assertEquals("", ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
    }

    /** A board zoomed in by a pinch stays zoomed when the device comes back from the next player's screen. */
    @Test
    @Config(qualifiers = "w450dp-h900dp-xxxhdpi")
    public void zoomedBoardStaysZoomedAfterTheNextPlayersScreen() {
        host(settings(2, g -> true), "Ann", "Bob");
        ready(TILES);
        View board = activity.findViewById(R.id.boardView);
        Bitmap fitted = draw(board);
        pinch(board);
        Bitmap zoomed = draw(board);
        assertFalse(zoomed.sameAs(fitted));
        // A pass through the swap dialog hands the device to the other player.
        click(R.id.actionButton);
        positive(ShadowDialog.getLatestDialog());
        await(() -> game().getHistory().size() == 1);
        ready(TILES);
        assertTrue(draw(board).sameAs(zoomed));
    }

    /** Each player on turn passes, through the swap dialog with no tile, until the game ends. */
    private void passToTheEnd(int passes) {
        for (int pass = 1; pass <= passes; pass++) {
            ready(TILES);
            click(R.id.actionButton);
            positive(ShadowDialog.getLatestDialog());
            int moves = pass;
            // Each pass waits until history holds at least that many moves.
            await(() -> game().getHistory().size() >= moves);
        }
        await(() -> shown() == END);
    }

    /** Two fingers on the view's middle, moved apart in steps. */
    private void pinch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 6; step++) {
            for (int i = 0; i < 2; i++) {
                fingers[i].id = i;
                // The fingers mirror each other about the centre, i = 0 left and i = 1 right: 100
                // px from it at step 0, 100 + 60 × 6 = 460 px at step 6.
                coords[i].x = at[0] + view.getWidth() / 2f + (2 * i - 1) * (100 + 60 * step);
                coords[i].y = at[1] + view.getHeight() / 2f;
            }
            // Step 0 puts the first finger down, step 1 the second (pointer index 1), steps 2 to 5
            // move, step 6 lifts the second; the first is lifted after the loop.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : step == 6 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            // 20 ms of clock pass before each event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Step 0 reports one pointer, every later step two.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    step == 0 ? 1 : 2, fingers, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        touch(MotionEvent.ACTION_UP, coords[0].x, coords[0].y);
        idleFor(1);
    }

    /** Three players: after a rematch the collapsed scoreboard still changes its rows once per rotation. */
    @Test
    public void scoreboardRotatesOnceAfterARematch() {
        // settings(2) checks a two-player deal; the hosted game has three players from that seed.
        host(settings(2, g -> true), "Ann", "Bob", "Cid");
        ViewGroup scoreboard = activity.findViewById(R.id.scoreboardView);
        // An array so the anonymous listener can change the count.
        int[] added = {0};
        scoreboard.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Rows added over 10 s before any rematch give the rate; 10 s after it must add the same
        // number.
        idleFor(10);
        int before = added[0];
        // 6 passes: two for each of the three players.
        passToTheEnd(6);
        click(R.id.actionButton);
        await(() -> game().isInProgress() && game().getHistory().isEmpty() && shown() == NEXT_PLAYER);
        idleFor(1);
        added[0] = 0;
        idleFor(10);
        assertEquals(before, added[0]);
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int points(Player player) {
        // Sum of the point values of the tiles in the player's hand.
        return player.getTilesInHand().stream().mapToInt(Tile::getPointValue).sum();
    }

    @Test
    public void heldVerificationCountdownKeepsItsTimeLeft() {
        // held[0] keeps the timer rewinding each tick; held[1] records onFinish.
        boolean[] held = {true, false};
        List<Long> left = new ArrayList<Long>();
        new PreciseCountDownTimer() {
            @Override
            public void onTick(long millisUntilFinished) {
                left.add(millisUntilFinished);
                // Rewinding while held keeps the time left at 5000 on every tick.
                if (held[0]) rewindTick();
            }

            @Override
            public void onFinish() {
                held[1] = true;
            }
        }.start(5000, 1000);
        idleFor(10);
        assertFalse(held[1]);
        assertTrue(left.toString(), left.stream().allMatch(millis -> millis == 5000));
        held[0] = false;
        // Once released, the 5 s run out within the next 6.
        idleFor(6);
        assertTrue(held[1]);
    }

    @Test
    public void notSignedInCrashRestartsTheAppThroughAlarmManager() throws Exception {
        SecurityManager platform = System.getSecurityManager();
        // Turns System.exit into an exception so code reacting to the crash can run without ending
        // the JVM; every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the process would exit with " + status);
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                // Thrown uncaught on its own thread, so the thread's uncaught-exception handling
                // runs.
                throw new SecurityException("Not signed in when calling API");
            });
            crashing.start();
            crashing.join();
        } finally {
            // Restored even when the join throws.
            System.setSecurityManager(platform);
        }
        Context app = RuntimeEnvironment.getApplication();
        // The restart is expected as an RTC alarm whose pending intent starts an activity.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AdMobActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isActivity());
    }
}
