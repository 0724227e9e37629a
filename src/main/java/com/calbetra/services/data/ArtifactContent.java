/*
 * Pairs an artifact's raw bytes with the metadata describing them, and is Serializable.
 */
package com.calbetra.services.data;

import java.io.Serializable;

/**
 * Defines an <i>Artifact</i> content
 *
 */
public interface ArtifactContent extends Serializable {

	public abstract Long getId();

	public abstract ProductArtifact getArtifactMetadata();

	public abstract byte[] getContent();

}
