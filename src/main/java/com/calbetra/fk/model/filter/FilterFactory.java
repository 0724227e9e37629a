package com.calbetra.fk.model.filter;

import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.rules.EntityTypeString;

import java.util.Locale;

/**
 * Makes the filters of the fields from the types of their entities.
 */
public final class FilterFactory {

	/**
	 * Created eagerly; the factory holds no state.
	 */
	private static final FilterFactory instance = new FilterFactory();

	private FilterFactory() {
	}

	public static FilterFactory getInstance() {
		return instance;
	}

	/**
	 * @return the filter of the type; a type without a maximal length passes the text unchanged.
	 */
	public FieldFilter createFilter(FilterSpec spec, Locale locale) {
		// The locale is not used. Every other spec, and null, gives a filter without a limit.
		return new FieldFilter(spec instanceof EntityTypeString ? ((EntityTypeString) spec).getMaxLength() : null);
	}
}
