/*
 * Wraps one value of an enumeration; EnumSpec makes one per value string, and its label is looked
 * up as the text key enumKey.value.
 */
package com.calbetra.fk.model.entity;

import java.io.Serializable;

/**
 * An option of an enumeration.
 */
public final class EnumOption implements Serializable {

	private static final long serialVersionUID = 6233437046706232301L;

	private final String value;

	public EnumOption(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
