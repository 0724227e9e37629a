/*
 * Identifies a context list by its scope and name, as a value fit for use as a map or set key: two
 * keys are equal when both fields match.
 */
package com.calbetra.fk.impl.context;

import com.calbetra.common.Scope;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a context list (a repeating group) in a scope.
 */
public final class ContextKey implements Serializable {

	private static final long serialVersionUID = 7806395238760312447L;

	private final Scope scope;
	private final String name;

	public ContextKey(Scope scope, String name) {
		this.scope = scope;
		this.name = name;
	}

	public Scope getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return Objects.hash(scope, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContextKey))
			return false;
		final ContextKey other = (ContextKey) obj;
		// Scope is compared with ==, and hashCode hashes the same two fields, so equals and
		// hashCode stay consistent.
		return scope == other.scope && Objects.equals(name, other.name);
	}
}
