package pl.garnevio.literaxx.util;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream which combines multiple resources into one (by reading their content consecutively).
 */
public class JoinResourcesInputStream extends InputStream {
	private final Resources resources;
	private final int[] resourceIds;
	/**
	 * -1 means nothing has been opened yet; takeNextResource pre-increments, so the constructor
	 * opens index 0.
	 */
	private int currentResource = -1;
	private InputStream currentStream;

	/**
	 * @param res Resources holder.
	 * @param resourceIds At least one resource id, order matters.
	 * @throws IOException If opening at least one of the resource fails.
	 */
	public JoinResourcesInputStream(Resources res, int... resourceIds)
			throws IOException {
		this.resources = res;
		this.resourceIds = resourceIds;
		if (resourceIds.length == 0) {
			throw new IllegalArgumentException("Provide at least one resource id!");
		}
		// The first resource is opened eagerly, so read() can treat a null stream as closed.
		takeNextResource();
	}

	/**
	 * Loads content of the next resource.
	 * @return whether next resource has been loaded
	 * @throws IOException
	 */
	private boolean takeNextResource() throws IOException {
		// After the last id the current stream stays open, so repeated reads keep returning -1.
		if (currentResource >= resourceIds.length - 1) {
			return false;
		}
		if (currentStream != null) {
			currentStream.close();
		}
		currentStream = resources.openRawResource(resourceIds[++currentResource]);
		return true;
	}

	@Override
	public int read() throws IOException {
		if (currentStream == null) {
			throw new IOException("Stream has been closed");
		}
		int ret = currentStream.read();
		while (ret < 0) {
			if (!takeNextResource()) {
				return -1;
			}
			ret = currentStream.read();
		}
		return ret;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (currentStream == null) {
			throw new IOException("Stream has been closed");
		}
		int ret = currentStream.read(buffer, byteOffset, byteCount);
		// Only end of stream moves on to the next resource, and each call reads from one resource
		// only, so a short count does not mean the end.
		while (ret < 0) {
			if (!takeNextResource()) {
				return -1;
			}
			ret = currentStream.read(buffer, byteOffset, byteCount);
		}
		return ret;
	}
	
	@Override
	public void close() throws IOException {
		if (currentStream != null) {
			currentStream.close();
			currentStream = null;
			// Marks every resource as consumed, so takeNextResource can never reopen one after
			// close().
			currentResource = resourceIds.length;
		}
	}

}
