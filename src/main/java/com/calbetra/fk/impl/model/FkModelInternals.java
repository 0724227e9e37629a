package com.calbetra.fk.impl.model;

/**
 * Internals of a model used by the services that hold it.
 */
public interface FkModelInternals {

	/**
	 * Lets the holders of a model read or reset its change flag.
	 */
	ChangeTracker getChangeTracker();
}
