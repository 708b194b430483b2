// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
