/*
 * Shows a read-only summary of game settings as HTML in an alert dialog. The constructor builds
 * one paragraph per setting, looking up each value's display text in paired string-array
 * resources, and keeps the HTML in message. Saving instance state stores that string, and
 * restoring renders it again into the dialog's message view.
 */
package pl.garnevio.literaxx.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.TileSet.Language;

public class ShowSettingsDialog extends AlertDialog {
	
	/**
	 * Maps each tile-set language to the string resource shown as its name; languageLabel requires
	 * the language to be one of these five keys.
	 */
	private static HashMap<Language, Integer> languageToNameResId = new HashMap<Language, Integer>();
	static {
		languageToNameResId.put(Language.PL_04, R.string.lang_polish20180113);
		languageToNameResId.put(Language.PL_03, R.string.lang_polish20170824);
		languageToNameResId.put(Language.PL_02, R.string.lang_polish20170616);
		languageToNameResId.put(Language.PL, R.string.lang_polish20140803);			
		languageToNameResId.put(Language.NEWEST_EN, R.string.lang_english);			
	}
	
	/**
	 * HTML source of the summary, kept so it can be saved and re-rendered; it stays null when no
	 * settings were given.
	 */
	private String message;
	
    public ShowSettingsDialog(Context context, Settings settings) {
        super(context);
        setTitle(R.string.settings);        
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (Message)null);
        // An empty message is set even without settings so that the dialog has a message view for
        // onRestoreInstanceState to find by android.R.id.message.
        setMessage("");
        if (settings != null) {	            
            StringBuilder sb = new StringBuilder();            
            languageLabel(settings.getLanguage(), sb);         
        	settingLabel(R.string.player_move_time, R.array.move_time_entries, R.array.move_time_values, settings.getMoveTime(), sb);
        	settingLabel(R.string.game_time, R.array.game_time_entries, R.array.game_time_values, settings.getGameTime(), sb);
        	// The pause line is shown only when at least one time limit is positive.
        	if (settings.getMoveTime() > 0 || settings.getGameTime() > 0) {
        		settingLabel(R.string.pause_enabled, R.array.boolean_entries, R.array.boolean_values, settings.isPauseEnabled(), sb);
        	}
        	settingLabel(R.string.auto_play, R.array.boolean_entries, R.array.boolean_values, settings.isAutoPlayOnTimeUp(), sb);
        	
        	settingLabel(R.string.acceptable_faults_title, R.array.acceptable_faults_entries, R.array.acceptable_faults_values, settings.getAcceptableFaults(), sb);
        	// Verification is shown as on or off, derived from a nonzero verification time; its
        	// time and punishment lines follow only when it is on.
        	settingLabel(R.string.opponent_word_verification, R.array.boolean_entries, R.array.boolean_values, settings.getVerificationTime() != 0, sb);
        	if (settings.getVerificationTime() != 0) {
        		settingLabel(R.string.opponent_word_verification_time, R.array.verification_entries, R.array.verification_values, settings.getVerificationTime(), sb);
        		settingLabel(R.string.punish_checking, R.array.boolean_entries, R.array.boolean_values, settings.isCheckingPunishable(), sb);
        	}
        	
            message = sb.toString();
            setMessage(Html.fromHtml(message));                    
        }             
    }

	/**
	 * Turns value into its string form, finds it in the values array and prints the entry at the
	 * same index, so both arrays must be parallel and must contain that string. For example
	 * Boolean true becomes "true", and whichever boolean_entries item sits at the index of "true"
	 * in boolean_values is shown in bold after the setting's name.
	 */
	@SuppressWarnings("deprecation")
	private void settingLabel(int nameId, int entriesId, int valuesId, Object value, StringBuilder sb) {
		String[] entries = getContext().getResources().getStringArray(entriesId);
        String[] values = getContext().getResources().getStringArray(valuesId);
        int index = Arrays.asList(values).indexOf(value.toString());
        sb.append("<p>").append(getContext().getString(nameId)).
        	append(":&emsp;<b>").append(entries[index]).append("</b></p>");
	}
	
	private void languageLabel(Language value, StringBuilder sb) {		
		sb.append("<p>").append(getContext().getString(R.string.language)).
			append(":&emsp;<b>").append(getContext().getString(languageToNameResId.get(value))).append("</b></p>");
	}

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putString("settings", message);
        return bundle;
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        message = savedInstanceState.getString("settings");
        TextView textView = (TextView)findViewById(android.R.id.message);
        // Without settings the message stays empty, as it was built.
        if (message != null) {
            textView.setText(Html.fromHtml(message));
        }
    }
}
