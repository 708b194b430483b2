/*
 * Hosts three pages in a ViewPager tied to action-bar tabs, remembers the last chosen page across
 * launches, and relays activity results to a registered handler. Swiping the pager selects the
 * matching tab, and tapping a tab moves the pager, so the two stay in step. Results that arrive
 * while no handler is registered are held until setHandler is called. The online page is dropped
 * from both the pager and the tabs when the online service reports that it is unavailable.
 */
package pl.garnevio.literaxx.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.services.OnlineClientService;
import pl.garnevio.literaxx.util.ActivityStarter;
import pl.garnevio.literaxx.util.TypefaceSpan;
import pl.garnevio.literaxx.util.Util;

public class MainMenu extends AppCompatActivity implements ActivityStarter {

    private static final String PREFERENCE_ACTIVE_TAB = "active.tab";
    private static final String PREFERENCES_NAME = "MainMenu.preferences";

    /**
     * Page order is fixed: index 2 is the online page, which getCount omits when it is
     * unavailable, so it must stay last.
     */
    private final Class<?> pageClasses[] = { ServerLobby.class, ClientLobby.class, OnlineDashboard.class };
    private final int[] pageTitles = new int[] { R.string.offline_start_tab, R.string.offline_join_tab, R.string.online_tab };

    /**
     * True for 3000 ms after a first back press; a second press within that time leaves the
     * activity.
     */
    boolean wasBackPressedRecently = false;

    private ViewPager viewPager;
    private SimplePagerAdapter pagerAdapter;

    private ActivityResult pendingActivityResult;
    private ResultHandler handler;

    /**
     * Set at the start of onDestroy and never cleared.
     */
    boolean isDestroyed;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so that views created afterwards use
        // it.
        if (!Util.isMenuKeyAvailable(this)) {
            setTheme(R.style.Theme_Literaxx);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // A ActionBar that shows the tabs
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setIcon(R.drawable.icon_action_bar);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SimplePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

        });

        TypefaceSpan typefaceSpan = new TypefaceSpan(this, "zapf-cancery-medium-italic.ttf");
        SpannableString title = new SpannableString(getString(R.string.menu_title));
        title.setSpan(typefaceSpan, 0, title.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs are created for all pagers
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // One tab is created per counted page, so the online tab is also absent whenever its
            // page is.
            actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(new SimpleTabListener()));
        }

        // Restore last setting
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to the first page on first launch.
        int activeTab = prefs.getInt(PREFERENCE_ACTIVE_TAB, 0);
        viewPager.setCurrentItem(activeTab, false);

        // From API 14 the platform action bar, if there is one, is hidden.
        if (Build.VERSION.SDK_INT >= 14 && getActionBar() != null) {
            getActionBar().hide();
        }
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        // Save current tab setting
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the index is stored before the activity goes away.
        prefs.edit().putInt(PREFERENCE_ACTIVE_TAB, viewPager.getCurrentItem()).commit();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CharSequence actionBarSubtitle = getSupportActionBar().getSubtitle();
        if (actionBarSubtitle != null) {
            outState.putString("actionBarSubtitle", actionBarSubtitle.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key yields null, which clears the subtitle.
        getSupportActionBar().setSubtitle(savedInstanceState.getString("actionBarSubtitle"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;
        if (item.getItemId() == R.id.about) {
            Intent intent = new Intent(MainMenu.this, AboutActivity.class);
            startActivity(intent);
            itemHandled = true;
        } else {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public void onBackPressed() {
        if (wasBackPressedRecently) {
            super.onBackPressed();
        } else {
            wasBackPressedRecently = true;
            Toast.makeText(this, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show();
            // Example: presses at 0 s and 2 s exit; presses at 0 s and 4 s only show the toast
            // twice, because the flag resets at 3 s.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    wasBackPressedRecently = false;
                }

            }, 3000);
        }
    }

    @Override
    public void setHandler(ResultHandler handler) {
        this.handler = handler;
        // A pending result is delivered at most once, because it is cleared before the handler
        // runs.
        ActivityResult pending = pendingActivityResult;
        if (pending != null && handler != null) {
            pendingActivityResult = null;
            handler.onActivityResult(pending.requestCode, pending.resultCode, pending.data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        } else {
            // Only the latest result is kept; an earlier undelivered one is overwritten.
            pendingActivityResult = new ActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public PageFragment getCurrentFragment() {
        // Looks up the attached fragment of the current page's class in the fragment manager
        // rather than in the adapter's array, and throws if none is found.
        Class<?> pageClass = pageClasses[viewPager.getCurrentItem()];
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) {
                return (PageFragment) fragment;
            }
        }
        throw new RuntimeException("Could not find fragment of type " + pageClass);
    }

    private class SimplePagerAdapter extends FragmentPagerAdapter {

        /**
         * Caches one instance per page, created on first request.
         */
        final Fragment[] fragments = new Fragment[pageTitles.length];

        public SimplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments[position] == null) {
                try {
                    // Each page class needs a public no-argument constructor; any instantiation
                    // failure is rethrown unchecked.
                    fragments[position] = (Fragment) pageClasses[position].newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            int pagesCount = pageTitles.length;
            // Lowering the count hides the last page, which is the online one.
            if (!OnlineClientService.isAvailable()) {
                pagesCount--;
            }
            return pagesCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are stored as HTML markup and parsed into styled text.
            return Html.fromHtml(getString(pageTitles[position]));
        }

    }

    private class SimpleTabListener implements ActionBar.TabListener {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Moves without animation, matching the jump made when the saved tab is restored.
            viewPager.setCurrentItem(tab.getPosition(), false);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

    }

    /**
     * Plain holder for one deferred result until setHandler passes it on.
     */
    private class ActivityResult {

        public int requestCode;
        public int resultCode;
        public Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

    }

}
