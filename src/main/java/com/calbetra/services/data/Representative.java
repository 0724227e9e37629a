package com.calbetra.services.data;

import java.io.Serializable;

/**
 * The representative of a user, kept in the {@link UserPreferences}.
 *
 */
public class Representative implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 3904755140337913322L;
}
