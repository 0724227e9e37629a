package com.calbetra.services.pagetitle;

/**
 * Service API to provide page title. Page title is not provided by model, but rather by
 * configuration or injection of an implementation through {@link java.util.ServiceLoader}.
 */
public interface PageTitleService {
  
  /**
   * Return the page title.
   * @return String
   */
  String getTitle();
  
  /**
   * Return the provider's order. The application uses greater order (larger number) last.
   * 
   * @return Integer order used to sort registered providers.
   */
  Integer getOrder();
}
