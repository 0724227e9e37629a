package com.calbetra.services;

import com.calbetra.component.eventbus.SerializableEventBus;
import com.calbetra.services.config.AppConfiguration;
import com.calbetra.services.data.User;

import java.util.Locale;
import java.util.Optional;

/**
 * Only findUserByEmail has a default, and it throws; initialize, saveUser, findUserByName and
 * deleteUser must be implemented.
 */
public interface UserService
{
	/**Configures the user service instance.
	 * 
	 * @param bus the event bus that the service can use
	 * @param configuration the application configuration
	 * @param serviceLocale the locale to use
	 */
	void initialize(SerializableEventBus bus, AppConfiguration configuration, int proxyMode, Locale serviceLocale);

	User saveUser(User user) throws UserException;
	
	Optional<User> findUserByName(String userName) throws UserException;

	/**
	 * The default throws the unchecked UnsupportedOperationException, not UserException, and never
	 * returns an Optional.
	 */
	default Optional<User> findUserByEmail(String email) throws UserException {
		throw new UnsupportedOperationException("Not implemented for this type of application");
	}

	User deleteUser(User user) throws UserException;
}
