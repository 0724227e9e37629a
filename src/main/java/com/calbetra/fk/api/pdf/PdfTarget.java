package com.calbetra.fk.api.pdf;

/**
 * The document a PDF is generated for.
 */
public enum PdfTarget {
	/**
	 * The only target, so every PDF is generated for this document.
	 */
	MAIN;
}
