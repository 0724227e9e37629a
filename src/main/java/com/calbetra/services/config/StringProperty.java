package com.calbetra.services.config;

/**
 * Representation of a string based property that is obtained from a configuration file.
 */
public class StringProperty implements ConfigValue<String> {

  private static final long serialVersionUID = -4044477544955736673L;

  /**
   * The key is fixed at construction.
   */
  private final String key;
  /**
   * Value and default both start null and are set independently. Nothing here substitutes the
   * default when the value is null.
   */
  private String value;
  private String defaultValue;

  /**
   * Constructor
   *
   * @param key the key corresponding to this property.
   */
  public StringProperty(String key) {
    this.key = key;
  }

  @Override
  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String getKey() {
    return this.key;
  }

  @Override
  public String getDefaultValue() {
    return this.defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

}
