package com.calbetra.services.data;

import java.io.Serializable;

/**
 * A PDF generated for the current product, with the number of errors its model holds.
 *
 */
public class CurrentProductPdf implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -4137815786917146042L;

	/** The PDF content */
	private byte[] content;

	/** Number of errors in the model */
	private int nbOfErrors;

	/**
	 * The array is returned and stored as is, without copying. The error count is 0 until set.
	 */
	public final byte[] getContent() {
		return content;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}

	public final int getNbOfErrors() {
		return nbOfErrors;
	}

	public final void setNbOfErrors(int nbOfErrors) {
		this.nbOfErrors = nbOfErrors;
	}
}
