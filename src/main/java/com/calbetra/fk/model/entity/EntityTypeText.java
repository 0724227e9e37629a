package com.calbetra.fk.model.entity;

/**
 * Type of a multi-line text entity.
 */
public final class EntityTypeText implements FilterSpec {

	private static final long serialVersionUID = -6120340981436317052L;

	private final Integer maxLength;

	/**
	 * The length is stored as given and not checked; null means no maximal length.
	 */
	public EntityTypeText(Integer maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return the maximal length, or null.
	 */
	public Integer getMaxLength() {
		return maxLength;
	}
}
