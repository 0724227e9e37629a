package com.calbetra.fk.model.entity;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Type of an entity whose values are the options of an enumeration ({@code entity.<id>.type=enum}).
 */
public final class EnumSpec implements FilterSpec {

	private static final long serialVersionUID = -8611218367700380346L;

	private final String enumKey;
	private final List<EnumOption> options;

	public EnumSpec(String enumKey, List<String> values) {
		this.enumKey = enumKey;
		// Each value becomes one option, in the same order, and duplicates are kept. A null list
		// throws NullPointerException.
		this.options = values.stream().map(EnumOption::new).collect(Collectors.toList());
	}

	/**
	 * @return the label of the whole type: null, as the enumerations of this kernel label their options only.
	 */
	public String getLabel(Locale locale) {
		return null;
	}

	public Iterable<EnumOption> getOptions() {
		return options;
	}

	/**
	 * @return the key of the option labels, {@code <enumKey>.<value>}: the model id.
	 */
	public String getEnumKey() {
		return enumKey;
	}
}
