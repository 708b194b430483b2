// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.common.api;

/** Names an API to add to a client; the stand-in has only {@code Games.API}. */
public final class Api {
}
