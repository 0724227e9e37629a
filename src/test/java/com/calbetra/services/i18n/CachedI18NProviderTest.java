/*
 * Checks CachedI18NProvider lookups for a known key, an unknown key and an unsupported locale.
 */
package com.calbetra.services.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class CachedI18NProviderTest {

  private final CachedI18NProvider provider = new CachedI18NProvider();

  @Test
  void translatesFromTheBundlesAndMarksWhatIsMissing() {
    assertEquals("Close", provider.getTranslation("ifpdfviewer.close.title", Locale.GERMANY));
    // A missing translation comes back as the language code and key between exclamation marks, not
    // as an exception.
    assertEquals("!de:no.such.key!", provider.getTranslation("no.such.key", Locale.GERMANY));
    // Under Japanese even the known key is expected to be marked missing.
    assertEquals("!ja:ifpdfviewer.close.title!", provider.getTranslation("ifpdfviewer.close.title", Locale.JAPAN));
  }
}
