/*
 * Resolves a display title for a route through the current model's text provider, falling back to
 * a !language:route! marker when the text cannot be obtained.
 */
package com.calbetra.services.pagetitle;

import com.calbetra.fk.base.model.Model;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.logging.Level;

public final class RouteTitle implements Loggable {

  private final String route;

  public RouteTitle(String route) {
    this.route = route;
  }

  public final String getRoute() {
    return this.route;
  }

  public final String getTitle(Locale locale) {
    
    // Preset marker, e.g. !fr:orders! for locale fr and route orders; it is returned unchanged
    // when either lookup fails.
    String result = String.format("!%s:%s!", locale.getLanguage(), this.getRoute());

    try {
      final Model model = ApplicationService.getCurrent().getCurrentModel();

      // get title text from the model's text provider
      try {
        result = model.getTextProvider().getText(locale, this.getRoute(), model, model.getContext());
      } catch (MissingResourceException e) {
        getLogger().log(Level.SEVERE, String.format("%s#getTitle: could not obtain text for identifier:%s", getClass().getSimpleName(), this.getRoute()), e);
      }
    } catch (Exception e) {
        getLogger().log(Level.SEVERE, String.format("%s#getTitle: could not obtain title for identifier:%s", getClass().getSimpleName(), this.getRoute()), e);
    }

    return result;
  }
}
