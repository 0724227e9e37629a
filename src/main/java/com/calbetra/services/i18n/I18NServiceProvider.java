/*
 * Supplies, with order 0, one resource bundle per supported locale from the base name in prefix,
 * for CachedI18NProvider to merge.
 */
package com.calbetra.services.i18n;

import com.calbetra.services.core.Loggable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Default internal localization provider that loads the default
 * ResourceBundle files available as resources in the archive.
 */
public final class I18NServiceProvider implements I18NService, Loggable {
  
  @Override
  public Integer getOrder() {
    return Integer.valueOf(0);
  }
  
  @Override
  public Map<Locale, List<ResourceBundle>> getBundles() {
    final Map<Locale, List<ResourceBundle>> result = new HashMap<>();

    final String prefix = "iffc2-vaadin.i18n.messages";
    final List<Locale> locales = I18NService.getSupportedLocales();
    locales.forEach((locale) -> {
      final List<ResourceBundle> bundles = new ArrayList<>();
      try {
        // Standard bundle lookup can fall back to a less specific or default-locale file, so a
        // locale such as it_CH may receive the it bundle.
        final ResourceBundle bundle = ResourceBundle.getBundle(prefix, locale);
        bundles.add(bundle);
        result.put(locale, bundles);
      } catch (MissingResourceException e) {
        getLogger().log(Level.SEVERE,
            String.format("%s#getI18nResources: missing resource bundle for locale:%s and prefix:%s", getClass().getSimpleName(), locale, prefix));
      }
    });
    return result;
  }
}
