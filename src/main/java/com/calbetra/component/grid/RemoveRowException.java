/*
 * Checked exception for row-removal failures; its four constructors match Exception's no-argument,
 * message, message-with-cause and cause-only forms.
 */
package com.calbetra.component.grid;

/**
 * Checked exception {@link RemoveRowException}.
 */
public final class RemoveRowException extends Exception {

    /*
     * Static.
     */

    private static final long serialVersionUID = -1059920721164456532L;

    /*
     * Constructors.
     */

    public RemoveRowException() {
        // no args
    }

    public RemoveRowException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoveRowException(String message) {
        super(message);
    }

    public RemoveRowException(Throwable cause) {
        super(cause);
    }
}
