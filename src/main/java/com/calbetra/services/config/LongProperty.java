package com.calbetra.services.config;

/**
 * Representation of a long based property that is obtained from a configuration file.
 */
public class LongProperty implements ConfigValue<Long> {

  private static final long serialVersionUID = 7133265240647612952L;

  /**
   * The key is fixed at construction.
   */
  private final String key;
  /**
   * Value and default both start null and are set independently. Nothing here falls back to the
   * default when the value is null.
   */
  private Long value;
  private Long defaultValue;

  /**
   * Constructor
   *
   * @param key the key corresponding to this property.
   */
  public LongProperty(String key) {
    this.key = key;
  }

  @Override
  public Long getValue() {
    return this.value;
  }

  public void setValue(Long value) {
    this.value = value;
  }

  @Override
  public String getKey() {
    return this.key;
  }

  @Override
  public Long getDefaultValue() {
    return this.defaultValue;
  }

  public void setDefaultValue(Long defaultValue) {
    this.defaultValue = defaultValue;
  }
}
