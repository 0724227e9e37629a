/*
 * Checks that entity tabs and accordion panels take their label and visibility from the entity
 * they are bound to. It also checks that an accordion bound to a model id passes the value context
 * of a component bound to the same id on to the fields in its panels.
 */
package com.calbetra.component.tabs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.accordion.IFAccordion;
import com.calbetra.component.accordion.IFAccordionPanel;
import com.calbetra.component.textfield.IFTextField;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TabsAndAccordionTest {

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	@Test
	void tabsAndPanelsFollowTheirEntities() throws Exception {
		// There is no per-test setup, so each test installs the service and opens its own product.
		TestApplicationService.install().openNewProduct("tax-2021");
		final IFPaginatedTabs tabs = new IFPaginatedTabs();
		final Div personalPage = new Div();
		final Div secretPage = new Div();
		final IFEntityTab personal = new IFEntityTab("firstName");
		final IFEntityTab secret = new IFEntityTab("secret");
		tabs.addTab(personal, personalPage);
		tabs.addTab(secret, secretPage);
		final IFAccordionPanel personalPanel = new IFAccordionPanel("firstName");
		final IFAccordionPanel secretPanel = new IFAccordionPanel("secret");
		final IFAccordion accordion = new IFAccordion();
		accordion.add(personalPanel);
		accordion.add(secretPanel);
		// The pages container is a separate component, so it is added next to the tabs.
		UI.getCurrent().add(tabs, tabs.getPagesContainer(), accordion);

		assertTrue(personal.isVisible());
		assertEquals("First name", personal.getLabel());
		// The "secret" entity is expected to be hidden in this product, so its tab and its panel
		// are not visible. The first name tab and panel show the entity's label.
		assertFalse(secret.isVisible());
		assertTrue(personalPanel.isVisible());
		assertEquals("First name", personalPanel.getSummaryText());
		assertFalse(secretPanel.isVisible());
	}

	@Test
	void accordionHandsTheContextOfItsSourceToThePanelsFields() throws Exception {
		final TestApplicationService service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		final ContextList children = (ContextList) service.entity("children");
		children.addRow(0);
		children.addRow(1);
		final IFTextField source = new IFTextField("childName");
		// The source field is placed in the second row's context. The accordion bound to the same
		// model id is expected to take that context for the fields in its panels.
		source.setValueContext(children.get(1).getIdentifier());
		final IFTextField age = new IFTextField("childAge");
		final IFAccordionPanel panel = new IFAccordionPanel("childName");
		panel.setContent(age);
		// Unlike the accordion in the first test, this one is built with a model id, which ties it
		// to the source field.
		final IFAccordion accordion = new IFAccordion("childName");
		accordion.add(panel);
		UI.getCurrent().add(source, accordion);

		// The age field has no context of its own, yet the typed value must land in row 1 as the
		// Long 7.
		TestApplicationService.type(age, "7");

		final ActiveModel model = service.getCurrentModel();
		assertEquals(7L, model.getEntity(model.getReference("childAge", children.get(1))).getValue());
	}
}
