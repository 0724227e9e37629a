/*
 * Metadata for a calculation PDF artifact, whose type and MIME type are fixed here rather than
 * left to callers.
 */
package com.calbetra.services.data;

/**
 * Defines a <i>calculation Artifact</i> metadata entity
 *
 */
public final class CalculationArtifactMetadata extends ProductArtifactMetadata {

	/** serialVersionUID */
	private static final long serialVersionUID = -6340479649320760701L;

	/**
	 * Constructor
	 */
	public CalculationArtifactMetadata() {
		setMimeType("application/pdf");
		setArtifactType(ProductArtifactType.CALCULATION_PDF);
	}

	/**
	 * Constructor
	 * 
	 * @param timeZoneOffset
	 */
	public CalculationArtifactMetadata(int timeZoneOffset) {
		// The base constructor runs first, so the two setters below replace whatever type or MIME
		// type it set.
		super(timeZoneOffset);
		setMimeType("application/pdf");
		setArtifactType(ProductArtifactType.CALCULATION_PDF);
	}
}
