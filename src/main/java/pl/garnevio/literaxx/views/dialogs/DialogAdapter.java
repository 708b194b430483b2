/*
 * Wraps a numbered dialog in a DialogFragment, asking the current PageFragment of the MainMenu
 * activity to create it, prepare it on each resume and handle its dismissal, all keyed by
 * dialogId.
 */
package pl.garnevio.literaxx.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.garnevio.literaxx.activities.MainMenu;
import pl.garnevio.literaxx.activities.PageFragment;

public class DialogAdapter extends DialogFragment {
	private int dialogId = -1;

	/**
	 * Used when the fragment is recreated, in which case dialogId comes from the saved state in
	 * onCreate.
	 */
	public DialogAdapter() {

	}

	public DialogAdapter(int dialogId) {
		this.dialogId = dialogId;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return getPageFragment().onCreateDialog(dialogId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialog-id", dialogId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the id stored by onSaveInstanceState, replacing the -1 default of a recreated
		// fragment.
		if (savedInstanceState != null) {
			dialogId = savedInstanceState.getInt("dialog-id");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPageFragment().onPrepareDialog(dialogId, getDialog());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Skipped once the fragment has no activity, because getPageFragment casts getActivity()
		// to MainMenu.
		if (getActivity() != null) {
			getPageFragment().onDismissDialog(dialogId, dialog instanceof Dialog ? ((Dialog) dialog) : getDialog());
		}
		super.onDismiss(dialog);
	}

	private PageFragment getPageFragment() {
		return ((MainMenu) getActivity()).getCurrentFragment();
	}
}
