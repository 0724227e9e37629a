package com.calbetra.build;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The properties of the product build, read from the resource {@code build.properties} of this package.
 */
public final class BuildProperties {

  /**
   * Read once, when the class is initialized. A read error is thrown from class initialization,
   * wrapped in ExceptionInInitializerError.
   */
  private static final Properties properties = load();

  private BuildProperties() {
  }

  /**
   * Obtain a build property.
   *
   * @param key the key of the property.
   * @return the value, or null if the build does not set it.
   */
  public static String getProperty(String key) {
    return properties.getProperty(key);
  }

  private static Properties load() {
    final Properties result = new Properties();
    try (InputStream stream = BuildProperties.class.getResourceAsStream("build.properties")) {
      // A missing resource leaves the properties empty, so every getProperty returns null instead
      // of failing.
      if (stream != null) {
        result.load(stream);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(String.format("%s#load: cannot read the build properties", BuildProperties.class.getSimpleName()), ex);
    }
    return result;
  }
}
