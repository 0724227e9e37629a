package com.calbetra.fk.model.filter;

import java.io.Serializable;

/**
 * Filters the text typed into a field: it is cut to the maximal length of its entity, if any.
 */
public final class FieldFilter implements Serializable {

	private static final long serialVersionUID = -3116404719950102637L;

	private final Integer maxLength;

	FieldFilter(Integer maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @param source the typed text
	 * @param destination the text before
	 * @param start start of the typed part of the source
	 * @param end end of the typed part of the source
	 * @return the filtered text
	 */
	public String apply(String source, String destination, int start, int end) {
		if (source == null) {
			return null;
		}
		// The limit applies to the typed part only, not to the text before it. Bad start or end
		// throws StringIndexOutOfBoundsException.
		final String text = source.substring(start, end);
		// Example: maxLength 3 and typed "abcde" give "abc".
		return maxLength == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
	}
}
