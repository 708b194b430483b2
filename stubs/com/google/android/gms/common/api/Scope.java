// Stand-in for Google Play Games services (not served): in-memory, in-process, no network.
package com.google.android.gms.common.api;

/** An OAuth scope to request; the stand-in has only {@code Games.SCOPE_GAMES} and ignores it. */
public final class Scope {
}
