package com.calbetra.services.data;

import java.io.Serializable;

/**
 * Defines the content of an <i>Annex</i> with its metadata.
 *
 */
public class AnnexContent implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 5263170933145806341L;

	/** The annex metadata */
	private Annex annexMetadata;

	/** The annex content */
	private byte[] content;

	public final Annex getAnnexMetadata() {
		return annexMetadata;
	}

	public final void setAnnexMetadata(Annex annexMetadata) {
		this.annexMetadata = annexMetadata;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes a caller makes to it show through
	 * this object and any other holder.
	 */
	public final byte[] getContent() {
		return content;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}
}
