package com.calbetra.fk.model.entity;

import java.io.Serializable;

/**
 * Something of the model that can be shown by a component.
 */
public interface ModelChange extends Serializable {

	/**
	 * Names what changed: the model id together with its context.
	 */
	ModelReference getReference();
}
