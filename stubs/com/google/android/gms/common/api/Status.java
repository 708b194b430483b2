// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.common.api;

/** Status code 0 is success; anything else is a failure described by the message. */
public final class Status implements Result {

	private final int statusCode;
	private final String statusMessage;

	/** Made by the stand-in. */
	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return statusCode == 0;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{" + statusCode + (statusMessage == null ? "" : ", " + statusMessage) + "}";
	}
}
