package com.calbetra.fk.model.entity;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The options of an entity shown by a select.
 */
public final class ModelSelect implements Serializable {

	private static final long serialVersionUID = 7711254038766190731L;

	private final ModelFieldMetadata metadata;

	public ModelSelect(ModelFieldMetadata metadata) {
		this.metadata = metadata;
	}

	public List<ModelSelectOption> getOptions() {
		// Makes a new list of new copies on every call; changes to it never reach the metadata.
		return metadata.getOptions().stream().map(ModelSelectOption::new).collect(Collectors.toList());
	}

	/**
	 * @return true: the options of a definition are known when the model is made.
	 */
	public boolean isLoaded() {
		return metadata.isOptionsLoaded();
	}

	public boolean isStrict() {
		return metadata.isStrict();
	}
}
