/*
 * A checked exception in the grid package that holds no extra state. Each of its four constructors
 * just forwards message and/or cause to Exception.
 */
package com.calbetra.component.grid;

public final class CannotAddRowException extends Exception {

	private static final long serialVersionUID = -1059920721164456532L;

	public CannotAddRowException() {
		super();
	}

	public CannotAddRowException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CannotAddRowException(final String theMessage) {
		super(theMessage);
	}

	public CannotAddRowException(final Throwable theCause) {
		super(theCause);
	}

}
