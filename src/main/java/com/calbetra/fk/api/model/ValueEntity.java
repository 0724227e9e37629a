package com.calbetra.fk.api.model;

import com.calbetra.fk.model.entity.ModelContextException;

/**
 * A model element holding a value.
 */
public interface ValueEntity {

	Object getValue() throws ModelContextException;
}
