/*
 * Serializable type with no fields, whose instances carry no data.
 */
package com.calbetra.fk.events;

import java.io.Serializable;

public final class EmptyState implements Serializable
{
	private static final long serialVersionUID = 2441258684984327518L;

	public EmptyState()
	{
	}
}
