package com.calbetra.services.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ConfigServiceProvider implements ConfigService, Serializable {

	private static final long serialVersionUID = 715460880123061889L;

	/**
	 * Returns the priority level for the service provider.
	 * 
	 * @return Integer value of the priority level.
	 */
	@Override
	public Integer getPriority() {
		// The priority is constant and never depends on instance state.
		return Integer.valueOf(10);
	}

	/**
	 * Returns a list of the configuration files to load for the provider.
	 * 
	 * @return The list of configuration files.
	 * 
	 * @exception ConfigException
     *                Thrown if a problem occurs reading the configuration file.  
	 */
	@Override
	public final List<String> getPropertyFiles() {
		// A new list is built on every call, so a caller that changes the returned list never
		// affects later calls.
		List<String> files = new ArrayList<String>();
		final String configPath = "config/components_config.properties";
		files.add(configPath);
		return files;
	}
}
