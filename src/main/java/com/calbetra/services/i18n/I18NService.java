package com.calbetra.services.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Service API to provide internationalization messages and translations.
 */
public interface I18NService {

  /**
   * Return the application supported locales.
   *
   * @return List<Locale> defines supported locales.
   */
  static List<Locale> getSupportedLocales() {
    // Builds a new list on every call. Each language appears bare before its regional variants.
    final List<Locale> result = new ArrayList<>();
    final Locale.Builder builder = new Locale.Builder();
    result.add(builder.setLanguage("en").build()); // EN
    // clear() is required because the builder keeps the region. Without it, "de" built after "en"
    // with "GB" would become de_GB.
    builder.clear();
    result.add(builder.setLanguage("en").setRegion("US").build()); // EN_US
    builder.clear();
    result.add(builder.setLanguage("en").setRegion("GB").build()); // EN_GB
    builder.clear();
    result.add(builder.setLanguage("de").build()); // DE
    builder.clear();
    result.add(builder.setLanguage("de").setRegion("DE").build()); // DE_DE
    builder.clear();
    result.add(builder.setLanguage("de").setRegion("CH").build()); // DE_CH
    builder.clear();
    result.add(builder.setLanguage("it").build()); // IT
    builder.clear();
    result.add(builder.setLanguage("it").setRegion("IT").build()); // IT_IT
    builder.clear();
    result.add(builder.setLanguage("it").setRegion("CH").build()); // IT_CH
    builder.clear();
    result.add(builder.setLanguage("fr").build()); // FR
    builder.clear();
    result.add(builder.setLanguage("fr").setRegion("FR").build()); // FR_FR
    builder.clear();
    result.add(builder.setLanguage("fr").setRegion("CH").build()); // FR_CH
    builder.clear();
    result.add(builder.setLanguage("pt").build()); // PT
    builder.clear();
    result.add(builder.setLanguage("pt").setRegion("BR").build()); // PT_BR
    builder.clear();
    result.add(builder.setLanguage("pt").setRegion("PT").build()); // PT_PT
    builder.clear();

    // Unmodifiable, so callers cannot alter the shared set of locales.
    return Collections.unmodifiableList(result);
  }

  /**
   * Return the provider's order. The application uses greater order (larger number) first.
   *
   * @return Integer order used to sort registered providers.
   */
  Integer getOrder();

  /**
   * Return provider's resource bundle collection. Entries in the map will override previous
   * entries with the same key.
   *
   * @return Map<Locale, List<ResourceBundle>>
   */
  Map<Locale, List<ResourceBundle>> getBundles();


}
