/*
 * Holds the metadata of one annex in mutable fields and turns its creation and last-change
 * timestamps into local date-times at a time zone offset fixed at construction. The offset comes
 * from the constructor argument or, with the no-argument constructor, from the system default zone
 * at that moment. No setter changes it afterwards. toSerializableAnnex copies every field except
 * id and product into a new SerializableAnnex.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Defines the metadata of an <i>Annex</i> of a product
 *
 */
public class AnnexMetadata implements Annex, Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -7050473611860125306L;

	/** Identifier */
	private Long id;

	/** The product the annex belongs to */
	private Product product;

	/** Annex type */
	private String type;

	/** Name of the annex */
	private String name;

	/** Description of the annex */
	private String description;

	/** Size of the content in bytes */
	private Long size;

	/** mime-type of the content */
	private String mimeType;

	/** Source of the annex, see {@link AnnexSourceType} */
	private String source;

	/** creation date */
	private OffsetDateTime creationDate;

	/** last change date */
	private OffsetDateTime lastChangeDate;

	/** time zone offset in seconds */
	private int timeZoneOffset;

	/**
	 * Constructor
	 */
	public AnnexMetadata() {
		// Uses the offset the system default zone has at the moment of construction. In a zone
		// with daylight saving, objects built in winter and in summer can get different offsets,
		// for example 3600 and 7200 seconds.
		this(OffsetDateTime.now().getOffset().getTotalSeconds());
	}

	/**
	 * Constructor
	 * 
	 * @param timeZoneOffset time zone offset in seconds
	 */
	public AnnexMetadata(int timeZoneOffset) {
		// The value is not checked here. An offset beyond ±18 hours (±64800 seconds) only fails
		// later, when a date is converted.
		this.timeZoneOffset = timeZoneOffset;
	}

	@Override
	public final Long getId() {
		return id;
	}

	public final void setId(Long id) {
		this.id = id;
	}

	@Override
	public final Product getProduct() {
		return product;
	}

	public final void setProduct(Product product) {
		this.product = product;
	}

	@Override
	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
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
	public final String getSource() {
		return source;
	}

	public final void setSource(String source) {
		this.source = source;
	}

	@Override
	public final OffsetDateTime getCreationDate() {
		return creationDate;
	}

	public final void setCreationDate(OffsetDateTime creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public final LocalDateTime getCreationDateAsLocalDateTime() {
		// Computed again on each call, so it follows any later setCreationDate.
		return toLocalDateTime(creationDate);
	}

	@Override
	public final OffsetDateTime getLastChangeDate() {
		return lastChangeDate;
	}

	public final void setLastChangeDate(OffsetDateTime lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	@Override
	public final LocalDateTime getLastChangeDateAsLocalDateTime() {
		return toLocalDateTime(lastChangeDate);
	}

	@Override
	public final SerializableAnnex toSerializableAnnex() {
		// id and product are left out of the copy. Dates are passed with their own offsets, not
		// converted to timeZoneOffset.
		final SerializableAnnex serializableAnnex = new SerializableAnnex();
		serializableAnnex.setType(getType());
		serializableAnnex.setName(getName());
		serializableAnnex.setDescription(getDescription());
		serializableAnnex.setSize(getSize());
		serializableAnnex.setMimeType(getMimeType());
		serializableAnnex.setSource(getSource());
		serializableAnnex.setCreationDate(getCreationDate());
		serializableAnnex.setLastChangeDate(getLastChangeDate());
		return serializableAnnex;
	}

	private LocalDateTime toLocalDateTime(OffsetDateTime date) {
		// A null date gives null. For example, 2021-03-01T10:00+01:00 with timeZoneOffset 7200
		// becomes the same instant at +02:00, which is 2021-03-01T11:00. An out-of-range offset
		// throws DateTimeException here.
		return (date == null) ? null
				: date.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset)).toLocalDateTime();
	}
}
