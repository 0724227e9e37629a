package com.calbetra.services.config;

import java.util.List;

/**
 * Provide configuration files information for a specific purpose or domain.
 */
public interface ConfigService {

  /**
   * Obtain the priority of the configuration service. This is used to determine the order of the
   * configuration files such that the resulting merged configuration sets the priority of the resources.
   *
   * @return the integer representing the priority.
   */
  public Integer getPriority();

  /**
   * Obtain the list of property files provided by this service.
   * @return the list of property files
   */
  public List<String> getPropertyFiles();
}
