package com.calbetra.fk.model.entity;

/**
 * An option of an entity shown by a select.
 */
public final class ModelSelectOption extends ModelOption {

	private static final long serialVersionUID = -1183904521707214880L;

	public ModelSelectOption(ModelOption option) {
		// Copies the value, label and hidden flag; the value object itself is shared.
		super(option.getValue(), option.getLabel(), option.isHidden());
	}
}
