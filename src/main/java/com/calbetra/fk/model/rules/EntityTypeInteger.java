/*
 * Marks an entity as integer-typed and carries its display settings, which for integers hold only
 * whether digit grouping is used.
 */
package com.calbetra.fk.model.rules;

import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.rules.settings.IntegerSettings;

/**
 * Type of an integer entity.
 */
public final class EntityTypeInteger implements FilterSpec {

	private static final long serialVersionUID = -1338407040713562237L;

	private final IntegerSettings settings;

	public EntityTypeInteger(IntegerSettings settings) {
		this.settings = settings;
	}

	public IntegerSettings getSettings() {
		return settings;
	}
}
