package com.calbetra.services.pagetitle;

import com.calbetra.component.router.HasRoute;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.router.HasDynamicTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ServiceLoader;

public interface PageTitleSupport extends HasDynamicTitle, HasRoute {

  /**
   * Loads and instantiates providers anew on each call. The result is empty when none are
   * registered.
   */
  public default Optional<PageTitleService> getPageTitleService() {

    final ServiceLoader<PageTitleService> loader = ServiceLoader.load(PageTitleService.class);
    final List<PageTitleService> providers = new ArrayList<>();

    loader.forEach((PageTitleService provider) -> {
      providers.add(provider);
    });

    // order service providers ascending; the provider with the lowest order is used
    Collections.sort(providers, new Comparator<PageTitleService>() {

      @Override
      public int compare(PageTitleService p1, PageTitleService p2) {
        // A null order from any provider throws here.
        return p1.getOrder().compareTo(p2.getOrder());
      }
    });
    
    return providers.stream().findFirst();
  }
  
  /**
   * Returns page title as defined by the service loaded hints.
   */
  @Override
  public default String getPageTitle() {
    // Calls the loader twice, so two provider instances may be created.
    return getPageTitleService().isPresent() ?  getPageTitleService().get().getTitle() : "";
  }
  
  /**
   * Returns page title as associated to the model view title route in the resource bundle.
   */
  public default String getModelViewTitle(Locale locale) {
    return getRouteValue().isPresent() ? (new RouteTitle(getRouteValue().get()).getTitle(locale))
        : "";
  }

  /**
   * Returns page title as associated to the given route in the resource bundle.
   */
  public default String getDefaultViewTitle(Locale locale) {
    String value = "";

    // Outside a UI thread, or without a route, the title is empty.
    if (UI.getCurrent() != null && getRouteValue().isPresent()) {
      final String route = getRouteValue().get();
      value = UI.getCurrent().getTranslation(route, locale);
      // Catches marker values such as "!de:home!". A real translation that starts and ends with
      // "!" is blanked too.
      if (value.startsWith("!")
          && value.endsWith("!")) {
        value = "";
      }
    }
    return value;
  }
}
