package com.calbetra.services.data;

import java.io.Serializable;

/**
 * Filter of the annexes listed by a product repository.
 *
 */
public class AnnexMetadataFilter implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -1740215539760812736L;
}
