package com.calbetra.fk.base.model;

import com.calbetra.fk.impl.model.FkMessageSource;
import com.calbetra.fk.model.entity.ModelContext;

/**
 * A model with its texts.
 */
public interface Model {

	/**
	 * Gives the texts of the model by key and locale.
	 */
	FkMessageSource getTextProvider();

	/**
	 * @return the root context of the model.
	 */
	ModelContext getContext();
}
