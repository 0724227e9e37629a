/*
 * A plain serializable bean with the artifact fields written to a product archive: type, creation
 * date, mime type, name, description and size. It mirrors ProductArtifactMetadata minus id,
 * product, the time zone offset and the derived local creation date. Each accessor reads or writes
 * its field directly, with no checks, and any field may be null.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * The metadata of a product artifact as written in a product archive.
 *
 */
public final class SerializableProductArtifact implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -5518425632385087264L;

    private ProductArtifactType artifactType;

    /**
     * Kept as an OffsetDateTime with its own offset, so no local time is derived from it here.
     */
    private OffsetDateTime creationDate;

    private String mimeType;

    private String name;

    private String description;

    private Long size;

    public final ProductArtifactType getArtifactType() {
        return this.artifactType;
    }

    public final void setArtifactType(ProductArtifactType artifactType) {
        this.artifactType = artifactType;
    }

    public final OffsetDateTime getCreationDate() {
        return this.creationDate;
    }

    public final void setCreationDate(OffsetDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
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
}
