/*
 * Base for a discovered server that opens its connection only when a stream is first requested:
 * either getter calls the subclass's connect(), and the second null check inside the lock keeps
 * two threads from both connecting. close() only drops both references, so a later getter connects
 * again. Subclasses supply the Parcelable support and the name that toString() returns.
 */
package pl.garnevio.literaxx.communication;

import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AvailableServerConnection implements Messenger.StreamProvider, Parcelable {

	protected InputStream inputStream;

	protected OutputStream outputStream;

	@Override
	public InputStream getInputStream() throws IOException {
		if (inputStream == null) {
			synchronized (this) {
				if (inputStream == null) {
					connect();
				}
			}
		}
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			synchronized (this) {
				if (outputStream == null) {
					connect();
				}
			}
		}
		return outputStream;
	}

	@Override
	public void close() throws IOException {
		inputStream = null;
		outputStream = null;
	}

	@Override
	public String toString() {
		return getServerName();
	}

	public abstract String getServerName();

	/**
	 * Must set both inputStream and outputStream; a field left null makes its getter call
	 * connect() again.
	 */
	protected abstract void connect() throws IOException;

}
