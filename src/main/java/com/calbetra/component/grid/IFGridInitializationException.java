/*
 * A checked exception used by the grid package. It adds no fields, and its four constructors
 * delegate directly to the matching Exception constructors.
 */
package com.calbetra.component.grid;

public final class IFGridInitializationException extends Exception {

	private static final long serialVersionUID = -1059920721164456532L;

	public IFGridInitializationException() {
		super();
	}

	public IFGridInitializationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public IFGridInitializationException(final String theMessage) {
		super(theMessage);
	}

	public IFGridInitializationException(final Throwable theCause) {
		super(theCause);
	}

}
