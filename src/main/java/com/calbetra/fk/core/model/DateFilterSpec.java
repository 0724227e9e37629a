package com.calbetra.fk.core.model;

import com.calbetra.fk.model.entity.FilterSpec;

import java.util.Calendar;

/**
 * Type of a date entity: its limits ({@code entity.<id>.min} and {@code .max}), the year of a date typed
 * without one ({@code .defaultYear}) and the two-digit year up to which 20xx is meant ({@code .yearToTakeover}).
 */
public final class DateFilterSpec implements FilterSpec {

	private static final long serialVersionUID = -5051779520738151062L;

	/**
	 * Null when the entity defines no defaultYear or yearToTakeover, so callers must handle the
	 * missing value.
	 */
	private final Integer defaultYear;
	private final Integer yearToTakeover;
	/**
	 * Either limit may be null, so compare a date only against the limits that are set.
	 */
	private final Calendar minValue;
	private final Calendar maxValue;

	public DateFilterSpec(Integer defaultYear, Integer yearToTakeover, Calendar minValue, Calendar maxValue) {
		this.defaultYear = defaultYear;
		this.yearToTakeover = yearToTakeover;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public Integer getDefaultYear() {
		return defaultYear;
	}

	public Integer getYearToTakeover() {
		return yearToTakeover;
	}

	/**
	 * @return the earliest date, or null.
	 */
	public Calendar getMinValue() {
		return minValue;
	}

	/**
	 * @return the latest date, or null.
	 */
	public Calendar getMaxValue() {
		return maxValue;
	}
}
