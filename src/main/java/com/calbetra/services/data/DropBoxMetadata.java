package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Defines a a product dropbox metadata, i.e. link between the product and the
 * dropbox ticket
 *
 */
public final class DropBoxMetadata implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -848908980514223750L;

	/** Identifier */
	private Long id;

	/** The product */
	private Product product;

	/** Annexes type used for the upload */
	private String annexType;

	/** The drop box ticket */
	private String ticket;

	/** Creation date */
	private OffsetDateTime creationDate;

	/**
	 * Constructor
	 */
	public DropBoxMetadata() {
	}

	/**
	 * @return the id
	 */
	public final Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public final void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the product
	 */
	public final Product getProduct() {
		return product;
	}

	/**
	 * @param product the product to set
	 */
	public final void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * @return the annexType
	 */
	public final String getAnnexType() {
		return annexType;
	}

	/**
	 * @param annexType the annexType to set
	 */
	public final void setAnnexType(String annexType) {
		this.annexType = annexType;
	}

	/**
	 * @return the ticket
	 */
	public final String getTicket() {
		return ticket;
	}

	/**
	 * @param ticket the ticket to set
	 */
	public final void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/**
	 * @return the creationDate
	 */
	public final OffsetDateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * @param creationDate the creationDate to set
	 */
	public final void setCreationDate(OffsetDateTime creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Identity is the product id, ticket and annex type; the own id and creationDate are
		// ignored. Two entries whose products have no id compare equal when ticket and type match.
		return Objects.hash(productId(), ticket, annexType);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Must stay consistent with hashCode. Changing product, ticket or annexType while the
		// object sits in a hash collection loses it there.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DropBoxMetadata other = (DropBoxMetadata) obj;
		return Objects.equals(this.productId(), other.productId()) 
				&& Objects.equals(this.ticket, other.ticket)
				&& Objects.equals(this.annexType, other.annexType);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The ticket and creation date are not included in this text.
		StringBuilder builder = new StringBuilder();
		builder.append("DropBoxMetadata [id=");
		builder.append(id);
		builder.append(", productId=");
		builder.append(productId());
		builder.append(", annexType=");
		builder.append(annexType);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * @return the id of the product, or null when there is no product.
	 */
	private Long productId() {
		// Compares by product id, not by product equality.
		return product == null ? null : product.getId();
	}
}
