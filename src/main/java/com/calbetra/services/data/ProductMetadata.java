package com.calbetra.services.data;

import java.beans.Transient;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Defines a product metadata
 *
 */
public class ProductMetadata implements Product {

	/** serialVersionUID */
	private static final long serialVersionUID = -3107160453806164359L;

	/** Identifier */
	private Long id;

	/** The user */
	private User user;

	/** name of the product */
	private String name;

	/** Revision version */
	private String metaVersion;

	/** The application year */
	private Integer applicationYear;

	/** location */
	private Optional<String> location;

	/** Name of the product metadata */
	private String metadataName;

	/** Name of the annexes container */
	private String annexesContainerName;

	/** Name of the artifacts container */
	private String artifactsContainerName;

	/** Whether the product comes from an import */
	private Boolean fromImport;

	/** creation date */
	private OffsetDateTime creationDate;

	/** creation date as local date time in the time zone offset */
	private LocalDateTime creationDateAsLocalDateTime;

	/** last change date */
	private OffsetDateTime lastChangeDate;

	/** last change date as local date time in the time zone offset */
	private LocalDateTime lastChangeDateAsLocalDateTime;

	/** time zone offset in seconds */
	private int timeZoneOffset;

	/** Metadata for the receipt PDF */
	private List<ReceiptArtifactMetadata> receiptArtifacts;

	/** Metadata for the calculations PDFs */
	private List<CalculationArtifactMetadata> calculationArtifacts;

	/** Metadata for the model PDF */
	private List<ProductPdfArtifactMetadata> productPdfArtifacts;

	/** Metadata for the model BIN */
	private ProductBinArtifactMetadata productBinArtifact;

	/** Product Year */
	private Integer productYear;

	/** Remarks */
	private String remarks;
	
	/** The product identifier */
	private String productIdentifier;

	/** The product owner */
	private String productOwner;

	/** The last submission date */
	private OffsetDateTime submissionDate;

	/** The last submission date as LocalDateTime */
	private LocalDateTime submissionDateAsLocalDateTime;

	/** The product status */
	private String productStatus;

	/** The product subtype */
	private String productSubtype;

	/** The user who made the last change */
	private String lastChangeUser;

	/**
	 * Constructor
	 */
	public ProductMetadata() {
		// Uses the JVM's current offset; for example, a +02:00 zone gives 7200 seconds. The offset
		// is fixed for the object's life, since there is no setter.
		this(OffsetDateTime.now().getOffset().getTotalSeconds());
	}

	/**
	 * Constructor
	 */
	public ProductMetadata(int timeZoneOffset) {
		// Artifact lists start empty so callers can iterate and add without null checks. Status
		// starts as IN_PROGRESS and location as empty.
		receiptArtifacts = new ArrayList<ReceiptArtifactMetadata>();
		calculationArtifacts = new ArrayList<CalculationArtifactMetadata>();
		productPdfArtifacts = new ArrayList<ProductPdfArtifactMetadata>();
		this.timeZoneOffset = timeZoneOffset;
		productStatus = ProductStatus.IN_PROGRESS.name();
		location = Optional.empty();
	}

	/**
	 * @return the id
	 */
	@Override
	public final Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public final void setId(Long id) {
		this.id = id;
	}

	@Override
	public final User getUser() {
		return user;
	}

	public final void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the name
	 */
	@Override
	public final String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the location
	 */
	@Override
	public final Optional<String> getLocation() {
		return location;
	}

	/**
	 * @param location {@link String} the location to set
	 */
	public final void setLocation(String location) {
		// A null location is stored as Optional.empty, never as null.
		this.location = Optional.ofNullable(location);
	}

	/**
	 * @return the metaVersion
	 */
	@Override
	public final String getMetaVersion() {
		return metaVersion;
	}

	/**
	 * @param metaVersion the metaVersion to set
	 */
	public final void setMetaVersion(String metaVersion) {
		this.metaVersion = metaVersion;
	}

	/**
	 * @return the productYear
	 */
	@Override
	public final Integer getProductYear() {
		return productYear;
	}

	/**
	 * @param productYear the productYear to set
	 */
	public final void setProductYear(Integer productYear) {
		this.productYear = productYear;
	}

	/**
	 * @return the applicationYear
	 */
	@Override
	public final Integer getApplicationYear() {
		return applicationYear;
	}

	/**
	 * @param applicationYear the applicationYear to set
	 */
	public final void setApplicationYear(Integer applicationYear) {
		this.applicationYear = applicationYear;
	}

	/**
	 * @return the remarks
	 */
	@Override
	public final String getRemarks() {
		return remarks;
	}

	/**
	 * @param remarks the remarks to set
	 */
	public final void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * @return the creationDate
	 */
	@Override
	public final OffsetDateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * @param creationDate the creationDate to set
	 */
	public final void setCreationDate(OffsetDateTime creationDate) {
		this.creationDate = creationDate;
		// creationDate must not be null. The local value is the same instant at this object's
		// offset: 10:00Z with offset 3600 gives 11:00.
		setCreationDateAsLocalDateTime(creationDate.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(getTimeZoneOffset()))
				.toLocalDateTime());
	}

	/**
	 * @return the creationDateAsLocalDateTime
	 */
	@Override
	public final LocalDateTime getCreationDateAsLocalDateTime() {
		return creationDateAsLocalDateTime;
	}

	/**
	 * @param creationDateAsLocalDateTime the creationDateAsLocalDateTime to set
	 */
	private final void setCreationDateAsLocalDateTime(LocalDateTime creationDateAsLocalDateTime) {
		this.creationDateAsLocalDateTime = creationDateAsLocalDateTime;
	}

	/**
	 * @return the lastChangeDate
	 */
	@Override
	public final OffsetDateTime getLastChangeDate() {
		return lastChangeDate;
	}

	/**
	 * @param lastChangeDate the lastChangeDate to set
	 */
	public final void setLastChangeDate(OffsetDateTime lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
		// Same rule as setCreationDate: null is rejected, and offset -18000 turns 10:00Z into
		// 05:00.
		setLastChangeDateAsLocalDateTime(lastChangeDate.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(getTimeZoneOffset()))
				.toLocalDateTime());
	}

	/**
	 * @return the lastChangeDateAsLocalDateTime
	 */
	@Override
	public final LocalDateTime getLastChangeDateAsLocalDateTime() {
		return lastChangeDateAsLocalDateTime;
	}

	/**
	 * @param lastChangeDateAsLocalDateTime the lastChangeDateAsLocalDateTime to set
	 */
	private final void setLastChangeDateAsLocalDateTime(LocalDateTime lastChangeDateAsLocalDateTime) {
		this.lastChangeDateAsLocalDateTime = lastChangeDateAsLocalDateTime;
	}

	/**
	 * @return the time zone offset
	 */
	public final int getTimeZoneOffset() {
		// ZoneOffset.ofTotalSeconds accepts only -64800 to 64800 (±18 hours); any other offset
		// makes the date setters throw DateTimeException.
		return timeZoneOffset;
	}

	/**
	 * @return the metadataName
	 */
	@Override
	public final String getMetadataName() {
		return metadataName;
	}

	/**
	 * @param metadataName the metadataName to set
	 */
	public final void setMetadataName(String metadataName) {
		this.metadataName = metadataName;
	}

	/**
	 * @return the annexesContainerName
	 */
	@Override
	public final String getAnnexesContainerName() {
		return annexesContainerName;
	}

	/**
	 * @param annexesContainerName the annexesContainerName to set
	 */
	public final void setAnnexesContainerName(String annexesContainerName) {
		this.annexesContainerName = annexesContainerName;
	}

	/**
	 * @return the artifactsContainerName
	 */
	@Override
	public final String getArtifactsContainerName() {
		return artifactsContainerName;
	}

	/**
	 * @param artifactsContainerName the artifactsContainerName to set
	 */
	public final void setArtifactsContainerName(String artifactsContainerName) {
		this.artifactsContainerName = artifactsContainerName;
	}

	/**
	 * @return the fromImport
	 */
	@Override
	@Transient
	public final Boolean isFromImport() {
		// Marked transient for java.beans introspection. It stays null until setFromImport is
		// called.
		return fromImport;
	}

	/**
	 * @param fromImport the fromImport to set
	 */
	public final void setFromImport(Boolean fromImport) {
		this.fromImport = fromImport;
	}

	/**
	 * @return the receiptArtifacts
	 */
	@Override
	public final List<ReceiptArtifactMetadata> getReceiptArtifacts() {
		// Returns the live list, so changes made by the caller change this product.
		return receiptArtifacts;
	}

	/**
	 * @param receiptArtifacts the receiptArtifacts to set
	 */
	protected final void setReceiptArtifacts(List<ReceiptArtifactMetadata> receiptArtifacts) {
		// Must not be null, because toSerializableProduct iterates this list.
		this.receiptArtifacts = receiptArtifacts;
	}

	/**
	 * @return the calculationArtifacts
	 */
	@Override
	public final List<CalculationArtifactMetadata> getCalculationArtifacts() {
		return calculationArtifacts;
	}

	/**
	 * @param calculationArtifacts the calculationArtifacts to set
	 */
	protected final void setCalculationArtifacts(List<CalculationArtifactMetadata> calculationArtifacts) {
		this.calculationArtifacts = calculationArtifacts;
	}

	/**
	 * @return the productPdfArtifacts
	 */
	@Override
	public final List<ProductPdfArtifactMetadata> getProductPdfArtifacts() {
		return productPdfArtifacts;
	}

	/**
	 * @param productPdfArtifacts the productPdfArtifacts to set
	 */
	protected final void setProductPdfArtifacts(List<ProductPdfArtifactMetadata> productPdfArtifacts) {
		this.productPdfArtifacts = productPdfArtifacts;
	}

	/**
	 * @return the productBinArtifact
	 */
	@Override
	public final ProductBinArtifactMetadata getProductBinArtifact() {
		return productBinArtifact;
	}

	/**
	 * @param productBinArtifact the productBinArtifact to set
	 */
	public final void setProductBinArtifact(ProductBinArtifactMetadata productBinArtifact) {
		// null is allowed; toSerializableProduct then adds no bin artifact.
		this.productBinArtifact = productBinArtifact;
	}

	/**
	 * @return the productIdentifier
	 */
	@Override
	public final String getProductIdentifier() {
		return productIdentifier;
	}

	/**
	 * @param productIdentifier the productIdentifier to set
	 */
	public final void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	/**
	 * @return the productOwner
	 */
	@Override
	public final String getProductOwner() {
		return productOwner;
	}

	/**
	 * @param productOwner the productOwner to set
	 */
	public final void setProductOwner(String productOwner) {
		this.productOwner = productOwner;
	}

	/**
	 * @return the submissionDate
	 */
	@Override
	public final OffsetDateTime getSubmissionDate() {
		return submissionDate;
	}

	/**
	 * @param submissionDate the submissionDate to set
	 */
	public final void setSubmissionDate(OffsetDateTime submissionDate) {
		this.submissionDate = submissionDate;
		// Unlike the other dates, null is accepted here and also clears the local value.
		if (this.submissionDate != null) {
			this.setSubmissionDateAsLocalDateTime(this.submissionDate.withOffsetSameInstant(ZoneOffset.ofTotalSeconds(getTimeZoneOffset()))
					.toLocalDateTime());
		} else {
			this.setSubmissionDateAsLocalDateTime(null);
		}
	}

	/**
	 * @return the submissionDate as LocalDateTime
	 */
	@Override
	public final LocalDateTime getSubmissionDateAsLocalDateTime() {
		return submissionDateAsLocalDateTime;
	}

	/**
	 * @param submissionDateAsLocalDateTime the submissionDateAsLocalDateTime to set
	 */
	private final void setSubmissionDateAsLocalDateTime(LocalDateTime submissionDateAsLocalDateTime) {
		this.submissionDateAsLocalDateTime = submissionDateAsLocalDateTime;
	}

	/**
	 * @return the productStatus
	 */
	@Override
	public final String getProductStatus() {
		return productStatus;
	}

	/**
	 * @param productStatus the productStatus to set
	 */
	public final void setProductStatus(String productStatus) {
		this.productStatus = productStatus;
	}

	/**
	 * @return the productSubtype
	 */
	@Override
	public final String getProductSubtype() {
		return productSubtype;
	}

	/**
	 * @param productSubtype the productSubtype to set
	 */
	public final void setProductSubtype(String productSubtype) {
		this.productSubtype = productSubtype;
	}

	/**
	 * @return the lastChangeUser
	 */
	@Override
	public final String getLastChangeUser() {
		return lastChangeUser;
	}

	/**
	 * @param lastChangeUser the lastChangeUser to set
	 */
	public final void setLastChangeUser(String lastChangeUser) {
		this.lastChangeUser = lastChangeUser;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Identity is name, location and metaVersion only; id, user and dates are ignored.
		// Changing these fields while the object is in a hash collection loses it there.
		return Objects.hash(name, location, metaVersion);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ProductMetadata other = (ProductMetadata) obj;
		return Objects.equals(this.name, other.name) 
				&& Objects.equals(this.location, other.location)
				&& Objects.equals(this.metaVersion, other.metaVersion);
	}

	/**
	 * @param annexes the annexes to add
	 * @return a serializable product for passing it to the client
	 */
	@Transient
	public final SerializableProduct toSerializableProduct(List<Annex> annexes) {
		// Includes the PDF, receipt and calculation artifacts.
		return toSerializableProduct(annexes, true);
	}

	/**
	 * @param annexes the annexes to add
	 * @param addArtifacts add or not the artifacts
	 * @return a serializable product for passing it to the client
	 */
	@Transient
	public final SerializableProduct toSerializableProduct(List<Annex> annexes, boolean addArtifacts) {
		SerializableProduct serializableProduct = new SerializableProduct();
		serializableProduct.setAnnexesContainerName(this.getAnnexesContainerName());
		serializableProduct.setArtifactsContainerName(this.getArtifactsContainerName());
		serializableProduct.setCreationDate(this.getCreationDate());
		serializableProduct.setLastChangeDate(this.getLastChangeDate());
		serializableProduct.setMetadataName(this.getMetadataName());
		serializableProduct.setMetaVersion(this.getMetaVersion());
		serializableProduct.setRemarks(this.getRemarks());
		serializableProduct.setApplicationYear(this.getApplicationYear());
		serializableProduct.setLastChangeUser(this.getLastChangeUser());
		// addArtifacts covers only the PDF, receipt and calculation lists.
		if (addArtifacts) {

			// Output order is product PDFs, receipts, calculations, then the bin artifact.
			for (ProductArtifactMetadata artifact : getProductPdfArtifacts()) {
				SerializableProductArtifact serializableProductPdfArtifact = createNewSerializableProductArtifact(artifact);
				serializableProduct.getArtifacts().add(serializableProductPdfArtifact);
			}

			for (ProductArtifactMetadata artifact : getReceiptArtifacts()) {
				SerializableProductArtifact serializableReceiptArtifact = createNewSerializableProductArtifact(artifact);
				serializableProduct.getArtifacts().add(serializableReceiptArtifact);
			}

			for (ProductArtifactMetadata artifact : getCalculationArtifacts()) {
				SerializableProductArtifact serializableCalculationArtifact = createNewSerializableProductArtifact(artifact);
				serializableProduct.getArtifacts().add(serializableCalculationArtifact);
			}
		}
		// The bin artifact is added whenever it is present, even when addArtifacts is false.
		if (getProductBinArtifact() != null) {
			SerializableProductArtifact serializableProductBinArtifact = createNewSerializableProductArtifact(getProductBinArtifact());
			serializableProduct.getArtifacts().add(serializableProductBinArtifact);
		}
		// A null or empty annex list adds no annexes.
		if (annexes != null && !annexes.isEmpty()) {
			annexes.forEach(annex -> {
				serializableProduct.getAnnexes().add(annex.toSerializableAnnex());
			});
		}
		serializableProduct.setProductYear(this.getProductYear());
        serializableProduct.setProductIdentifier(this.getProductIdentifier());
		serializableProduct.setProductOwner(this.getProductOwner());
        serializableProduct.setSubmissionDate(this.getSubmissionDate());
        serializableProduct.setProductStatus(this.getProductStatus());
        serializableProduct.setProductSubtype(this.getProductSubtype());
		return serializableProduct;
	}

	/**
	 * Creates a new serializable artifact with patched attributes from
	 * productArtifactMetadata
	 * 
	 * @param productArtifactMetadata patched to serializable one
	 * @return the new serializable artifact
	 */
	private final SerializableProductArtifact createNewSerializableProductArtifact(
			ProductArtifactMetadata productArtifactMetadata) {
		// Copies type, creation date, MIME type, name, description and size; id and product are
		// not carried over.
		SerializableProductArtifact serializableProductArtifact = new SerializableProductArtifact();
		serializableProductArtifact.setArtifactType(productArtifactMetadata.getArtifactType());
		serializableProductArtifact.setCreationDate(productArtifactMetadata.getCreationDate());
		serializableProductArtifact.setMimeType(productArtifactMetadata.getMimeType());
		serializableProductArtifact.setName(productArtifactMetadata.getName());
		serializableProductArtifact.setDescription(productArtifactMetadata.getDescription());
		serializableProductArtifact.setSize(productArtifactMetadata.getSize());
		return serializableProductArtifact;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProductMetadata [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", productYear=");
		builder.append(productYear);
		builder.append(", applicationYear=");
		builder.append(applicationYear);
		builder.append(", metaVersion=");
		builder.append(metaVersion);
		builder.append(", lastChangeUser=");
		builder.append(lastChangeUser);
		builder.append(", location=");
		// Prints the Optional form, for example Optional[x] or Optional.empty.
		builder.append(getLocation());
		builder.append("]");
		return builder.toString();
	}
}
