package pl.garnevio.literaxx.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import pl.garnevio.literaxx.R;

public class HostAddressDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final EditText addressEditText;
	private String address = null;

	/**
	 * Creates a new instance of the dialog.
	 * 
	 * @param context
	 *            context that will be used to get resources from.
	 */
	public HostAddressDialog(Context context) {
		super(context);

		setMessage(context.getString(R.string.enter_host_address));

		addressEditText = new EditText(context);
		setView(addressEditText);

		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			address = addressEditText.getText().toString();
		} else {
			address = null;
		}
	}

	/**
	 * Gets the entered address.
	 * 
	 * @return entered address if user accepted the dialog or null otherwise.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Prefills the last address and selects it, so typing replaces it.
	 */
	public void prepare(String lastHostAddress) {
		addressEditText.setText(lastHostAddress);
		addressEditText.selectAll();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// Saves the field text, not the accepted address.
		bundle.putString("address", addressEditText.getText().toString());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String address = savedInstanceState.getString("address");
		addressEditText.setText(address);
	}
}
