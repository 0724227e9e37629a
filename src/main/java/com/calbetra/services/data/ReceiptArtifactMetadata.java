/*
 * Presets artifact metadata for receipts: both constructors set the PDF MIME type and the
 * RECEIPT_PDF type after the superclass constructor runs, and the int form first passes its
 * time-zone offset up.
 */
package com.calbetra.services.data;

/**
 * {@link ReceiptArtifactMetadata} type for {@link ProductArtifactType#RECEIPT_PDF} artifacts.
 *
 */
public final class ReceiptArtifactMetadata extends ProductArtifactMetadata {

    private static final long serialVersionUID = -6340479649320760701L;

    public ReceiptArtifactMetadata() {
        setMimeType("application/pdf");
        setArtifactType(ProductArtifactType.RECEIPT_PDF);
    }

    public ReceiptArtifactMetadata(int timeZoneOffset) {
        super(timeZoneOffset);
        setMimeType("application/pdf");
        setArtifactType(ProductArtifactType.RECEIPT_PDF);
    }

}
