/*
 * Holds nullable product criteria as a serializable bean with plain getters and setters and no
 * checks on the values. Only the application year can be given at construction, where it is parsed
 * from text. Every other value starts null except the meta version list, which starts empty and is
 * filled in place through its getter.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

public class ProductMetadataFilter implements Serializable {

    private static final long serialVersionUID = -3107160453806164359L;

    private String name;

    /**
     * Starts empty and has no setter; getMetaVersions returns this same list, so callers add to it
     * directly and this filter sees the change.
     */
    private List<String> metaVersions = new ArrayList<>();

    private Integer applicationYear;

    /**
     * Held as a String, unlike applicationYear, so no parsing or range check applies to it.
     */
    private String productYear;

    private String metaVersion;

    private String productIdentifier;

    private String productOwner;

    private OffsetDateTime submissionDate;

    private String productStatus;

    private String productSubtype;

    public ProductMetadataFilter() {
        // Passing null skips the parse in the other constructor, leaving applicationYear null.
        this(null);
    }

    public ProductMetadataFilter(String applicationYear) {
        super();

        // Integer.valueOf parses the text, so "2021" becomes 2021, while non-numeric text such as
        // "21a" throws NumberFormatException and no filter is created; null leaves the year unset.
        if (applicationYear != null)
            this.applicationYear = Integer.valueOf(applicationYear);
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getMetaVersion() {
        return this.metaVersion;
    }

    public final List<String> getMetaVersions() {
        return this.metaVersions;
    }

    public final void setMetaVersion(String metaVersion) {
        this.metaVersion = metaVersion;
    }

    public final String getProductYear() {
        return this.productYear;
    }

    public final void setProductYear(String productYear) {
        this.productYear = productYear;
    }

    public final String getProductIdentifier() {
        return this.productIdentifier;
    }

    public final void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public final String getProductOwner() {
        return this.productOwner;
    }

    public final void setProductOwner(String productOwner) {
        this.productOwner = productOwner;
    }

    public final OffsetDateTime getSubmissionDate() {
        return this.submissionDate;
    }

    public final void setSubmissionDate(OffsetDateTime submissionDate) {
        this.submissionDate = submissionDate;
    }

    public final String getProductStatus() {
        return this.productStatus;
    }

    public final void setProductStatus(String productStatus) {
        this.productStatus = productStatus;
    }

    public final String getProductSubtype() {
        return this.productSubtype;
    }

    public final void setProductSubtype(String productSubtype) {
        this.productSubtype = productSubtype;
    }

    public final Integer getApplicationYear() {
        return this.applicationYear;
    }

    public final void setApplicationYear(Integer applicationYear) {
        this.applicationYear = applicationYear;
    }

    @Override
    public String toString() {
        // Only name, metaVersion and productYear are printed; the other criteria and the list are
        // left out.
        final StringBuilder builder = new StringBuilder();
        builder.append("ProductMetadataFilter [name=");
        builder.append(this.name);
        builder.append(", metaVersion=");
        builder.append(this.metaVersion);
        builder.append(", productYear=");
        builder.append(this.productYear);
        builder.append("]");
        return builder.toString();
    }

}
