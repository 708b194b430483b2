/*
 * Lets the player pick the letter a blank tile stands for, from a grid with one checkable tile per
 * letter of the current tile set. Callers set the tile set and the word, show the dialog, then
 * read wasCanceled and getSelectedLetter after it closes. onStart clears the previous choice each
 * time the dialog is shown. A click on a tile makes it the only checked one and enables OK, and
 * instance-state handling saves the word, language and chosen letter and rebuilds the selection
 * from them.
 */
package pl.garnevio.literaxx.views.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.TileSet;
import pl.garnevio.literaxx.views.TileButton;
import pl.garnevio.literaxx.views.TileDrawer;

public class SubstituteLetterDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * In setWord the first blank of the word is shown as SUBSTITUTED_CHAR and any later blank as
	 * BLANK_CHAR.
	 */
	private static final char BLANK_CHAR = '\u00B7';
	private static final char SUBSTITUTED_CHAR = '?';

	private final TileDrawer tileDrawer;
	private final TileListAdapter tileListAdapter;
	private final TextView wordPresentation;
	private TileSet tileSet;

	private boolean confirmed;
	private char selectedLetter;

	/**
	 * Keeps a single selection: every button is unchecked before the clicked one is checked, and
	 * OK is enabled only once some letter has been chosen.
	 */
	View.OnClickListener tileButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TileButton button = (TileButton) v;
			selectedLetter = button.getLetter();
			uncheckAll();			
			button.setChecked(true);
			getButton(BUTTON_POSITIVE).setEnabled(true);			
		}
	};

	/**
	 * Holds each button that getView creates, in creation order; uncheckAll and state restore work
	 * through this list.
	 */
	private final List<TileButton> tileButtons = new ArrayList<TileButton>();

	public SubstituteLetterDialog(Context context) {
		super(context);		
		tileDrawer = TileDrawer.getTileDrawer(context);
		LinearLayout view = new LinearLayout(context);
		view.setGravity(Gravity.CENTER);
		view.addView(View.inflate(getContext(), R.layout.letter_substitute_view, getListView()));
		GridView gridView = (GridView) view.findViewById(R.id.leterSubstituteGridView);
		tileListAdapter = new TileListAdapter();
		gridView.setAdapter(tileListAdapter);
		wordPresentation = (TextView) view.findViewById(R.id.wordPresentation);
		setView(view);
		setTitle(context.getString(R.string.substitute_letter_dialog_title));
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			confirmed = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset on every show, so a reused dialog starts with no letter and with OK disabled until
		// a tile is clicked.
		selectedLetter = 0;
		confirmed = false;
		uncheckAll();
		getButton(BUTTON_POSITIVE).setEnabled(false);
	}

	void uncheckAll() {
		for (TileButton otherButton : tileButtons) {
			otherButton.setChecked(false);
			otherButton.invalidate();
		}
	}

	/**
	 * True only once the dialog is closed without OK having been pressed, since onClick sets
	 * confirmed only for the positive button.
	 */
	public boolean wasCanceled() {
		return !isShowing() && !confirmed;
	}

	public char getSelectedLetter() {
		return selectedLetter;
	}
	
	/**
	 * Characters with code 0 mark blanks, other letters are upper-cased, and every character is
	 * followed by a space. For example a word of 'a', 0, 'b', 0 gives "A ? B " followed by
	 * BLANK_CHAR and a space.
	 */
	public void setWord(String word) {
		StringBuilder wordPresentationText = new StringBuilder();
		boolean firstBlank = true;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);		
			if (c == 0) {
				wordPresentationText.append(firstBlank ? SUBSTITUTED_CHAR : BLANK_CHAR);
				firstBlank = false;
			} else {
				wordPresentationText.append(Character.toUpperCase(c));
			}	
			wordPresentationText.append(' ');
		}		
		wordPresentation.setText(wordPresentationText);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		bundle.putCharSequence("word", wordPresentation.getText());
		bundle.putSerializable("tilesetLanguage", tileSet.getLanguage());
		bundle.putChar("selectedLetter", selectedLetter);
		return bundle;
	}

	@SuppressLint("NewApi")
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		wordPresentation.setText(savedInstanceState.getCharSequence("word"));
		TileSet.Language language = (TileSet.Language) savedInstanceState.getSerializable("tilesetLanguage");
		setTileSet(TileSet.getTileSet(language));		
		selectedLetter = savedInstanceState.getChar("selectedLetter");
		// OK is enabled only when a letter had been chosen; the checked button is found by mapping
		// the letter's order back to its grid position, which matches tileButtons while buttons
		// were created in position order.
		getButton(BUTTON_POSITIVE).setEnabled(selectedLetter > 0);
		uncheckAll();
		if (selectedLetter > 0 && !tileButtons.isEmpty()) {
			tileButtons.get(tileSet.getOrder(selectedLetter) - 1).setChecked(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			GridView gridView = (GridView) findViewById(R.id.leterSubstituteGridView);
			gridView.setItemChecked(tileSet.getOrder(selectedLetter) - 1, true);
		}

	}

	public void setTileSet(TileSet tileSet) {
		this.tileSet = tileSet;
		tileListAdapter.notifyDataSetChanged();
	}

	class TileListAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// Offers letterCount minus one tiles, because getView maps position p to order p + 1
			// and so never shows order 0; with no tile set the grid is empty.
			return tileSet == null ? 0 : tileSet.getLetterCount() - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int order = position + 1;
			// A recycled button gets its new letter and that letter's checked state.
			if (convertView instanceof TileButton) {
				((TileButton)convertView).setLetter(tileSet.getLetter(order));
				((TileButton)convertView).setChecked(tileSet.getLetter(order) == selectedLetter);
			} else {
				TileButton tileButton = new TileButton(getContext(), tileDrawer);
				char letter = tileSet.getLetter(order);
				tileButton.setLetter(letter);
				tileButton.setChecked(letter == selectedLetter);
				tileButton.setOnClickListener(tileButtonListener);
				tileButtons.add(tileButton);
				convertView = tileButton;
			}
			return convertView;
		}
	}

}
