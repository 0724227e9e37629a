/*
 * Builds, once at construction, a per-locale map of messages from every I18NService implementation
 * found through ServiceLoader, and answers Vaadin translation lookups from it. loadTranslations
 * sorts the providers and merges every bundle key for each supported locale into one map stored in
 * the cache; getTranslation only reads the cache. Lookups that cannot be answered return a
 * !language:key! marker and log the cause instead of throwing.
 */
package com.calbetra.services.i18n;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.i18n.I18NProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Localization provider that returns messages from internal resource bundles.
 */
public class CachedI18NProvider implements I18NProvider, Loggable {

  private static final long serialVersionUID = -5667392201506415698L;
  
  /**
   * Keyed by exact Locale equality and filled only by loadTranslations, so a locale outside
   * getProvidedLocales, such as de_AT, never has an entry.
   */
  private final Cache<Locale, Map<String, String>> translationCache = CacheBuilder.newBuilder().build();

  public CachedI18NProvider() {
    loadTranslations();
  }

  @Override
  public List<Locale> getProvidedLocales() {
    return I18NService.getSupportedLocales();
  }

  @Override
  public String getTranslation(String key, Locale locale, Object... params) {
    String result = "";

    if (key == null) {
      getLogger().log(Level.WARNING, String.format("%s#getTranslation: translation requested for key with null value", getClass().getSimpleName()));
      return result;
    }
    // With no map for the locale, e.g. locale de_AT and key menu.save, the else branch yields
    // !de:menu.save!.
    final Map<String, String> messages = translationCache.getIfPresent(locale);
    if (messages != null) {
      result = messages.get(key);
      if (result == null) {
        result = String.format("!%s:%s!", locale.getLanguage(), key);
        getLogger().log(Level.SEVERE, String.format("%s#getTranslation: missing translation for key:%s and locale:%s", getClass().getSimpleName(),
            key, locale));
      } else if (params.length > 0) {
        try {
          // The stored message is used as a pattern, so {0} is replaced by params[0]; a malformed
          // pattern throws IllegalArgumentException and falls back to the marker.
          result = MessageFormat.format(result, params);
        } catch (IllegalArgumentException e) {
          result = String.format("!%s:%s!", locale.getLanguage(), key);
          getLogger().log(Level.SEVERE,
              String.format("%s#getTranslation: cannot format value for key:%s and locale:%s", getClass().getSimpleName(), key, locale), e);
        }
      }
    } else {
      result = String.format("!%s:%s!", locale.getLanguage(), key);
      getLogger().log(Level.SEVERE,
          String.format("%s#getTranslation: missing resource for key:%s and locale:%s", getClass().getSimpleName(), key, locale));
    }
    return result;
  }
  
  private void loadTranslations() {
    
    final ServiceLoader<I18NService> loader = ServiceLoader.load(I18NService.class);

    final List<I18NService> providers = new ArrayList<>();
    
    loader.forEach((I18NService i18NService) -> {
      providers.add(i18NService);
    });
    
    // order service providers by descending order as later calls override earlier entries for
    // each translation key
    Collections.sort(providers, new Comparator<I18NService>() {

      @Override
      public int compare(I18NService p1, I18NService p2) {
        return p1.getOrder().compareTo(p2.getOrder());
      }
    });
    
    // reverse order so providers with higher order are called first
    Collections.reverse(providers);
    
    // Providers are merged in reversed order, so a key defined by several providers keeps the
    // value from the one with the lowest order, since its puts come last.
    for (Locale locale : getProvidedLocales()) {
      final Map<String, String> translations = new ConcurrentHashMap<>(128);
      providers.forEach((I18NService provider) -> {
        final Map<Locale, List<ResourceBundle>> localeBundles = provider.getBundles();
        if (localeBundles != null && localeBundles.get(locale) != null) {
          final List<ResourceBundle> bundles = localeBundles.get(locale);
          if (bundles != null) {
            bundles.forEach((ResourceBundle bundle) -> {
              // getKeys also lists keys inherited from parent bundles, so a de_CH bundle
              // contributes its de and base entries as well.
              Collections.list(bundle.getKeys()).forEach(key -> translations.put(key, bundle.getString(key)));
            });
          }
        }
      });
      // Stored even when empty, so a supported locale without bundles reports a missing
      // translation rather than a missing resource.
      translationCache.put(locale, translations);
    }
  }
}
