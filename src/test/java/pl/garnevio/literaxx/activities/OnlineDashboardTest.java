/*
 * Plays the Online tab end to end on one device: OnlineDashboard's lists, sign-in through
 * GamesStandIn's intents, invitations, automatch and GameActivity turns. Setup stores tab 2 and
 * launches through AdMobActivity, so MainMenu opens on the Online tab. Results of the sign-in and
 * opponent-picking screens are fed back with receiveResult. The two accounts alternate through
 * switchTo, and state is read from the four list headers. openGame and closeGame share gameIntent
 * and gameController, so a closeGame needs an earlier openGame; between them MainMenu is stopped
 * and then restarted with the game's result.
 */
package pl.garnevio.literaxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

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
import pl.garnevio.literaxx.views.dialogs.AutomatchVariantDialog;

/**
 * Online play: MainMenu's Online tab (OnlineDashboard), OnlineClientService and GameActivity over
 * the Play Games stand-in. The stand-in's two accounts take turns on this device by signing out
 * and in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnlineDashboardTest {

    /**
     * Account ids from GamesStandIn; the matching display names appear in assertions, such as
     * "Bob".
     */
    private static final String ALICE = GamesStandIn.PLAYER_A_ID;
    private static final String BOB = GamesStandIn.PLAYER_B_ID;

    private ActivityController<MainMenu> menuController;
    private MainMenu menu;
    private ActivityController<GameActivity> gameController;
    private Intent gameIntent;
    /**
     * Wall-clock time of the last tap(); it starts at 0, so the first tap never waits.
     */
    private static long lastTap;

    @Before
    public void start() throws Exception {
        // Cleared before the host starts, so every test begins with no signed-in account and no
        // matches.
        GamesStandIn.reset();
        AppHost.start("127.0.0.1");
        // The user left the app on the Online tab, so it opens there (and the Start game tab,
        // which starts a server, is not made).
        RuntimeEnvironment.getApplication().getSharedPreferences("MainMenu.preferences", 0).edit()
                .putInt("active.tab", 2).commit();
        AdMobActivity launcher = Robolectric.buildActivity(AdMobActivity.class).setup().get();
        menuController = Robolectric.buildActivity(MainMenu.class, shadowOf(launcher).getNextStartedActivity())
                .setup().visible();
        menu = menuController.get();
        // idle(0) runs only the tasks that are already due.
        idle(0);
        assertEquals(2, menu.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(menu.getCurrentFragment() instanceof OnlineDashboard);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void cancelledSignInThenSignInAchievementsAndSignOut() {
        click(find(R.id.loginButton));
        // The button stays disabled while the sign-in screen is pending and is enabled again once
        // a result arrives.
        assertFalse(find(R.id.loginButton).isEnabled());
        Intent screen = shadowOf(menu).getNextStartedActivity();
        assertEquals(GamesStandIn.ACTION_SIGN_IN, screen.getAction());
        // Cancelling the sign-in screen must produce a toast and leave the user signed out.
        shadowOf(menu).receiveResult(screen, Activity.RESULT_CANCELED, null);
        idle(0);
        assertEquals(menu.getString(R.string.online_login_user_resigned), ShadowToast.getTextOfLatestToast());
        assertTrue(find(R.id.loginButton).isShown() && find(R.id.loginButton).isEnabled());

        signIn(BOB);
        assertTrue(find(R.id.matchesListView).isShown());
        assertEquals("Invitations (0), My turn (0), Their turn (0), Completed (0)", lists());
        // The achievements intent carries the signed-in account, so it shows that player's data.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.achievements));
        Intent achievements = shadowOf(menu).getNextStartedActivity();
        assertEquals(GamesStandIn.ACTION_SHOW_ACHIEVEMENTS, achievements.getAction());
        assertEquals(BOB, achievements.getStringExtra(GamesStandIn.EXTRA_ACCOUNT));

        assertTrue(shadowOf(menu).clickMenuItem(R.id.online_logout));
        idle(0);
        assertTrue(find(R.id.loginButton).isShown());
        assertNull(menu.getSupportActionBar().getSubtitle());
        // signIn asserts that a new sign-in screen is started, so this fails if logout kept the
        // account.
        signIn(ALICE); // the account was forgotten: sign-in asks again
    }

    @Test
    public void newMatchInvitationAcceptedAndTurnsAlternate() throws Exception {
        signIn(ALICE);
        // Whichever way the first move falls, the match ends up in Alice's Their turn list.
        newMatchWithBob();
        assertEquals("Invitations (0), My turn (0), Their turn (1), Completed (0)", lists());
        // item(2) is the first entry of Their turn; its players line names the opponent.
        assertEquals("Bob", players(item(2)));

        switchTo(BOB);
        assertEquals("Invitations (1), My turn (0), Their turn (0), Completed (0)", lists());
        // Tapping an invitation opens a context menu rather than the game.
        tap(item(0));
        choose(R.string.accept_invitation);
        GameActivity game = openGame();
        pass(game);
        assertFalse(game.findViewById(R.id.actionButton).isEnabled()); // Alice's turn now
        closeGame(null);
        // After Bob passes, the match is in his Their turn list and, after the switch below, in
        // Alice's My turn list.
        assertEquals("Invitations (0), My turn (0), Their turn (1), Completed (0)", lists());

        switchTo(ALICE);
        assertEquals("Invitations (0), My turn (1), Their turn (0), Completed (0)", lists());
        tap(item(1));
        assertTrue(openGame().findViewById(R.id.actionButton).isEnabled());
    }

    @Test
    public void declinedInvitationDismissedAndMatchLeft() throws Exception {
        signIn(ALICE);
        newMatchWithBob();
        switchTo(BOB);
        tap(item(0));
        // Declining removes the invitation for Bob and moves the match to Alice's Completed list.
        choose(R.string.decline_invitation);
        assertEquals("Invitations (0), My turn (0), Their turn (0), Completed (0)", lists());

        switchTo(ALICE);
        assertEquals("Invitations (0), My turn (0), Their turn (0), Completed (1)", lists());
        // A long click gives the context menu that holds Dismiss and Leave.
        assertTrue(item(3).performLongClick());
        choose(R.string.dismiss_match);
        assertEquals("Invitations (0), My turn (0), Their turn (0), Completed (0)", lists());

        newMatchWithBob();
        assertTrue(item(2).performLongClick());
        choose(R.string.leave_match);
        assertEquals("Invitations (0), My turn (0), Their turn (0), Completed (0)", lists());
    }

    @Test
    public void automatchPairsTheAccountsWhoPlayToTheEndAndRematch() throws Exception {
        signIn(ALICE);
        AutomatchVariantDialog variants = automatch();
        assertTrue(variants.findViewById(R.id.checkBoxVerification).isShown()); // two players
        // Back cancels the dialog: no game is started and no match is made.
        variants.onBackPressed();
        idle(0);
        assertFalse(variants.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("Invitations (0), My turn (0), Their turn (0), Completed (0)", lists());

        variants = automatch();
        // The chosen variant is saved and offered again as the default, which Bob's dialog checks
        // below.
        variants.findViewById(R.id.radioLanEN).performClick();
        click(variants.getButton(DialogInterface.BUTTON_POSITIVE));
        pass(openGame()); // the one waiting for an opponent moves first; then it is the open slot's turn
        closeGame(null);
        assertEquals("Invitations (0), My turn (0), Their turn (1), Completed (0)", lists());
        // An automatch with no opponent yet lists an open slot instead of a name.
        assertEquals("open slots: 1", players(item(2)));

        switchTo(BOB);
        variants = automatch();
        assertTrue(((RadioButton) variants.findViewById(R.id.radioLanEN)).isChecked()); // as saved
        click(variants.getButton(DialogInterface.BUTTON_POSITIVE));
        pass(openGame()); // Bob joined Alice's match, on its turn
        closeGame(null);
        switchTo(ALICE);
        assertEquals("Invitations (0), My turn (1), Their turn (0), Completed (0)", lists());
        tap(item(1));
        pass(openGame());
        closeGame(null);

        switchTo(BOB);
        tap(item(1));
        GameActivity game = openGame();
        // Passes so far are Alice (first automatch), Bob (on joining), Alice (item(1)) and now
        // Bob: four in a row.
        pass(game); // the fourth pass in a row ends the game
        Button rematch = game.findViewById(R.id.actionButton);
        assertEquals(menu.getString(R.string.end_game_rematch), rematch.getText());
        closeGame(rematch);
        // The rematch is a new match; if Bob drew the first move a GameActivity was started, and
        // he leaves it with Back without moving.
        boolean bobStarts = shadowOf(menu).peekNextStartedActivity() != null;
        if (bobStarts) {
            openGame();
            closeGame(null);
        }
        // If Bob starts, the rematch is in his My turn list; otherwise it is in Their turn. The
        // finished match stays in Completed either way.
        assertEquals("Invitations (0), My turn (" + (bobStarts ? 1 : 0) + "), Their turn (" + (bobStarts ? 0 : 1)
                + "), Completed (1)", lists());

        switchTo(ALICE); // she still has the finished match to look at, then wants a rematch too
        tap(item(1));
        closeGame(openGame().findViewById(R.id.actionButton));
        assertEquals(menu.getString(R.string.online_already_rematched), ShadowToast.getTextOfLatestToast());
        // Alice sees the rematch as an invitation only when Bob did not start, because he has not
        // moved yet in the other case.
        assertEquals("Invitations (" + (bobStarts ? 0 : 1) + "), My turn (0), Their turn (0), Completed (1)", lists());
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock by millis and runs every task that falls
        // due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so clicking a view with no
        // listener fails the test.
        assertTrue(view.performClick());
        idle(0);
    }

    /** A tap on a match or New match, over a second after the last (quicker ones are ignored). */
    private static void tap(View view) throws InterruptedException {
        // Sleeps in real time until 1001 ms after the last tap; for example, with the last tap at
        // 5000 and now at 5300, it sleeps 701 ms.
        Thread.sleep(Math.max(0, lastTap + 1001 - System.currentTimeMillis()));
        click(view);
        // Recorded after the click, so the next wait counts from the end of this tap.
        lastTap = System.currentTimeMillis();
    }

    private <T extends View> T find(int id) {
        // Searches only the current fragment's view; the result is null if the id is not there,
        // and the cast to T is unchecked.
        return menu.getCurrentFragment().getView().findViewById(id);
    }

    private void signIn(String account) {
        click(find(R.id.loginButton));
        Intent screen = shadowOf(menu).getNextStartedActivity();
        assertEquals(GamesStandIn.ACTION_SIGN_IN, screen.getAction());
        // The result intent is built for the given account, as the sign-in screen would return it.
        shadowOf(menu).receiveResult(screen, Activity.RESULT_OK, GamesStandIn.signInResult(account));
        idle(0);
        // The action bar subtitle showing the player's name proves that sign-in finished.
        assertEquals(GamesStandIn.player(account).getDisplayName(), menu.getSupportActionBar().getSubtitle());
    }

    private void switchTo(String account) {
        assertTrue(shadowOf(menu).clickMenuItem(R.id.online_logout));
        idle(0);
        signIn(account);
    }

    /** The headers of the four lists, as shown. */
    private String lists() {
        // First lets the clock move 100 ms so that delayed list updates can run.
        idle(100);
        ExpandableListView list = find(R.id.matchesListView);
        StringBuilder headers = new StringBuilder();
        // Only rows on screen are children; expanded GridView rows have no group_title and are
        // skipped, which gives for example "Invitations (0), My turn (1), Their turn (0),
        // Completed (0)".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.group_title);
            if (header != null) {
                headers.append(headers.length() > 0 ? ", " : "").append(header.getText());
            }
        }
        return headers.toString();
    }

    /** The first match or invitation of a list, shown by opening that list alone. */
    private View item(int group) {
        ExpandableListView list = find(R.id.matchesListView);
        // With all groups collapsed and one expanded, the headers of groups 0 to group come first
        // and the grid follows at index group+1; for item(2), the headers are children 0 to 2 and
        // the grid is child 3.
        for (int i = 0; i < 4; i++) {
            list.collapseGroup(i);
        }
        list.expandGroup(group);
        idle(100);
        return ((GridView) list.getChildAt(group + 1)).getChildAt(0);
    }

    private static String players(View item) {
        return ((TextView) item.findViewById(R.id.players)).getText().toString();
    }

    /** Picks an item of the context menu shown. */
    private void choose(int title) {
        AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        // Entries are matched by their text against the string resource, not by position.
        ListAdapter items = contextMenu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(menu.getString(title))) {
                shadowOf(contextMenu).clickOnItem(i);
                idle(0);
                return;
            }
        }
        fail("No menu item " + menu.getString(title));
    }

    /** Alice's new match against Bob. If she draws the first move she passes: Bob is invited. */
    private void newMatchWithBob() throws Exception {
        tap(find(R.id.startGameButton));
        Intent select = shadowOf(menu).getNextStartedActivity();
        assertEquals(GamesStandIn.ACTION_SELECT_OPPONENTS, select.getAction());
        // A result naming Bob's id as the single chosen opponent.
        shadowOf(menu).receiveResult(select, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Multiplayer.EXTRA_PLAYERS, new ArrayList<>(Collections.singletonList(BOB))));
        idle(0);
        // A started GameActivity means Alice drew the first move; she passes so that Bob is
        // invited. Otherwise the app toasts that the invitation was sent.
        if (shadowOf(menu).peekNextStartedActivity() != null) {
            pass(openGame());
            closeGame(null);
        } else {
            assertEquals(menu.getString(R.string.online_invitation_sent, "Bob"), ShadowToast.getTextOfLatestToast());
        }
    }

    /** A new match with one automatched opponent: the variant dialog shows. */
    private AutomatchVariantDialog automatch() throws Exception {
        tap(find(R.id.startGameButton));
        // An empty player list with minimum and maximum automatch set to 1 asks for one
        // automatched opponent.
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Multiplayer.EXTRA_PLAYERS, new ArrayList<String>())
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1)
                .putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 1));
        idle(0);
        // The cast fails the test if the latest dialog is not the variant dialog.
        AutomatchVariantDialog dialog = (AutomatchVariantDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Follows the app into the GameActivity it started; MainMenu goes to the background. */
    private GameActivity openGame() {
        // Consumes the started intent and keeps it, so closeGame can deliver the game's result
        // under the same request.
        gameIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), gameIntent.getComponent().getClassName());
        // MainMenu is paused and stopped before GameActivity is built, as when a new activity
        // covers it.
        menuController.pause().stop();
        gameController = Robolectric.buildActivity(GameActivity.class, gameIntent).setup().visible();
        idle(0);
        return gameController.get();
    }

    /** With no tile placed, the action button offers to pass (or swap): pass. */
    private static void pass(GameActivity game) {
        click(game.findViewById(R.id.actionButton));
        // The positive button of the confirmation dialog chooses to pass.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Leaves the game with Back, or with the given button; MainMenu comes back with the result. */
    private void closeGame(View button) {
        // Uses the controller from the last openGame.
        GameActivity game = gameController.get();
        if (button == null) {
            game.onBackPressed();
            idle(0);
        } else {
            click(button);
        }
        assertTrue(game.isFinishing());
        gameController.pause().stop().destroy();
        // MainMenu restarts, gets the result and only then resumes, the order in which Android
        // delivers onActivityResult before onResume.
        menuController.restart();
        // The result code and data are whatever the game set before finishing.
        shadowOf(menu).receiveResult(gameIntent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        menuController.resume();
        idle(0);
    }
}
