/*
 * Checks the values that ConfigManager's main configuration gives, next to a nested ConfigService
 * that offers one test properties file at priority 5.
 */
package com.calbetra.services.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {

  /** An application's provider: its lower priority number wins over the library's file. */
  public static final class AppConfigService implements ConfigService {
    @Override
    public Integer getPriority() {
      return 5;
    }

    @Override
    public List<String> getPropertyFiles() {
      return List.of("config/test_config.properties");
    }
  }

  @Test
  void mainConfigMergesProviderFilesByPriority() {
    final AppConfiguration config = new ConfigManager().getMainConfig();

    // Expects a plain string, a web-application flag and a formatted artifact name to be readable
    // from the combined configuration.
    assertEquals("Test application", config.getString("application.name"));
    assertTrue(config.isWebApplication());
    // The two arguments fill the key's template, giving "receipt_42.pdf".
    assertEquals("receipt_42.pdf", config.getFormattedString("taxcase.artifacts.receipt.name", "42", "pdf"));
    // The temporary folder is expected to equal the JVM's java.io.tmpdir system property.
    assertEquals(System.getProperty("java.io.tmpdir"), config.getTmpFolder());
  }
}
