package pl.garnevio.literaxx.util;

import android.content.Intent;

/**
 * Delegates call to {@link android.app.Activity#startActivityForResult(android.content.Intent, int)
 * startActivityForResult} method.
 */
public interface ActivityStarter {
	/**
	 * Sets handler for {@link Activity#onActivityResult(int, int, android.content.Intent)} events.
	 */
	void setHandler(ResultHandler handler);

	/**
	 * Requests starting activity.
	 * @see android.app.Activity#startActivityForResult(android.content.Intent, int)
	 */
	void startActivityForResult(Intent intent, int requestCode);

	/**
	 * Handles {@link Activity#onActivityResult(int, int, android.content.Intent)} events.
	 */
	interface ResultHandler {
		/**
		 * Called for every result of a request made through the starter; requestCode lets one
		 * handler tell several pending requests apart.
		 */
		public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	}
}
