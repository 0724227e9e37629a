package com.calbetra.services.data;

/**
 * Defines the content of a <i>product Artifact</i> with its metadata.
 *
 */
public class ProductArtifactContent implements ArtifactContent {

	/** serialVersionUID */
	private static final long serialVersionUID = -2468233094416723512L;

	/** Identifier */
	private Long id;

	/** The artifact metadata */
	private ProductArtifact artifactMetadata;

	/** The artifact content */
	private byte[] content;

	/**
	 * This class has no setter for the id, so through its own methods it stays null.
	 */
	@Override
	public final Long getId() {
		return id;
	}

	@Override
	public final ProductArtifact getArtifactMetadata() {
		return artifactMetadata;
	}

	public final void setArtifactMetadata(ProductArtifact artifactMetadata) {
		this.artifactMetadata = artifactMetadata;
	}

	/**
	 * Returns the stored array itself, not a copy; changes made by a caller show through this
	 * object.
	 */
	@Override
	public final byte[] getContent() {
		return content;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}
}
