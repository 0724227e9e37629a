/*
 * Checks the two-way binding between a text field and its model entity in a fresh product. Typed
 * text reaches the entity, and model changes reach the field. Refused values mark the field
 * invalid with the model's message. Confirmation and information rules open dialogs. Fields are
 * attached to the current UI before typing, and values are read back from the entity through the
 * service.
 */
package com.calbetra.component.server;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.calbetra.services.TestApplicationService.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.button.IFButton;
import com.calbetra.component.textfield.IFTextField;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Label;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelEntityPresenterTest {

	private TestApplicationService service;

	@BeforeEach
	void openProduct() throws Exception {
		service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
	}

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	/**
	 * Creates a field for the model id and attaches it, so it is bound before the test types into
	 * it.
	 */
	private IFTextField field(String modelId) {
		final IFTextField field = new IFTextField(modelId);
		UI.getCurrent().add(field);
		return field;
	}

	private ModelEntity entity(String modelId) throws Exception {
		return service.entity(modelId);
	}

	@Test
	void typedValueReachesTheModelAndModelChangesReachTheField() throws Exception {
		final IFTextField field = field("firstName");
		// The field's label is expected to come from the entity.
		assertEquals("First name", field.getLabel());

		type(field, "Ann");
		assertEquals("Ann", entity("firstName").getValue());

		entity("firstName").propagateValue("Lea");
		assertEquals("Lea", field.getValue());
	}

	@Test
	void invalidValueShowsTheModelsMessage() throws Exception {
		final IFTextField field = field("firstName");
		type(field, "Ann");

		// Empty input is refused: the field turns invalid with the required message, and the model
		// keeps the previous value.
		type(field, "");

		assertTrue(field.isInvalid());
		assertEquals("A value is required.", field.getErrorMessage());
		assertEquals("Ann", entity("firstName").getValue());
	}

	@Test
	void confirmationRuleAsksBeforeTheValueIsStored() throws Exception {
		final IFTextField field = field("age");

		// This entity has a confirmation rule, so the typed value is not stored until the question
		// is answered. The dialog's labels are expected to hold the question and its explanation.
		type(field, "42");
		assertEquals(null, entity("age").getValue());
		final List<String> texts = _find(_get(ConfirmDialog.class), Label.class).stream()
				.map(label -> label.getElement().getProperty("innerHTML")).collect(Collectors.toList());
		assertTrue(texts.containsAll(List.of("Change the age?", "The deductions are computed again.")), texts.toString());
		// Answering "No" discards the value and closes the dialog.
		_click(_get(IFButton.class, spec -> spec.withCaption("No")));
		assertEquals(null, entity("age").getValue());
		assertFalse(_find(ConfirmDialog.class).stream().anyMatch(ConfirmDialog::isOpened));

		type(field, "43");
		// Answering "Yes" stores the value, converted from text to the Long 43.
		_click(_get(IFButton.class, spec -> spec.withCaption("Yes")));
		assertEquals(43L, entity("age").getValue());
	}

	@Test
	void infoRuleInformsOfTheStoredValue() throws Exception {
		// This entity has an information rule: the value is stored at once as the Double 1500.0,
		// and then an information dialog with caption and message opens.
		type(field("income"), "1500");

		assertEquals(1500.0, entity("income").getValue());
		final List<String> texts = _find(_get(ConfirmDialog.class), Label.class).stream()
				.map(label -> label.getElement().getProperty("innerHTML")).collect(Collectors.toList());
		assertEquals(List.of("Information", "The income was changed."), texts);
	}
}
