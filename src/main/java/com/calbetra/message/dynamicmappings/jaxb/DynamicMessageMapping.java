package com.calbetra.message.dynamicmappings.jaxb;

import java.io.Serializable;
import java.util.List;

/**
 * The model ids whose values fill the parameters of a text.
 */
public final class DynamicMessageMapping implements Serializable {

	private static final long serialVersionUID = 8835027616019362405L;

	private final List<String> params;

	public DynamicMessageMapping(List<String> params) {
		// The list is kept as given, without a copy.
		this.params = params;
	}

	public List<String> getParams() {
		return params;
	}
}
