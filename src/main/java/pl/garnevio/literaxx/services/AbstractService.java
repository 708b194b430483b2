/*
 * Base service that sends what/object messages to a GUI handler and buffers them in order while no
 * handler is attached. Setting a handler flushes the buffer first. Both methods are synchronized,
 * so no message slips in between the flush and a direct send.
 */
package pl.garnevio.literaxx.services;

import android.app.Service;
import android.os.Handler;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class AbstractService extends Service {

	private Handler guiHandler;
	private final ArrayList<Pair<Integer, Object>> guiMessagesQueue = new ArrayList<Pair<Integer, Object>>();

	public synchronized void setGUIHandler(Handler handler) {
		guiHandler = handler;

		if (guiHandler != null) {
			for (Pair<Integer, Object> msg : guiMessagesQueue) {
				guiHandler.obtainMessage(msg.first, msg.second).sendToTarget();
			}
			guiMessagesQueue.clear();
		}
	}

	protected synchronized void sendGUIMessage(int what, Object obj) {
		if (guiHandler != null) {
			guiHandler.obtainMessage(what, obj).sendToTarget();
		} else {
			guiMessagesQueue.add(new Pair<Integer, Object>(what, obj));
		}
	}

	/**
	 * Shown as a long toast, with the service as context.
	 */
	protected void displayError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	protected void cleanUpGuiMessages() {
		guiMessagesQueue.clear();
	}
}
