package com.calbetra.services.data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/**
 * Defines an <i>Artifact</i>
 *
 */
public interface ProductArtifact extends Serializable {

	public abstract Long getId();

	/**
	 * Shown subclasses set the type together with the MIME type in their constructors.
	 */
	public abstract ProductArtifactType getArtifactType();

	public abstract Product getProduct();

	public abstract String getName();

	public abstract String getDescription();

	public abstract Long getSize();

	public abstract String getMimeType();

	/**
	 * @return the creation date as OffsetDateTime
	 */
	public abstract OffsetDateTime getCreationDate();

	/**
	 * @return the creation date as LocalDateTime
	 */
	public abstract LocalDateTime getCreationDateAsLocalDateTime();

}
