package com.calbetra.fk.model.entity;

import java.io.Serializable;

/**
 * A context of the model values: the global one, or one row of a repeating group.
 * Contexts are equal when their identifiers are.
 */
public interface ModelContext extends Serializable {

	/**
	 * @return the identifier of the context, the value context string that components keep.
	 */
	String getIdentifier();

	/**
	 * @return the name of the context; it can be used as a value context too.
	 */
	String getName();
}
