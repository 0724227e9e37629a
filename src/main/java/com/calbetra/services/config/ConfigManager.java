package com.calbetra.services.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import com.calbetra.services.core.Loggable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Configuration manager.
 */
public final class ConfigManager implements Serializable, Loggable {

  private static final long serialVersionUID = 2004691800513726785L;

  /**
   * Holds a single entry under mainConfigKey.
   */
  private final Cache<String, AppConfiguration> cache;
  private static final String mainConfigKey = "MAIN_CONFIG";

  /**
   * Constructor
   */
  public ConfigManager() {
    // No size or expiry limit is set, so the main configuration stays cached once it has been put.
    this.cache = CacheBuilder.newBuilder().build();
    // Loading runs in the constructor, so an unreadable property file makes construction throw
    // ConfigRuntimeException.
    loadConfigurations();
  }

  /**
   * Obtain the main configuration.
   * @return the main configuration.
   */
  public final AppConfiguration getMainConfig() {
    // Not null after a successful construction, because loadConfigurations always puts the entry.
    return this.cache.getIfPresent(mainConfigKey);
  }

  /*
   * private method to load all configuration related files specific to
   * each application.
   */
  private void loadConfigurations() {

    // find all the configuration services using java service loader.
    final ServiceLoader<ConfigService> loader = ServiceLoader.load(ConfigService.class);
    final List<ConfigService> configServices = new ArrayList<>();

    // Each provider listed for ConfigService on the classpath is created here, and a faulty
    // provider fails here.
    loader.forEach((ConfigService service) -> {
      configServices.add(service);
    });

    // sort the configuration services by their priority.
    Collections.sort(configServices, new Comparator<ConfigService>() {
      @Override
      public int compare(ConfigService o1, ConfigService o2) {
        // A null priority throws. Equal priorities keep discovery order because Collections.sort
        // is stable.
        return o1.getPriority().compareTo(o2.getPriority());
      }
    });

    // obtain all the properties from the various configuration files that is
    // provided per each configuration service. For duplicate keys, the configuration
    // added first wins, i.e. services with the lower priority value take precedence.
    final Parameters params = new Parameters();
    final AppConfiguration mainConfig = new AppConfiguration();

    configServices.forEach((ConfigService svc) -> {
      svc.getPropertyFiles().forEach((String file) -> {
        FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
            new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
            .configure(params.properties().setFileName(file));

        try {
          // CompositeConfiguration answers from the first added configuration that holds the key.
          // Priority 1 files therefore override priority 5 files, and within one service earlier
          // files win.
          mainConfig.addConfiguration(builder.getConfiguration());
        } catch (ConfigurationException ex) {
          // One failing file aborts the whole load, and no partial configuration is cached.
          throw new ConfigRuntimeException("Exception when trying to build the composite configuration.", ex);
        }
      });
    });

    // finally add the main configuration into cache.
    this.cache.put(mainConfigKey, mainConfig);
  }
}
