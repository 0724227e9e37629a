package com.calbetra.services.config;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.CompositeConfiguration;

/**
 * Define the application configuration.
 */
public final class AppConfiguration extends CompositeConfiguration {

  /**
   * Obtain the String from the configuration, formatted with the supplied params.
   * The string from the configuration file is expected to conform to the specification
   * listed in {@link MessageFormat}
   *
   * @param key the key to obtain the values.
   * @param params the parameters to use to format the string from the configuration.
   * @return the String from the configuration.
   */
  public final String getFormattedString(String key, Object... params) {

    // getString returns null for a missing key, and the null is passed back without formatting.
    String value = getString(key);

    // With no params the raw value is returned, so quotes and braces in it are not read as
    // MessageFormat syntax.
    if ((value != null) && (params.length > 0)) {
      try {
        value = MessageFormat.format(value, params);
      } catch (IllegalArgumentException ex) {
        // A malformed pattern is only logged, and the unformatted value is returned.
        getLogger().error(String
            .format("%s#getString: error formatting value for key:%s", this.getClass().getSimpleName(), key), ex);
      }
    }
    return value;
  }

  /**
   * Obtain a list of strings from the configuration file.
   *
   * @param key the key to obtain the string.
   * @param delimiter the string to use in the split..
   * @return the list of strings split using the delimiter.
   */
  public final List<String> getListByDelimiter(String key, String delimiter) {

    List<String> lst = new ArrayList<>();

    try {
      // The delimiter is used as a regex fragment and the whitespace around it is trimmed, so "a ,
      // b" split on "," gives [a, b]. A missing key throws here and an empty list is returned. A
      // list built on success has a fixed size.
      lst = Arrays.asList(getString(key).split(String.format("\\s*%s\\s*", delimiter)));

    } catch (Exception ex) {
      getLogger().error(String
          .format("%s#getStringList: error obtaining a list for key:%s", this.getClass().getSimpleName(), key), ex);
    }
    return lst;
  }

  /**
   * Obtain the temp folder for the application.
   *
   * @return the temporary folder for the application.
   */
  public final String getTmpFolder() {
    return getString("app.tmp.folder");
  }

  /**
   * if the application is a web application.
   *
   * @return true/false
   */
  public final boolean isWebApplication() {
    // getBoolean has a primitive result, so a missing key throws rather than returning false.
    return getBoolean("application.web");
  }
}
