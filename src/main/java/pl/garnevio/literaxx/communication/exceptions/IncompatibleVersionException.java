/*
 * Signals an I/O failure caused by mismatched versions, and records whether the local side is the
 * older one.
 */
package pl.garnevio.literaxx.communication.exceptions;

import java.io.IOException;

public class IncompatibleVersionException extends IOException {
    private final boolean currentTooOld;

    public IncompatibleVersionException(boolean currentTooOld) {
        this.currentTooOld = currentTooOld;
    }

    public boolean isCurrentTooOld() {
        return currentTooOld;
    }

}
