/*
 * Read-only contract for a stored product, covering its owner, years, status and dates. It also
 * names the containers for its annexes and artifacts and lists the metadata of its PDF, receipt,
 * calculation and binary artifacts. ProductMetadata implements it and builds the client-side
 * SerializableProduct from these values.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

public interface Product extends Serializable {

	public abstract Long getId();

	public abstract User getUser();

	public abstract String getName();

	/**
	 * In ProductMetadata this starts empty and a null location is also kept as empty, so it is
	 * never null there.
	 */
	public abstract Optional<String> getLocation();

	public abstract String getMetaVersion();

	public abstract Integer getProductYear();

	public abstract Integer getApplicationYear();

	public abstract String getRemarks();

	public abstract OffsetDateTime getCreationDate();

	/**
	 * ProductMetadata derives this from getCreationDate shifted to its stored time zone offset.
	 */
	public abstract LocalDateTime getCreationDateAsLocalDateTime();

	public abstract OffsetDateTime getLastChangeDate();

	public abstract LocalDateTime getLastChangeDateAsLocalDateTime();

	public abstract String getMetadataName();

	public abstract String getAnnexesContainerName();

	public abstract String getArtifactsContainerName();

	/**
	 * A Boolean that ProductMetadata never initialises, so it can be null.
	 */
	public abstract Boolean isFromImport();

	public abstract List<ProductPdfArtifactMetadata> getProductPdfArtifacts();

	public abstract ProductBinArtifactMetadata getProductBinArtifact();

	public abstract List<ReceiptArtifactMetadata> getReceiptArtifacts();

	public abstract List<CalculationArtifactMetadata> getCalculationArtifacts();

	public abstract String getProductIdentifier();

	public abstract String getProductOwner();

	public abstract OffsetDateTime getSubmissionDate();

	/**
	 * ProductMetadata sets this to null whenever the submission date is null.
	 */
	public abstract LocalDateTime getSubmissionDateAsLocalDateTime();

	public abstract String getProductStatus();

	public abstract String getProductSubtype();

	public abstract String getLastChangeUser();
}
