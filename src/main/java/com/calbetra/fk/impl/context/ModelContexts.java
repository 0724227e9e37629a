package com.calbetra.fk.impl.context;

import com.calbetra.common.Scope;
import com.calbetra.fk.model.entity.ModelContext;

import java.util.Objects;

/**
 * The contexts of a model: {@link #GLOBAL}, and the rows of the repeating groups, identified as
 * {@code <group>[<n>]}.
 */
public final class ModelContexts implements ModelContext {

	private static final long serialVersionUID = -8021693409171290731L;

	/** The global context. */
	public static final ModelContexts GLOBAL = new ModelContexts(Scope.GLOBAL.getName());

	private final String identifier;

	private ModelContexts(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return the context of row number {@code n} of a group.
	 */
	public static ModelContexts row(String group, int n) {
		// Example: row("items", 2) gives the identifier "items[2]"; n is not checked.
		return new ModelContexts(String.format("%s[%d]", group, n));
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String getName() {
		return identifier;
	}

	/**
	 * @return the key of this context in the global scope.
	 */
	public ContextKey getContextKey() {
		// Row contexts are keyed in the global scope too, by their full identifier.
		return new ContextKey(Scope.GLOBAL, identifier);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(identifier);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal to any ModelContext with the same identifier, not only to ModelContexts; hashCode
		// follows the identifier too.
		return (obj instanceof ModelContext) && Objects.equals(identifier, ((ModelContext) obj).getIdentifier());
	}

	@Override
	public String toString() {
		return identifier;
	}
}
