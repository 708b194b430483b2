// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() answers on the main looper: onConnected(null) when an account can be used (see
 * {@link GamesStandIn#signInResult(String)}), otherwise onConnectionFailed with a resolvable
 * ConnectionResult. A connect() while connecting or connected does nothing.
 */
public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	/** Error code of the one failure the stand-in reports: sign-in required. */
	private static final int SIGN_IN_REQUIRED = 4;

	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connecting;

	private GoogleApiClient(Builder builder) {
		callbacks = new ArrayList<>(builder.callbacks);
		failedListeners = new ArrayList<>(builder.failedListeners);
	}

	public void connect() {
		if (connecting || isConnected()) {
			return;
		}
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!connecting) {
				return; // disconnected meanwhile
			}
			connecting = false;
			if (GamesStandIn.connect(this)) {
				for (ConnectionCallbacks c : callbacks) {
					c.onConnected(null);
				}
			} else {
				ConnectionResult result = new ConnectionResult(SIGN_IN_REQUIRED);
				for (OnConnectionFailedListener l : failedListeners) {
					l.onConnectionFailed(result);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		GamesStandIn.disconnect(this);
	}

	public boolean isConnected() {
		return GamesStandIn.isConnected(this);
	}
}
