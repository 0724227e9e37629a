package com.calbetra.fk.events;

import java.io.Serializable;

/**
 * Serializable type with no fields, whose instances carry no data.
 */
public final class Sentinel implements Serializable
{
	private static final long serialVersionUID = -2876373712662702454L;

	public Sentinel()
	{
		super();
	}
}
