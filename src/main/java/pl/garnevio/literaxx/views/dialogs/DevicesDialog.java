package pl.garnevio.literaxx.views.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.Messenger;

/**
 * Dialog that is used to show devices that have been hooked for multiplayer with this one.
 */
public class DevicesDialog extends AlertDialog {
	private final ListView listView;
	/**
	 * Holds a private copy, so changes to the caller's list show only after the next setDevices.
	 */
	private List<Messenger> devices = new ArrayList<Messenger>();
	private final DevicesAdapter adapter = new DevicesAdapter();
	private DeviceRemover deviceRemover;

	/**
	 * This interface is used to pass devices that should be removed.
	 */
	public interface DeviceRemover {

		/**
		 * This method is used to pass devices that should be removed.
		 * 
		 * @param device
		 *            device that should be removed.
		 */
		void removeDevice(Messenger device);
	}

	/**
	 * Creates a new instance of the dialog.
	 * 
	 * @param context
	 *            context that will be used to get resources from.
	 */
	public DevicesDialog(Context context) {
		super(context);
		setTitle(context.getString(R.string.hooked_devices));

		// A null listener makes the button only dismiss the dialog.
		setButton(BUTTON_NEUTRAL, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);

		listView = new ListView(context);
		listView.setAdapter(adapter);
		setView(listView);
	}

	/**
	 * Sets list of devices that are hooked to be shown in the dialog.
	 * 
	 * @param devices
	 *            list of devices to be set.
	 */
	public void setDevices(List<Messenger> devices) {
		this.devices.clear();
		this.devices.addAll(devices);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sets a DeviceRemover instance that will be used to tell messenger to forget about hooked device.
	 * 
	 * @param deviceRemover
	 *            DeviceRemover instance to be used.
	 */
	public void setDeviceRemover(DeviceRemover deviceRemover) {
		this.deviceRemover = deviceRemover;
	}

    private class DevicesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			// only count is needed
			return null;
		}

		@Override
		public long getItemId(int position) {
			// only count is needed
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			// Rows are reused, so the tag and listener are reset on every call.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.device_row, parent, false);

			TextView textView = (TextView) view.findViewById(R.id.device_name);
			Messenger device = devices.get(position);

			textView.setText(device.getDeviceName());

			ImageView removeImg = (ImageView) view.findViewById(R.id.remove_device);
			// The device is read from the tag at click time, so a reused row removes the device it
			// currently shows.
			removeImg.setTag(device);
			removeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The remover is looked up at click time, so it may be set after the dialog is
					// shown.
					if (deviceRemover != null) {
						deviceRemover.removeDevice((Messenger) v.getTag());
					}
				}
			});

			return view;
		}
	}
}
