/*
 * A checked exception for grid code with no fields of its own. Its four constructors (none,
 * message, cause, message with cause) pass straight to Exception.
 */
package com.calbetra.component.grid;

public final class AddRowException extends Exception {

	private static final long serialVersionUID = -1059920721164456532L;

	public AddRowException() {
		super();
	}

	public AddRowException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AddRowException(final String theMessage) {
		super(theMessage);
	}

	public AddRowException(final Throwable theCause) {
		super(theCause);
	}

}
