package com.calbetra.services.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines a mail metadata used for sending mails
 *
 */
public class MailMetadata {

	/** mailRecipients */
	private List<String> mailRecipients;

	/** The user */
	private User user;

	/** The application year */
	private String applicationYear;

	/**
	 * Constructor
	 */
	public MailMetadata() {
		// Starts empty, so getMailRecipients never returns null.
		mailRecipients = new ArrayList<String>();
	}

	/**
	 * @return the mailRecipients
	 */
	public final List<String> getMailRecipients() {
		// Read-only view; recipients change only through addMailRecipient, which accepts
		// duplicates and null.
		return Collections.unmodifiableList(mailRecipients);
	}

	/**
	 * @param mailRecipient the mailRecipient to add
	 */
	public final void addMailRecipient(String mailRecipient) {
		mailRecipients.add(mailRecipient);
	}

	/**
	 * @return the user
	 */
	public final User getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public final void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the applicationYear
	 */
	public final String getApplicationYear() {
		return applicationYear;
	}

	/**
	 * @param applicationYear the applicationYear to set
	 */
	public final void setApplicationYear(String applicationYear) {
		this.applicationYear = applicationYear;
	}
}
