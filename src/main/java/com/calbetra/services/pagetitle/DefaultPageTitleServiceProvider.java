package com.calbetra.services.pagetitle;

import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;

/**
 * Default service provider for the title of the page.
 * Looks for String resource "application.name" to an existing {@link ApplicationService}.
 * Returns the resource or an empty String value if resource is not defined.
 */
public final class DefaultPageTitleServiceProvider implements PageTitleService, Loggable {

  @Override
  public String getTitle() {
    final String title = ApplicationService.getCurrent().getMessages().getString("application.name");
    // A null result is mapped to an empty title.
    return title != null ? title : "";
  }

  @Override
  public Integer getOrder() {
    // PageTitleSupport picks the lowest order, so any provider below 1 replaces this one.
    return Integer.valueOf(1);
  }
}
