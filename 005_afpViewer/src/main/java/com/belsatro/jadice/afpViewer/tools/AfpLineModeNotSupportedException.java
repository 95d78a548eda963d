/*
 * A subtype of InvalidFormatException that keeps no state of its own and only passes the caller's
 * message to its parent's constructor.
 */
package com.belsatro.jadice.afpViewer.tools;

import com.belsatro.jadice.document.internal.codec.InvalidFormatException;

public class AfpLineModeNotSupportedException extends InvalidFormatException {

    /**
     * Creates a new AfpLineModeNotSupportedException.
     */
    public AfpLineModeNotSupportedException(String message) {
        super(message);
    }
}
