/*
 * Links one product metadata record to an owner it is shared with, plus an id and a time-zone
 * offset in seconds. Equality and hashing use only the linked metadata and the owner, so the id
 * and offset never affect whether two links match.
 */
package com.calbetra.services.data;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Objects;

public class SharedProductMetadata implements Serializable {

    private static final long serialVersionUID = -1759523435387257442L;

    private Long id;

    private ProductMetadata productMetadata;

    private String sharedWithOwner;

    private int timeZoneOffset;

    public SharedProductMetadata() {
        // Uses the current system offset in seconds, so a machine at +02:00 passes 7200 and one at
        // -05:00 passes -18000.
        this(OffsetDateTime.now().getOffset().getTotalSeconds());
    }

    public SharedProductMetadata(int timeZoneOffset) {
        super();
        this.timeZoneOffset = timeZoneOffset;
    }

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final ProductMetadata getProductMetadata() {
        return this.productMetadata;
    }

    public final void setProductMetadata(ProductMetadata productMetadata) {
        this.productMetadata = productMetadata;
    }

    public final String getSharedWithOwner() {
        return this.sharedWithOwner;
    }

    public final void setSharedWithOwner(String sharedWithOwner) {
        this.sharedWithOwner = sharedWithOwner;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; changing either while the object is in
        // a hash set or is a map key makes it unfindable there.
        return Objects.hash(this.productMetadata, this.sharedWithOwner);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a plain one even when
        // the fields match.
        if (getClass() != obj.getClass())
            return false;
        final SharedProductMetadata other = (SharedProductMetadata) obj;
        return Objects.equals(this.productMetadata, other.productMetadata) &&
                Objects.equals(this.sharedWithOwner, other.sharedWithOwner);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SharedProductMetadata [id=");
        builder.append(this.id);
        builder.append(", productMetadata=");
        builder.append(this.productMetadata);
        builder.append(", sharedWithOwner=");
        builder.append(this.sharedWithOwner);
        builder.append("]");
        return builder.toString();
    }

}
