/*
 * Pairs raw product bytes with their ProductMetadata. The array is stored and returned as is, so
 * writes through getBytes change this payload.
 */
package com.calbetra.fk.events;

import com.calbetra.services.data.ProductMetadata;

import java.io.Serializable;

public final class ProductPayload implements Serializable
{
	private static final long serialVersionUID = -7986401224555785462L;
	private final byte[] bytes;
	private final ProductMetadata metadata;

	public ProductPayload(final byte[] bytes, final ProductMetadata metadata)
	{
		super();
		this.bytes = bytes;
		this.metadata = metadata;
	}

	public final byte[] getBytes()
	{
		return this.bytes;
	}

	public final ProductMetadata getMetadata()
	{
		return this.metadata;
	}
}
