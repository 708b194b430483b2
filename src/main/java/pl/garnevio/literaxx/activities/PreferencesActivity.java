/*
 * Preference screen for game settings stored in a private SharedPreferences file whose name comes
 * in the intent extra PREFERENCES_NAME_KEY. While resumed, it shows each list preference's chosen
 * entry as its summary. It enables the pause and auto-play options only when a game or move time
 * limit is set. The static getSettings reads the same file, applying defaults and the same
 * time-limit rule, into a Settings object.
 */
package pl.garnevio.literaxx.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.HashMap;
import java.util.Map;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.TileSet;

public class PreferencesActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREFERENCES_NAME_KEY = "extra_PreferencesName";

    private static final String PREF_GAME_TIME = "gameTime";
    private static final String PREF_MOVE_TIME = "moveTime";
    private static final String PREF_PAUSE_ENABLED = "pauseEnabled";
    private static final String PREF_AUTO_PLAY = "autoPlayOnTimeUp";
    private static final String PREF_ACCEPTABLE_FAULTS = "acceptableFaults";
    private static final String PREF_PUNISH_CHECKING = "punishChecking";
    private static final String PREF_VERIFICATION = "opponentWordVerification";
    private static final String PREF_VERIFICATION_TIME = "opponentWordVerificationTime";
    private static final String PREF_LANGUAGE = "language";

    /**
     * Maps a stored language name to the newest tile set for that language; any other stored value
     * maps to null.
     */
    private static final Map<String, TileSet.Language> NEWEST_LANGS = new HashMap<>();

    static {
        NEWEST_LANGS.put(TileSet.Language.EN.name(), TileSet.Language.NEWEST_EN);
        NEWEST_LANGS.put(TileSet.Language.PL.name(), TileSet.Language.NEWEST_PL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, and the file name is set before the XML is
        // inflated so the preferences bind to that file.
        final String preferencesName = getIntent().getExtras().getString(PREFERENCES_NAME_KEY);
        getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
        getPreferenceManager().setSharedPreferencesName(preferencesName);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        // Replays every stored key once so summaries and enabled states match saved values before
        // live change events start.
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            onSharedPreferenceChanged(sp, e.getKey());
        }
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public static Settings getSettings(Context context, String preferencesName) {
        final SharedPreferences prefs = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
        final Settings result = new Settings();

        result.setLanguage(NEWEST_LANGS.get(prefs.getString(PREF_LANGUAGE, TileSet.Language.PL.name())));

        // Time and fault values are stored as strings and parsed here, so a non-numeric stored
        // value throws NumberFormatException.
        result.setMoveTime(Integer.parseInt(prefs.getString(PREF_MOVE_TIME, "0")));
        result.setGameTime(Integer.parseInt(prefs.getString(PREF_GAME_TIME, "0")));
        // Pause is forced off when both limits are zero. Example: move "0" and game "0" give false
        // even if pauseEnabled is stored as true.
        if (result.getMoveTime() > 0 || result.getGameTime() > 0) {
            result.setPauseEnabled(prefs.getBoolean(PREF_PAUSE_ENABLED, true));
        } else {
            result.setPauseEnabled(false);
        }
        result.setAutoPlayOnTimeUp(prefs.getBoolean(PREF_AUTO_PLAY, true));
        result.setAcceptableFaults(Integer.parseInt(prefs.getString(PREF_ACCEPTABLE_FAULTS, "0")));

        final boolean enableVerification = prefs.getBoolean(PREF_VERIFICATION, false);
        if (enableVerification) {
            // Verification time counts only when verification is switched on; otherwise 0 is
            // stored whatever time was picked.
            result.setVerificationTime(Integer.parseInt(prefs.getString(PREF_VERIFICATION_TIME, "0")));
        } else {
            result.setVerificationTime(0);
        }
        result.setCheckingPunishable(prefs.getBoolean(PREF_PUNISH_CHECKING, true));

        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        // instanceof also rules out a null result for keys that have no preference on this screen.
        if (pref instanceof ListPreference) {
            String entry = ((ListPreference) pref).getEntry().toString();
            pref.setSummary(entry);
        }
        // These literals equal PREF_GAME_TIME and PREF_MOVE_TIME. Example: game "0" and move "60"
        // enable both options, while getSettings reads auto-play whatever the limits are.
        if (key.equals("gameTime") || key.equals("moveTime")) {
            int gameTime = Integer.parseInt(sharedPreferences.getString("gameTime", "0"));
            int moveTime = Integer.parseInt(sharedPreferences.getString("moveTime", "0"));
            Preference pauseEnabled = findPreference(PREF_PAUSE_ENABLED);
            pauseEnabled.setEnabled(gameTime != 0 || moveTime != 0);
            Preference autoPlayEnabled = findPreference(PREF_AUTO_PLAY);
            autoPlayEnabled.setEnabled(gameTime != 0 || moveTime != 0);
        }
    }

}
