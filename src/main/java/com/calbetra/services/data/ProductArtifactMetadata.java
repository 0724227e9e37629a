package com.calbetra.services.data;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Defines the metadata of a <i>product Artifact</i>, the base of each artifact type.
 *
 */
public abstract class ProductArtifactMetadata implements ProductArtifact {

	/** serialVersionUID */
	private static final long serialVersionUID = 4712538920478325519L;

	/** Identifier */
	private Long id;

	/** The artifact type */
	private ProductArtifactType artifactType;

	/** The product the artifact belongs to */
	private Product product;

	/** Name of the artifact */
	private String name;

	/** Description of the artifact */
	private String description;

	/** Size of the content in bytes */
	private Long size;

	/** mime-type of the content */
	private String mimeType;

	/** creation date */
	private OffsetDateTime creationDate;

	/** creation date as local date time in the time zone offset */
	private LocalDateTime creationDateAsLocalDateTime;

	/** time zone offset in seconds */
	private int timeZoneOffset;

	/**
	 * Constructor
	 */
	protected ProductArtifactMetadata() {
		// Fixes the offset of the default zone at construction time, e.g. 3600 at +01:00. It is
		// kept for all later dates, across daylight saving changes.
		this(OffsetDateTime.now().getOffset().getTotalSeconds());
	}

	/**
	 * Constructor
	 * 
	 * @param timeZoneOffset time zone offset in seconds
	 */
	protected ProductArtifactMetadata(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	@Override
	public final Long getId() {
		return id;
	}

	@Override
	public final ProductArtifactType getArtifactType() {
		return artifactType;
	}

	public final void setArtifactType(ProductArtifactType artifactType) {
		this.artifactType = artifactType;
	}

	@Override
	public final Product getProduct() {
		return product;
	}

	public final void setProduct(Product product) {
		this.product = product;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	@Override
	public final Long getSize() {
		return size;
	}

	public final void setSize(Long size) {
		this.size = size;
	}

	@Override
	public final String getMimeType() {
		return mimeType;
	}

	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public final OffsetDateTime getCreationDate() {
		return creationDate;
	}

	public final void setCreationDate(OffsetDateTime creationDate) {
		this.creationDate = creationDate;
		// The local value is cached here rather than computed in the getter, which is sound
		// because the offset cannot change after construction. 2021-06-01T08:00Z with offset 7200
		// caches 2021-06-01T10:00. Null clears both fields. An offset beyond ±18 hours makes this
		// line throw after creationDate is already assigned.
		this.creationDateAsLocalDateTime = creationDate == null ? null : creationDate
				.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset)).toLocalDateTime();
	}

	@Override
	public final LocalDateTime getCreationDateAsLocalDateTime() {
		return creationDateAsLocalDateTime;
	}
}
