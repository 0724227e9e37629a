package com.calbetra.fk.model.rules;

import com.calbetra.fk.model.entity.FilterSpec;

/**
 * Type of a string entity.
 */
public final class EntityTypeString implements FilterSpec {

	private static final long serialVersionUID = 4519617280347123504L;

	private final Integer maxLength;

	/**
	 * Null means no limit; FilterFactory cuts typed text to this length.
	 */
	public EntityTypeString(Integer maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return the maximal length, or null.
	 */
	public Integer getMaxLength() {
		return maxLength;
	}
}
