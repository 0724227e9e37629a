package com.calbetra.fk.model.entity;

import java.io.Serializable;

/**
 * An option of an entity ({@code entity.<id>.options}; {@code .hidden} lists those not offered), labelled by
 * the text {@code <id>.<value>} in the definition's locale.
 */
public class ModelOption implements Serializable {

	private static final long serialVersionUID = 6651298134726153813L;

	private final Object value;
	private final String label;
	/**
	 * A hidden option stays listed but is not offered.
	 */
	private final boolean hidden;

	/**
	 * ModelSelectOption copies an existing option through this constructor, field by field.
	 */
	public ModelOption(Object value, String label, boolean hidden) {
		this.value = value;
		this.label = label;
		this.hidden = hidden;
	}

	public Object getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public boolean isHidden() {
		return hidden;
	}
}
