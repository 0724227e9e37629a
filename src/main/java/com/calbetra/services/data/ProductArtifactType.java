package com.calbetra.services.data;

/**
 * Defines types of artifacts
 *
 */
public enum ProductArtifactType {
	/**
	 * Kinds of stored product artifacts; metadata subclasses fix theirs in constructors.
	 */
	PRODUCT_BIN, PRODUCT_PDF, CALCULATION_PDF, RECEIPT_PDF
};
