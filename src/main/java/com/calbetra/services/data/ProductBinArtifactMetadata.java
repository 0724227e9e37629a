/*
 * Metadata for the product's binary artifact, fixed as PRODUCT_BIN with MIME type
 * application/octet-stream.
 */
package com.calbetra.services.data;

/**
 * Defines a <i>product Artifact</i> metadata entity
 *
 */
public final class ProductBinArtifactMetadata extends ProductArtifactMetadata {

	/** serialVersionUID */
	private static final long serialVersionUID = -6340479649320760701L;

	/**
	 * Constructor
	 */
	public ProductBinArtifactMetadata() {
		setMimeType("application/octet-stream");
		setArtifactType(ProductArtifactType.PRODUCT_BIN);
	}

	/**
	 * Constructor
	 * 
	 * @param timeZoneOffset
	 */
	public ProductBinArtifactMetadata(int timeZoneOffset) {
		// The setters run after the base constructor, so they override any type it assigned.
		super(timeZoneOffset);
		setMimeType("application/octet-stream");
		setArtifactType(ProductArtifactType.PRODUCT_BIN);
	}
}
