package com.calbetra.common;

/**
 * Scope in which a context key is looked up.
 */
public enum Scope {

	/**
	 * GLOBAL is the only scope; its name is "global".
	 */
	GLOBAL("global");

	private final String name;

	private Scope(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the scope, which is also the identifier of its model context.
	 */
	public String getName() {
		return name;
	}
}
