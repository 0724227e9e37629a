/*
 * Exception under ArchiveException that can also carry the product metadata involved, attached
 * after construction through setMetadata. The product service's findProductMetadata declares it,
 * so callers can read getMetadata when they handle it.
 */
package com.calbetra.services;

import com.calbetra.services.data.ProductMetadata;

import java.util.Optional;

public class MetadataException extends ArchiveException
{
	private static final long serialVersionUID = -6618226542842529836L;

	/**
	 * Starts as empty, so getMetadata never returns null whichever constructor was used.
	 */
	private Optional<ProductMetadata> metadata = Optional.empty();

	public MetadataException()
	{
	}

	public MetadataException(String message)
	{
		super(message);
	}

	public MetadataException(Throwable cause)
	{
		super(cause);
	}

	public MetadataException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MetadataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public final Optional<ProductMetadata> getMetadata()
	{
		return metadata;
	}

	public final void setMetadata(ProductMetadata metadata)
	{
		// ofNullable turns a null argument into an empty Optional instead of throwing.
		this.metadata = Optional.ofNullable(metadata);
	}

}
