/*
 * Carries the collection of references whose entities the model changed. It holds the collection
 * as given, without a copy, so later changes to that collection show through getReferences.
 */
package com.calbetra.fk.impl.event;

import com.calbetra.fk.model.entity.ModelReference;

import java.io.Serializable;
import java.util.Collection;

/**
 * The model changed the entities of these references.
 */
public final class ComponentUpdateEvent implements Serializable {

	private static final long serialVersionUID = -7152838305834003364L;

	private final Collection<ModelReference> references;

	public ComponentUpdateEvent(Collection<ModelReference> references) {
		this.references = references;
	}

	public Collection<ModelReference> getReferences() {
		return references;
	}
}
