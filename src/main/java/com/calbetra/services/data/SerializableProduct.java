/*
 * Carries one product's data as a serializable bean with no checks in its setters. Scalar values
 * start null and are replaced freely through public setters. The artifact and annex lists start
 * empty and are handed out live by their getters, and only same-package code can swap them,
 * because their setters are protected in a final class. Status is kept as text here, not as the
 * ProductStatus enum. toString prints a short summary that leaves both lists out.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

public final class SerializableProduct implements Serializable {

    private static final long serialVersionUID = 941054330521166707L;

    /**
     * Integer here, while ProductMetadataFilter keeps its product year as a String, so moving a
     * value between the two needs a conversion such as Integer.valueOf.
     */
    private Integer productYear;

    private Integer applicationYear;

    private String metaVersion;

    private String lastChangeUser;

    private String remarks;

    /**
     * OffsetDateTime keeps the offset the time was recorded with, so 10:00+02:00 and 08:00Z are
     * the same instant but not equal() objects.
     */
    private OffsetDateTime creationDate;

    private OffsetDateTime lastChangeDate;

    private String metadataName;

    private String annexesContainerName;

    private String artifactsContainerName;

    /**
     * Starts empty, so getArtifacts returns a list callers can add to without a null check; only a
     * setArtifacts(null) call could make it null.
     */
    private List<SerializableProductArtifact> artifacts = new ArrayList<>();

    /**
     * Same rule as artifacts: starts empty, is handed out live, and is replaced only through the
     * protected setter.
     */
    private List<SerializableAnnex> annexes = new ArrayList<>();

    private String productIdentifier;

    private String productOwner;

    private OffsetDateTime submissionDate;

    /**
     * Status as free text; nothing here limits it to the ProductStatus names, so any string is
     * kept as given.
     */
    private String productStatus;

    private String productSubtype;

    /**
     * Get last change user
     *
     * @return
     */
    public final String getLastChangeUser() {
        return this.lastChangeUser;
    }

    /**
     * Set last change user
     *
     * @param lastChangeUser
     */
    public final void setLastChangeUser(String lastChangeUser) {
        this.lastChangeUser = lastChangeUser;
    }

    /**
     * Get meta version
     *
     * @return
     */
    public final String getMetaVersion() {
        return this.metaVersion;
    }

    /**
     * Set meta version
     *
     * @param tcMetaVersion
     */
    public final void setMetaVersion(String tcMetaVersion) {
        this.metaVersion = tcMetaVersion;
    }

    /**
     * Get product year
     *
     * @return
     */
    public final Integer getProductYear() {
        return this.productYear;
    }

    /**
     * Set product year
     *
     * @param productYear
     */
    public final void setProductYear(Integer productYear) {
        this.productYear = productYear;
    }

    public final Integer getApplicationYear() {
        return this.applicationYear;
    }

    public final void setApplicationYear(Integer applicationYear) {
        // Independent of productYear; nothing in this class ties the two years together.
        this.applicationYear = applicationYear;
    }

    /**
     * Get remarks
     *
     * @return
     */
    public final String getRemarks() {
        return this.remarks;
    }

    /**
     * Set remarks
     *
     * @param remarks
     */
    public final void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Get product creation date and time
     *
     * @return
     */
    public final OffsetDateTime getCreationDate() {
        return this.creationDate;
    }

    /**
     * Set product creation date and time
     *
     * @param creationDate
     */
    public final void setCreationDate(OffsetDateTime creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Get product last change date and time
     *
     * @return
     */
    public final OffsetDateTime getLastChangeDate() {
        return this.lastChangeDate;
    }

    /**
     * Set product last change date and time
     *
     * @param lastChangeDate
     */
    public final void setLastChangeDate(OffsetDateTime lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    /**
     * Get metadata name
     *
     * @return
     */
    public final String getMetadataName() {
        return this.metadataName;
    }

    /**
     * Set metadata name
     *
     * @param metadataName
     */
    public final void setMetadataName(String metadataName) {
        this.metadataName = metadataName;
    }

    /**
     * Get annexes container name
     *
     * @return
     */
    public final String getAnnexesContainerName() {
        return this.annexesContainerName;
    }

    /**
     * Set annexes container name
     *
     * @param annexesContainerName
     */
    public final void setAnnexesContainerName(String annexesContainerName) {
        this.annexesContainerName = annexesContainerName;
    }

    /**
     * Get product artifacts container name
     *
     * @return
     */
    public final String getArtifactsContainerName() {
        return this.artifactsContainerName;
    }

    /**
     * Set product artifacts container name
     *
     * @param artifactsContainerName
     */
    public final void setArtifactsContainerName(String artifactsContainerName) {
        this.artifactsContainerName = artifactsContainerName;
    }

    /**
     * Get artifacts
     *
     * @return
     */
    public final List<SerializableProductArtifact> getArtifacts() {
        // Returns the live list, not a copy, so adding or removing here changes this product's
        // artifacts.
        return this.artifacts;
    }

    /**
     * Set artifacts
     *
     * @param artifacts
     */
    protected void setArtifacts(List<SerializableProductArtifact> artifacts) {
        // Replaces the list reference outright, so the previous list is no longer tied to this
        // product, and a caller that keeps the passed list shares it with this object.
        this.artifacts = artifacts;
    }

    /**
     * Get annexes
     *
     * @return
     */
    public final List<SerializableAnnex> getAnnexes() {
        // Live list, as with getArtifacts; changes made through it go straight into this product.
        return this.annexes;
    }

    /**
     * Set annexes
     *
     * @param annexes
     */
    protected void setAnnexes(List<SerializableAnnex> annexes) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.annexes = annexes;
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

    @Override
    public String toString() {
        // Prints only productYear, applicationYear, metaVersion and lastChangeUser; the lists,
        // dates and container names are left out, so logging a product never walks its artifacts
        // or annexes.
        final StringBuilder builder = new StringBuilder();
        builder.append("SerializableProduct [name=");
        builder.append(", productYear=");
        builder.append(this.productYear);
        builder.append(", applicationYear=");
        builder.append(this.applicationYear);
        builder.append(", metaVersion=");
        builder.append(this.metaVersion);
        builder.append(", lastChangeUser=");
        builder.append(this.lastChangeUser);
        builder.append("]");
        return builder.toString();
    }

}
