/*
 * A checked grid exception with only Exception's data. Its constructors cover no arguments, a
 * message, a cause, or both, and each delegates unchanged.
 */
package com.calbetra.component.grid;

public final class CannotRemoveRowException extends Exception {

	private static final long serialVersionUID = -1059920721164456532L;

	public CannotRemoveRowException() {
		super();
	}

	public CannotRemoveRowException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CannotRemoveRowException(final String theMessage) {
		super(theMessage);
	}

	public CannotRemoveRowException(final Throwable theCause) {
		super(theCause);
	}

}
