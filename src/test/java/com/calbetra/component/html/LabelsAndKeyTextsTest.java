/*
 * Checks label and key text components against a fresh product whose first name entity is preset
 * before each test. Entity labels show the entity's label, and enum labels show the text of the
 * current option. Key text components render a text by key with model values filled in and update
 * when those values change. Anchors take their href from a stream resource.
 */
package com.calbetra.component.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.button.IFKeyButton;
import com.calbetra.component.checkbox.IFKeyCheckbox;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LabelsAndKeyTextsTest {

	private TestApplicationService service;

	@BeforeEach
	void openProduct() throws Exception {
		service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		service.entity("firstName").propagateValue("Ann");
	}

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	/**
	 * Attaches the component and returns it with its own type, so each test can declare and attach
	 * in one line.
	 */
	private <C extends Component> C add(C component) {
		UI.getCurrent().add(component);
		return component;
	}

	@Test
	void labelsShowTheEntitiesLabelsAndOptions() throws Exception {
		final IFEntityLabel age = add(new IFEntityLabel("age"));
		final IFEnumLabel country = add(new IFEnumLabel("country"));

		assertEquals("Age", age.getText());
		// The country is never set before this line, so the shown option comes from the entity's
		// initial value. Setting "DE" switches the text.
		assertEquals("Switzerland", country.getText());
		service.entity("country").propagateValue("DE");
		assertEquals("Germany", country.getText());
	}

	@Test
	void keyTextsFollowTheModelValuesOfTheirParameters() throws Exception {
		service.entity("age").propagateValue(42);
		final IFKeyText summary = add(new IFKeyText("summary"));
		// The ".html" key renders markup into innerHTML rather than plain text, as the bold tag in
		// the expected value shows.
		final IFHtmlKeyText html = add(new IFHtmlKeyText("summary.html"));
		final IFKeyCheckbox checkbox = add(new IFKeyCheckbox("summary"));
		final IFKeyButton button = add(new IFKeyButton("summary"));
		final IFKeyText missing = add(new IFKeyText("no.such.text"));

		assertEquals("Ann is 42 years old", summary.getText());
		assertEquals("<b>Ann</b> is 42 years old", html.getElement().getProperty("innerHTML"));
		assertEquals("Ann is 42 years old", checkbox.getElement().getProperty("innerHTML"));
		assertEquals("Ann is 42 years old", button.getText());
		// A missing key is expected to give a marker text built from the locale and the key, not
		// an exception.
		assertEquals("!en:no.such.text!", missing.getText());

		service.entity("firstName").propagateValue("Lea");
		// Changing a parameter's model value is expected to re-render the text without re-adding
		// the component.
		assertEquals("Lea is 42 years old", summary.getText());
	}

	@Test
	void anchorsLinkToTheirResources() {
		// The content is a single byte; only the resource name matters here, since the href must
		// end with it.
		final StreamResource receipt = new StreamResource("receipt.pdf", () -> new ByteArrayInputStream(new byte[] { 1 }));
		final IFDownloadAnchor download = add(new IFDownloadAnchor(receipt, "Receipt"));
		final IFHyperlinkAnchor hyperlink = add(new IFHyperlinkAnchor(receipt, "Receipt", true));

		assertTrue(download.getHref().endsWith("/receipt.pdf"), download.getHref());
		// An empty download attribute marks the link as a download without naming the file.
		assertEquals("", download.getElement().getAttribute("download"));
		// Both anchors built from the same resource are expected to point at the same URL.
		assertEquals(download.getHref(), hyperlink.getElement().getProperty("href"));
		assertEquals("Receipt", hyperlink.getElement().getProperty("text"));
	}
}
