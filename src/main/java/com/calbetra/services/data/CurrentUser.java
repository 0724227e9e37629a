package com.calbetra.services.data;

/**
 * Functional interface for the current user
 *
 */
@FunctionalInterface
public interface CurrentUser {

	/**
	 * Supplies the user of the current context, for example as a lambda.
	 */
	public abstract User getUser();
}
