package com.calbetra.fk.model.rules.settings;

import java.io.Serializable;

/**
 * How the values of an integer entity are shown ({@code entity.<id>.grouping}, default true).
 */
public final class IntegerSettings implements Serializable {

	private static final long serialVersionUID = 2907451630178262553L;

	private final boolean groupingUsed;

	public IntegerSettings(boolean groupingUsed) {
		// The flag is kept as given; the default true is not applied here.
		this.groupingUsed = groupingUsed;
	}

	public boolean isGroupingUsed() {
		return groupingUsed;
	}
}
