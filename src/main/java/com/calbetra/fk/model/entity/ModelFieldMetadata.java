package com.calbetra.fk.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The options of an entity shown by a combo box.
 */
public final class ModelFieldMetadata implements Serializable {

	private static final long serialVersionUID = -2452766097542416823L;

	private final List<ModelOption> options;
	private final boolean strict;

	public ModelFieldMetadata(List<ModelOption> options, boolean strict) {
		// The list is kept as given; ModelSelect copies from it on every call to getOptions.
		this.options = options;
		this.strict = strict;
	}

	public List<ModelOption> getOptions() {
		return options;
	}

	/**
	 * @return true: the options of a definition are known when the model is made.
	 */
	public boolean isOptionsLoaded() {
		return true;
	}

	/**
	 * @return true if only the options are values of the entity.
	 */
	public boolean isStrict() {
		// Hidden options are still in the list; isHidden tells them apart.
		return strict;
	}
}
