/*
 * Checks that a form layout given a value context passes that context to the fields it holds. A
 * field bound to an entity inside a repeating group then reads and writes the row that the context
 * names.
 */
package com.calbetra.component.formlayout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calbetra.component.textfield.IFTextField;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IFFormLayoutTest {

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	@Test
	void layoutHandsItsValueContextToItsFields() throws Exception {
		final TestApplicationService service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		final ActiveModel model = service.getCurrentModel();
		final ContextList children = (ContextList) service.entity("children");
		// Two rows are added so the test can address the second one. A field that wrongly used the
		// first row would fail the checks.
		children.addRow(0);
		children.addRow(1);
		model.getEntity(model.getReference("childName", children.get(1))).propagateValue("Lea");

		final IFTextField name = new IFTextField("childName");
		final IFFormLayout row = new IFFormLayout("childName", name);
		// The context is set before the layout is attached. The field is expected to show the
		// value of row 1 and to write typed text back to that same row.
		row.setValueContext(children.get(1).getIdentifier());
		UI.getCurrent().add(row);

		assertEquals("Lea", name.getValue());
		TestApplicationService.type(name, "Leonie");
		assertEquals("Leonie", model.getEntity(model.getReference("childName", children.get(1))).getValue());
	}
}
