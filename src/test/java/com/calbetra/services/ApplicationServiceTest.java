/*
 * Checks ApplicationService behaviour through the in-memory TestApplicationService: finding the
 * service for the current UI, logging users in, opening, saving, closing, reopening and deleting a
 * product, paging the product list, backing up and restoring the model, and generating a PDF. Each
 * test installs a fresh mock UI with its service and tears it down afterwards. The tests read the
 * service's users and products maps directly to see what reached the in-memory user and product
 * services.
 */
package com.calbetra.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.fk.events.EmptyState;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.services.TestApplicationService.TestUser;
import com.calbetra.services.data.CurrentProductPdf;
import com.calbetra.services.data.ProductMetadata;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.google.common.eventbus.Subscribe;
import com.vaadin.flow.component.UI;

import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApplicationServiceTest {

  private TestApplicationService service;

  @BeforeEach
  void install() {
    // install replaces any earlier mock UI and registers the new service under the new UI id,
    // which getCurrent and getForUi are expected to return.
    service = TestApplicationService.install();
  }

  @AfterEach
  void tearDown() {
    MockVaadin.tearDown();
  }

  private ModelEntity entity(String modelId) throws Exception {
    // Resolves a model id in the root context of the current model, so a product must be open
    // before this is called.
    return service.entity(modelId);
  }

  @Test
  void serviceOfTheUiIsFoundAndUsersLogIn() throws Exception {
    final TestUser ann = new TestUser("ann", "ann@example.org");

    assertSame(service, ApplicationService.getCurrent());
    // Both lookups are expected to return the very instance that install registered.
    assertSame(service, ApplicationService.getForUi(UI.getCurrent().getUIId()));
    service.login(ann);
    service.refreshCurrentUser(ann);

    assertSame(ann, service.getCurrentUser().get().getUser());
    // login is expected to store the user through the user service, which puts it into users under
    // its user name and finds it again by email.
    assertSame(ann, service.users.get("ann"));
    assertSame(ann, service.findUser("ann@example.org").get());
    // With null preferences a second login must still succeed and keep the same current user.
    ann.preferences = null;
    service.login(ann);
    assertSame(ann, service.getCurrentUser().get().getUser());
    // The tax period is expected to be the current calendar year as a string.
    assertEquals(String.valueOf(Year.now().getValue()), ApplicationService.getTaxPeriod());
  }

  @Test
  void newProductIsOpenedSavedClosedAndOpenedAgain() throws Exception {
    final ProductMetadata metadata = service.openNewProduct("tax-2021");

    // The expected metadata name embeds the meta version test-v1 that openNewProduct sets.
    assertEquals("taxcase_test-v1.json", metadata.getMetadataName());
    assertEquals(0, ((FkModelImpl) service.getCurrentModel()).getWizardStep("wizard.main"));
    assertFalse(service.isDirty());
    // Changing a value through propagateValue marks the product dirty; a save clears the flag
    // again.
    entity("firstName").propagateValue("Ann");
    assertTrue(service.isDirty());

    final Pair<ProductMetadata, byte[]> saved = service.saveCurrentProduct();
    // The saved bytes must equal what the in-memory product service stored under the product name,
    // and their length is recorded as the size of the binary artifact.
    assertArrayEquals(saved.getRight(), service.products.get("tax-2021"));
    assertEquals(saved.getRight().length, metadata.getProductBinArtifact().getSize());
    assertFalse(service.isDirty());

    // Posting EmptyState on the event bus closes the current product.
    service.getEventBus().post(new EmptyState());
    assertFalse(service.hasCurrentProduct());
    // Reopening loads the bytes back through loadArtifactContent, which looks them up by product
    // name, so the value set before saving returns.
    service.openProduct(metadata.getProductBinArtifact());
    assertEquals("Ann", entity("firstName").getValue());

    service.getEventBus().post(new EmptyState());
    // The product is closed before it is deleted; the in-memory service ignores the installation
    // id and removes the entry by product id.
    service.deleteProductFromPersistence("installation", "tax-2021");
    assertFalse(service.products.containsKey("tax-2021"));
  }

  @Test
  void productsAreFetchedPageByPage() throws Exception {
    service.login(new TestUser("ann", "ann@example.org"));
    for (String name : List.of("p1", "p2", "p3", "p4", "p5")) {
      // Five products with empty content; the in-memory listing sorts the names and applies offset
      // and limit.
      service.products.put(name, new byte[0]);
    }

    assertEquals(List.of("p1", "p2"), service.findProducts(2, 0, null, List.of()).map(ProductMetadata::getName).collect(Collectors.toList()));
    // Offset 4 with limit 2 leaves only p5, the fifth of the five sorted names.
    assertEquals(List.of("p5"), service.findProducts(2, 4, null, List.of()).map(ProductMetadata::getName).collect(Collectors.toList()));
  }

  @Test
  void backupIsRestoredAndTheRestoredModelIsObserved() throws Exception {
    service.openNewProduct("tax-2021");
    entity("firstName").propagateValue("Ann");
    final List<Object> events = new ArrayList<>();
    // Records Sentinel and ComponentUpdateEvent instances posted on the service's bus in arrival
    // order, so the last element shows what the latest step posted.
    service.getEventBus().register(new Object() {
      @Subscribe
      void on(Sentinel sentinel) {
        events.add(sentinel);
      }

      @Subscribe
      void on(ComponentUpdateEvent update) {
        events.add(update);
      }
    });

    service.backup("dialog");
    entity("firstName").propagateValue("Lea");
    // Restoring brings back the value from backup time; since that value was never saved the
    // product stays dirty, and the last event posted is a Sentinel.
    service.restoreFromBackup("dialog");

    assertEquals("Ann", entity("firstName").getValue());
    assertTrue(service.isDirty());
    assertTrue(events.get(events.size() - 1) instanceof Sentinel);
    // A change after the restore posts a ComponentUpdateEvent again, showing the restored model is
    // still observed.
    entity("firstName").propagateValue("Tom");
    assertTrue(events.get(events.size() - 1) instanceof ComponentUpdateEvent);
    service.saveCurrentProduct();
    service.backup("dialog");
    entity("firstName").propagateValue("Lea");
    service.restoreFromBackup("dialog");
    // A backup taken right after a save restores to a clean, not dirty, product.
    assertFalse(service.isDirty());
    service.backup("dialog");
    service.discardBackup("dialog");
    // After discardBackup the key is gone, and restoring it throws ServiceRuntimeException.
    assertThrows(ServiceRuntimeException.class, () -> service.restoreFromBackup("dialog"));
  }

  @Test
  void pdfOfTheCurrentProductCountsItsErrors() throws Exception {
    service.openNewProduct("tax-2021");
    entity("age").propagateValue(42);

    final CurrentProductPdf pdf = service.getCurrentProduct().get().generatePdf();

    // Only the first five bytes are decoded; ISO-8859-1 maps each byte to one char, so the header
    // check works on binary content.
    assertTrue(new String(pdf.getContent(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    // The test expects exactly two errors in the PDF of a new product in which only the age was
    // set.
    assertEquals(2, pdf.getNbOfErrors());
  }
}
