/*
 * Read-only view of a file annexed to a product, with its size, MIME type and source, and each
 * date offered both as an offset date-time and as a local date-time.
 * ProductMetadata.toSerializableProduct calls toSerializableAnnex on every annex it is given.
 */
package com.calbetra.services.data;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

public interface Annex {

	public abstract Long getId();

	public abstract Product getProduct();

	public abstract String getType();

	public abstract String getName();

	public abstract String getDescription();

	public abstract Long getSize();

	public abstract String getMimeType();

	public abstract String getSource();

	public abstract OffsetDateTime getCreationDate();

	public abstract LocalDateTime getCreationDateAsLocalDateTime();

	public abstract OffsetDateTime getLastChangeDate();

	public abstract LocalDateTime getLastChangeDateAsLocalDateTime();

	/**
	 * Gives the client-facing copy of this annex.
	 */
	public abstract SerializableAnnex toSerializableAnnex();

}
