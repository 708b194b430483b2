/*
 * Drives the app's launch under Robolectric, with native graphics on a 360x640dp xhdpi screen.
 * Each test starts AppHost on the loopback address and goes through start(), where AdMobActivity
 * finishes and hands its next intent to MainMenu. The tests then check the menu's three tabs, the
 * remembered tab, the double-Back exit and the About item. start() asserts that the launcher
 * finished and pointed at MainMenu, builds the menu visible, and drains the main looper so posted
 * work has run before any assertion. One test also saves the rendered window as
 * target/main-menu.png.
 */
package pl.garnevio.literaxx.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import pl.garnevio.literaxx.AppHost;
import pl.garnevio.literaxx.R;

/** The start: the launcher opens MainMenu; also the start command's screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTest {

    @Before
    public void network() throws Exception {
        AppHost.start("127.0.0.1");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    static MainMenu start() {
        AdMobActivity launcher = Robolectric.buildActivity(AdMobActivity.class).setup().get();
        // The launcher only forwards: after setup it must already be finishing, and its next
        // started intent must name MainMenu.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        // The forwarded intent is passed on so MainMenu gets whatever the launcher put in it;
        // visible() attaches the window so views get laid out.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().visible().get();
        // Runs the main-thread tasks queued during setup, so the selected tab's fragment is in
        // place when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void launcherOpensMainMenuWithThreeTabs() throws Exception {
        MainMenu menu = start();
        ActionBar bar = menu.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Start game", bar.getTabAt(0).getText().toString());
        assertEquals("Join game", bar.getTabAt(1).getText().toString());
        assertEquals("Online", bar.getTabAt(2).getText().toString());
        assertEquals(menu.getString(R.string.menu_title), bar.getTitle().toString());
        // With no saved tab the first tab, Start game, is selected and shows a ServerLobby.
        assertTrue(menu.getCurrentFragment() instanceof ServerLobby);
        assertTrue(menu.getCurrentFragment().isVisible());

        View root = menu.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File out = new File("target", "main-menu.png");
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
    }

    @Test
    public void rememberedJoinTabOpensFirst() {
        // Stores tab index 1 in the preferences file that MainMenu restores its tab from; commit()
        // writes synchronously, so the value is there before start().
        RuntimeEnvironment.getApplication().getSharedPreferences("MainMenu.preferences", 0).edit()
                .putInt("active.tab", 1).commit();
        MainMenu menu = start();
        assertTrue(menu.getCurrentFragment() instanceof ClientLobby);
    }

    @Test
    public void backTwiceExits() {
        MainMenu menu = start();
        // The first Back only warns with a toast and leaves the activity running.
        menu.onBackPressed();
        assertEquals(menu.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aboutItemOpensAboutActivity() {
        MainMenu menu = start();
        assertTrue(shadowOf(menu).clickMenuItem(R.id.about));
        Intent about = shadowOf(menu).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Robolectric.buildActivity(AboutActivity.class, about).setup();
    }
}
