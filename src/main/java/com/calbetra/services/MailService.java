package com.calbetra.services;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.services.config.AppConfiguration;
import com.calbetra.services.data.MailMetadata;

import java.util.Locale;

/**
 * Both methods default to throwing UnsupportedOperationException, so an implementation must
 * override what its application uses.
 */
public interface MailService
{
	/**Configures the mail service instance.
	 * 
	 * @param eventBus the event bus that the service can use
	 * @param configuration the application configuration
	 * @param socketTimeout the socket timeout
	 * @param locale the locale to use
	 * @param extra an extra initialization value
	 */
	default void initialize(
			SerializableEventBus eventBus
			, AppConfiguration configuration
			, int socketTimeout
			, Locale locale
			, String extra)
	{
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}


	/**
	 * Callers catching only MailException still get the unchecked exception when this is not
	 * overridden.
	 */
	default void sendMail(MailMetadata mail) throws MailException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}
}
