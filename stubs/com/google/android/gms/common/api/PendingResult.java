// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.common.api;

/**
 * The outcome of a call. The stand-in does the work during the call; the callback is posted to
 * the main looper, so it runs after the call (and setResultCallback) has returned. Without a
 * callback the result is dropped.
 */
public interface PendingResult<R extends Result> {
	void setResultCallback(ResultCallback<? super R> callback);
}
