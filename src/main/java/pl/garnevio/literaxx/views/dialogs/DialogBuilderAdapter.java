package pl.garnevio.literaxx.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class DialogBuilderAdapter extends DialogFragment {
	private AlertDialog.Builder builder;

	/**
	 * For the fragment manager, which recreates the fragment after the app's process has ended.
	 * The builder is gone then, so onCreateDialog closes the fragment.
	 */
	public DialogBuilderAdapter() {
	}

	public DialogBuilderAdapter(AlertDialog.Builder builder) {
		this.builder = builder;
		// The builder lives only in this field. Retaining the instance keeps it across
		// configuration changes.
		setRetainInstance(true); 
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (builder == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		Dialog dialog = builder.create();
		// A non-cancelable fragment also blocks dismissal by touching outside.
		if (!isCancelable()) {
			dialog.setCanceledOnTouchOutside(false);
		}
		return dialog;
	}

	public static DialogBuilderAdapter find(FragmentManager fragmentManager, String tag) {
		// Returns null if no fragment has this tag. It throws ClassCastException if the tag
		// belongs to another fragment type.
		return (DialogBuilderAdapter) fragmentManager.findFragmentByTag(tag);
	}
}
