/*
 * A plain serializable bean with the annex fields written to a product archive: type, name,
 * description, size, mime type, source and both timestamps. AnnexMetadata.toSerializableAnnex
 * fills it field by field. Unlike AnnexMetadata, it has no id, no product and no time zone offset,
 * so its dates keep whatever offset they were set with. Each accessor reads or writes its field
 * directly, and any field may be null.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * The metadata of an annex as written in a product archive.
 *
 */
public final class SerializableAnnex implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2216829178304365271L;

    private String type;

    private String name;

    private String description;

    /**
     * When filled from AnnexMetadata, this holds that object's getSize value unchanged, including
     * null.
     */
    private Long size;

    private String mimeType;

    private String source;

    /**
     * Stored with its own offset. There is no conversion to local time here.
     */
    private OffsetDateTime creationDate;

    private OffsetDateTime lastChangeDate;

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final Long getSize() {
        return this.size;
    }

    public final void setSize(Long size) {
        this.size = size;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getSource() {
        return this.source;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final OffsetDateTime getCreationDate() {
        return this.creationDate;
    }

    public final void setCreationDate(OffsetDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public final OffsetDateTime getLastChangeDate() {
        return this.lastChangeDate;
    }

    public final void setLastChangeDate(OffsetDateTime lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }
}
