package com.calbetra.core;

import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.message.dynamicmappings.jaxb.DynamicMessageMapping;

import java.io.Serializable;
import java.util.List;

/**
 * The texts of a model definition whose parameters are model values: {@code message.<key>.params}
 * lists the model ids filling {0}, {1}...
 */
public final class MessageLibrary implements Serializable {

	private static final long serialVersionUID = -3057315917301934863L;

	private final FkMetaModel definition;

	public MessageLibrary(FkMetaModel definition) {
		this.definition = definition;
	}

	/**
	 * @return the mapping of the text, or null if its parameters are no model values.
	 */
	public DynamicMessageMapping getMapping(String key) {
		// For example, "message.total.params=kids, birth" fills {0} with kids and {1} with birth.
		// An undefined key gives an empty list, and so null.
		final List<String> params = definition.getList(String.format("message.%s.params", key));
		return params.isEmpty() ? null : new DynamicMessageMapping(params);
	}
}
