/*
 * Identifies one model entity by model id and context, so the same field in two rows of a
 * repeating group yields two distinct, non-equal references.
 */
package com.calbetra.fk.model.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * Reference to a model entity: its model id in a context.
 */
public final class ModelReference implements Serializable {

	private static final long serialVersionUID = -4725137618265006371L;

	private final String modelId;
	private final ModelContext context;

	public ModelReference(String modelId, ModelContext context) {
		this.modelId = modelId;
		this.context = context;
	}

	public String getModelId() {
		return modelId;
	}

	public ModelContext getContext() {
		return context;
	}

	/**
	 * Hashes the two fields that equals compares, keeping equal references in one bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(modelId, context);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ModelReference))
			return false;
		final ModelReference other = (ModelReference) obj;
		return Objects.equals(modelId, other.modelId) && Objects.equals(context, other.context);
	}

	@Override
	public String toString() {
		// Prints modelId@identifier, e.g. price@row1; a null context prints price@null.
		return String.format("%s@%s", modelId, context == null ? null : context.getIdentifier());
	}
}
