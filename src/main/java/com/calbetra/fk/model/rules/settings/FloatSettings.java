package com.calbetra.fk.model.rules.settings;

import java.io.Serializable;

/**
 * How the values of a float entity are shown ({@code entity.<id>.grouping}, default true, and
 * {@code .minFractionDigits} and {@code .maxFractionDigits}, default 2).
 */
public final class FloatSettings implements Serializable {

	private static final long serialVersionUID = -2213768617059412841L;

	private final boolean groupingUsed;
	private final int minFractionDigits;
	private final int maxFractionDigits;

	/**
	 * Values are kept as given: no defaults are applied and min is not checked against max.
	 */
	public FloatSettings(boolean groupingUsed, int minFractionDigits, int maxFractionDigits) {
		this.groupingUsed = groupingUsed;
		this.minFractionDigits = minFractionDigits;
		this.maxFractionDigits = maxFractionDigits;
	}

	public boolean isGroupingUsed() {
		return groupingUsed;
	}

	public int getMinFractionDigits() {
		return minFractionDigits;
	}

	public int getMaxFractionDigits() {
		return maxFractionDigits;
	}
}
