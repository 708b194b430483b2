/*
 * Asks for a player's nickname in an alert dialog with a single text field, and remembers accepted
 * names in private shared preferences as a JSON array of strings. prepare fills the field with the
 * first remembered name not already taken by a current player. Pressing OK captures the text and
 * moves it to the front of that history, while any other button leaves getNickname returning null.
 */
package pl.garnevio.literaxx.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pl.garnevio.literaxx.R;

/**
 * Dialog that is used for gathering information about new player.
 */
public class AddPlayerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private static final String PREFERENCES_NAME = "AddPlayerDialog.preferences";
	private static final String PREFERENCE_PLAYER_NAMES = "player.names.history";
	private static final String TAG = AddPlayerDialog.class.getSimpleName();

	private final EditText nicknameEditText;
	/**
	 * Stays null until OK is pressed and is reset to null by the other button, so a null result
	 * means the dialog was not accepted.
	 */
	private String nickname = null;

	/**
	 * Creates a new instance of the dialog.
	 * 
	 * @param context
	 *            context that will be used to get resources from.
	 */
	public AddPlayerDialog(Context context) {
		super(context);

		setMessage(context.getString(R.string.enter_nickname));

		nicknameEditText = new EditText(context);
		setView(nicknameEditText);

		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			nickname = nicknameEditText.getText().toString();
			// Runs only on OK, so cancelled entries never enter the history.
			storeDefaultNames();
		} else {
			nickname = null;
		}
	}

	private void storeDefaultNames() {
		if (nickname == null) {
			return;
		}

		SharedPreferences sp = getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		JSONArray array;
		try {
			// A missing preference falls back to an empty array, and unparsable text is logged and
			// replaced by an empty array so saving still goes ahead.
			array = new JSONArray(sp.getString(PREFERENCE_PLAYER_NAMES, "[]"));
		} catch (JSONException e) {
			Log.e(TAG, "Couldn't parse JSONArray: " + sp.getString(PREFERENCE_PLAYER_NAMES, "[]"), e);
			array = new JSONArray();
		}

		try {
			// Rebuilds the history with the accepted name first, then older names in order,
			// skipping its earlier copy and capped at eight entries; e.g. stored [Ann, Bob, Cy]
			// with nickname Bob gives [Bob, Ann, Cy].
			List<String> newStored = new ArrayList<String>();
			newStored.add(nickname);

			for (int i = 0; i < array.length() && newStored.size() < 8; i++) {
				String name = array.getString(i);
				if (!name.equals(nickname)) {
					newStored.add(name);
				}
			}

			array = new JSONArray(newStored);

			sp.edit().putString(PREFERENCE_PLAYER_NAMES, array.toString()).commit();
		} catch (JSONException e) {
			// A JSONException while reading or rebuilding the array is treated as impossible and
			// turned into an AssertionError rather than logged.
			throw new AssertionError();
		}
	}

	/**
	 * Gets the entered nickname.
	 * 
	 * @return entered nickname if user accepted the dialog or null otherwise.
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * Selecting the whole text lets the user replace the suggestion by typing over it.
	 */
	void setNickname(String nickname) {
		this.nicknameEditText.setText(nickname);
		this.nicknameEditText.selectAll();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// Saves the field's current text, not the accepted nickname, so a half-typed entry
		// survives recreation.
		bundle.putString("nickname", nicknameEditText.getText().toString());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String name = savedInstanceState.getString("nickname");
		nicknameEditText.setText(name);
	}

	/**
	 * Scans the stored history in order and stops at the first name not in currentPlayerNames; a
	 * parse failure is logged and leaves the field untouched.
	 */
	public void prepare(List<String> currentPlayerNames) {
		SharedPreferences sp = getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(sp.getString(PREFERENCE_PLAYER_NAMES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				String playerName = array.getString(i);
				if (!currentPlayerNames.contains(playerName)) {
					setNickname(playerName);
					return;
				}

				setNickname(null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Couldn't parse JSONArray: " + sp.getString(PREFERENCE_PLAYER_NAMES, "[]"), e);
			return;
		}
	}
}
