/*
 * Presets artifact metadata for product PDFs: each constructor runs the superclass constructor
 * first, then sets the PDF MIME type and PRODUCT_PDF type, and the int form also passes its
 * time-zone offset up.
 */
package com.calbetra.services.data;

/**
 * {@link ProductPdfArtifactMetadata} type for {@link ProductArtifactType#PRODUCT_PDF} artifacts.
 *
 */
public final class ProductPdfArtifactMetadata extends ProductArtifactMetadata {

    private static final long serialVersionUID = -6340479649320760701L;

    public ProductPdfArtifactMetadata() {
        setMimeType("application/pdf");
        setArtifactType(ProductArtifactType.PRODUCT_PDF);
    }

    public ProductPdfArtifactMetadata(int timeZoneOffset) {
        super(timeZoneOffset);
        setMimeType("application/pdf");
        setArtifactType(ProductArtifactType.PRODUCT_PDF);
    }

}
