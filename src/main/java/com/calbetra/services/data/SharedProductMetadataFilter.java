/*
 * Pairs a product metadata filter with an owner name. Both constructors create the nested filter,
 * which has no setter, so getProductMetadataFilter never returns null and callers set its criteria
 * on that instance in place.
 */
package com.calbetra.services.data;

import java.io.Serializable;

public class SharedProductMetadataFilter implements Serializable {

    private static final long serialVersionUID = 9050323254196326316L;

    private ProductMetadataFilter productMetadataFilter;

    private String sharedWithOwner;

    public SharedProductMetadataFilter() {
        super();
        this.productMetadataFilter = new ProductMetadataFilter();
    }

    public SharedProductMetadataFilter(String applicationYear) {
        super();
        // Parsing happens in ProductMetadataFilter, so non-numeric text throws
        // NumberFormatException here.
        this.productMetadataFilter = new ProductMetadataFilter(applicationYear);
    }

    public final String getSharedWithOwner() {
        return this.sharedWithOwner;
    }

    public final void setSharedWithOwner(String sharedWithOwner) {
        this.sharedWithOwner = sharedWithOwner;
    }

    public final ProductMetadataFilter getProductMetadataFilter() {
        return this.productMetadataFilter;
    }

}
