/*
 * Lets the user choose language, game length and optional word verification for an automatic
 * match, packing the choice into one int variant that is kept in private shared preferences as the
 * next default. The constructor decodes the stored variant into the radio groups and checkbox. OK
 * re-encodes the widgets and saves the result, while any other button, Back or a touch outside
 * sets variant to -1. buildSettings turns a variant back into a Settings object.
 */
package pl.garnevio.literaxx.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.Settings;
import pl.garnevio.literaxx.core.TileSet;

public class AutomatchVariantDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private static final String PREFERENCES_NAME = "AutomatchVariantDialog.preferences";
	private static final String PREFERENCE_VARIANT = "variant";

	/**
	 * Variant layout: bit 0 is always set, bits 1–3 hold the language index, bits 4–6 the time
	 * index, and bit 7 the verification flag.
	 */
	private static final int LANG_OFFSET = 1;
	private static final int TIME_OFFSET = 4;
	private static final int VERIFICATION_OFFSET = 7;

	private static final int LANG_MASK = 7;
	private static final int TIME_MASK = 7;
	private static final int VERIFICATION_MASK = 1;

	/**
	 * Decodes to language index 0, time index 0 and no verification, i.e. the first radio button
	 * in each group.
	 */
	private static final int VARIANT_START_VALUE = 1;

	/**
	 * Lists are parallel by position: LANG_IDS.get(i) maps to LANGS.get(i), and TIME_IDS.get(i) to
	 * TIMES.get(i).
	 */
	private static final List<Integer> LANG_IDS = Arrays.asList(R.id.radioLanPL, R.id.radioLanEN);
	private static final List<Integer> TIME_IDS = Arrays.asList(R.id.radioTimeShort, R.id.radioTimeLong, R.id.radioTimeUnlimited);
	private static final List<TileSet.Language> LANGS = Arrays.asList(TileSet.Language.NEWEST_PL, TileSet.Language.NEWEST_EN);
	private static final List<Integer> TIMES = Arrays.asList(600, 1200, 0);

	private final RadioGroup languageGroup;
	private final RadioGroup timeGroup;
	private final CheckBox checkBoxVerification;
	private int variant;

	public AutomatchVariantDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.automatch_variant_dialog, null, false);
		setView(view);

		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);

		languageGroup = (RadioGroup) view.findViewById(R.id.radioGroupLanguage);
		timeGroup = (RadioGroup) view.findViewById(R.id.radioGroupTime);
		checkBoxVerification = (CheckBox) view.findViewById(R.id.checkBoxVerification);

		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Falls back to VARIANT_START_VALUE when nothing is stored; the widgets must already be
		// looked up, because updateView checks them.
		variant = sp.getInt(PREFERENCE_VARIANT, VARIANT_START_VALUE);
		updateView(variant);
	}

	/**
	 * Gets the selected variant.
	 * 
	 * @return selected variant if user clicked OK button or -1 otherwise.
	 */
	public int getVariant() {
		return variant;
	}

	/**
	 * Hiding the checkbox also unchecks it, so updateValue cannot set the verification bit.
	 */
	public void setVerificationAllowed(boolean allowed) {
		checkBoxVerification.setVisibility(allowed ? View.VISIBLE : View.GONE);
		if (!allowed) {
			checkBoxVerification.setChecked(false);
		}
	}

	private void updateView(int variant) {
		this.variant = variant;
		languageGroup.check(LANG_IDS.get((variant >> LANG_OFFSET) & LANG_MASK));
		timeGroup.check(TIME_IDS.get((variant >> TIME_OFFSET) & TIME_MASK));
		checkBoxVerification.setChecked(((variant >> VERIFICATION_OFFSET) & VERIFICATION_MASK) == 1);
	}

	/**
	 * Re-encodes the widgets; e.g. English, unlimited time and verification give 1 + (1<<1) +
	 * (2<<4) + (1<<7) = 1 + 2 + 32 + 128 = 163.
	 */
	private void updateValue() {
		variant = VARIANT_START_VALUE;
		variant += LANG_IDS.indexOf(languageGroup.getCheckedRadioButtonId()) << LANG_OFFSET;
		variant += TIME_IDS.indexOf(timeGroup.getCheckedRadioButtonId()) << TIME_OFFSET;
		if (checkBoxVerification.isChecked()) {
			variant += 1 << VERIFICATION_OFFSET;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			updateValue();
			SharedPreferences sp = getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			// Only an accepted choice is persisted, so it becomes the default the next time the
			// dialog is built.
			sp.edit().putInt(PREFERENCE_VARIANT, variant).commit();
		} else {
			variant = -1;
		}
	}

	/** Back or a touch outside chooses nothing, as Cancel does. */
	@Override
	public void cancel() {
		variant = -1;
		super.cancel();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// Recomputes variant from the widgets before saving, so the field then holds the on-screen
		// selection even if it was -1.
		updateValue();
		bundle.putInt("variant", getVariant());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int variant = savedInstanceState.getInt("variant");
		updateView(variant);
	}

	/**
	 * Decodes the same bits as updateView; e.g. 163 gives LANGS index 1 (NEWEST_EN), TIMES index 2
	 * (0) and verification time 15, since (163 >> 7) & 1 = 1. The other settings are the same for
	 * every variant.
	 */
	public static Settings buildSettings(int variant) {
		Settings settings = new Settings();
		settings.setLanguage(LANGS.get((variant >> LANG_OFFSET) & LANG_MASK));
		settings.setGameTime(TIMES.get((variant >> TIME_OFFSET) & TIME_MASK));
		settings.setVerificationTime(((variant >> VERIFICATION_OFFSET) & VERIFICATION_MASK) == 1 ? 15 : 0);

		settings.setAcceptableFaults(0);
		settings.setAutoPlayOnTimeUp(true);
		settings.setCheckingPunishable(true);
		settings.setMoveTime(0);// no time limit for moving whatsoever
		settings.setPauseEnabled(true);

		return settings;
	}
}
