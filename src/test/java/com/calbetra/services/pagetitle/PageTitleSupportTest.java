/*
 * Checks PageTitleSupport on two route views: the page title, a title built from model values, and
 * a default view title. The test installs TestApplicationService, opens a product and writes two
 * values into the model's root context before it builds any view. MockVaadin is torn down after
 * each test.
 */
package com.calbetra.services.pagetitle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PageTitleSupportTest {

  @Route("summary")
  static final class SummaryView extends Div implements PageTitleSupport {
    private static final long serialVersionUID = 1L;
  }

  @Route
  static final class Summary extends Div implements PageTitleSupport {
    private static final long serialVersionUID = 1L;
  }

  @AfterEach
  void tearDown() {
    // Runs after each test so the next one starts without the mocked Vaadin state.
    MockVaadin.tearDown();
  }

  @Test
  void titlesComeFromTheApplicationTheModelAndTheTranslations() throws Exception {
    final TestApplicationService service = TestApplicationService.install();
    service.openNewProduct("tax-2021");
    final ActiveModel model = service.getCurrentModel();
    // Each value is set by resolving its name to a reference in the root context and propagating
    // the value to that entity, and the expected title below includes both values.
    model.getEntity(model.getReference("firstName", model.getRootContext())).propagateValue("Ann");
    model.getEntity(model.getReference("age", model.getRootContext())).propagateValue(42);
    final SummaryView view = new SummaryView();

    // The page title is expected to equal the application name from the configuration.
    assertEquals("Test application", view.getPageTitle());
    assertEquals("Ann is 42 years old", view.getModelViewTitle(Locale.ENGLISH));
    // The default view title is expected to be empty for this view.
    assertEquals("", view.getDefaultViewTitle(Locale.ENGLISH));
    assertEquals("Ann is 42 years old", new Summary().getModelViewTitle(Locale.ENGLISH));
  }
}
