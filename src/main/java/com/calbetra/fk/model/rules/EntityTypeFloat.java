/*
 * Marks an entity as float-typed and carries its display settings (grouping and fraction digits)
 * for whoever formats its values.
 */
package com.calbetra.fk.model.rules;

import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.rules.settings.FloatSettings;

/**
 * Type of a float entity.
 */
public final class EntityTypeFloat implements FilterSpec {

	private static final long serialVersionUID = 8440380542315813640L;

	private final FloatSettings settings;

	public EntityTypeFloat(FloatSettings settings) {
		this.settings = settings;
	}

	public FloatSettings getSettings() {
		return settings;
	}
}
