/*
 * Checks the context confirm dialog and the note button in a mocked Vaadin session, against a
 * product model that is opened fresh before each test. Each test drives the dialogs with Karibu
 * helpers that fire confirm or cancel. It then reads the model entities through the service to see
 * whether typed values were stored or discarded. MockVaadin is torn down after each test, so no UI
 * or session carries over into the next one.
 */
package com.calbetra.component.dialog;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt._fireCancel;
import static com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt._fireConfirm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.button.IFNoteButton;
import com.calbetra.component.textarea.IFTextArea;
import com.calbetra.component.textfield.IFTextField;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ContextDialogAndNotesTest {

	/**
	 * Replaced in every setup; all entity lookups in the tests go through it.
	 */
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
	 * Builds a dialog for the "personal" context that holds two text fields, then opens it. The
	 * client round trip lets the opened dialog and its fields be attached, so they can be found by
	 * id.
	 */
	private IFContextConfirmDialog openDialog() {
		final IFContextConfirmDialog dialog = new IFContextConfirmDialog("personal");
		dialog.setText(new VerticalLayout(new IFTextField("firstName"), new IFTextField("email")));
		dialog.open();
		MockVaadin.clientRoundtrip();
		return dialog;
	}

	/**
	 * _get fails unless exactly one text field in the dialog has this id, so the two fields must
	 * keep distinct ids.
	 */
	private IFTextField field(IFContextConfirmDialog dialog, String modelId) {
		return _get(dialog, IFTextField.class, spec -> spec.withId(modelId));
	}

	@Test
	void contextDialogRestoresOnCancelAndValidatesOnSave() throws Exception {
		IFContextConfirmDialog dialog = openDialog();
		TestApplicationService.type(field(dialog, "email"), "ann@example.org");
		// Cancelling is expected to undo the typed value, so the entity stays empty.
		_fireCancel(dialog);
		MockVaadin.clientRoundtrip();
		assertEquals(null, service.entity("email").getValue());

		dialog = openDialog();
		TestApplicationService.type(field(dialog, "email"), "ann@example.org");
		// Confirming with only the email filled is expected to open a validation dialog instead of
		// storing the value. Cancelling that dialog and then the context dialog leaves the entity
		// empty again.
		_fireConfirm(dialog);
		MockVaadin.clientRoundtrip();
		final IFContextValidationConfirmDialog validation = _get(IFContextValidationConfirmDialog.class);
		assertTrue(validation.isOpened());
		_fireCancel(validation);
		MockVaadin.clientRoundtrip();
		_fireCancel(dialog);
		MockVaadin.clientRoundtrip();
		assertEquals(null, service.entity("email").getValue());

		dialog = openDialog();
		// With both fields filled, confirming passes validation and stores the value.
		TestApplicationService.type(field(dialog, "firstName"), "Ann");
		TestApplicationService.type(field(dialog, "email"), "ann@example.org");
		_fireConfirm(dialog);
		// _find is used instead of _get because validation dialogs from the earlier rounds may
		// still exist. Only opened ones count.
		assertTrue(_find(IFContextValidationConfirmDialog.class).stream().noneMatch(IFContextValidationConfirmDialog::isOpened));
		assertEquals("ann@example.org", service.entity("email").getValue());
	}

	@Test
	void noteIsEditedAndFoundAgain() throws Exception {
		// Clicking the button is expected to open a context confirm dialog holding a text area
		// labelled "Your note".
		UI.getCurrent().add(new IFNoteButton("personal"));
		_click(_get(IFNoteButton.class));

		final IFContextConfirmDialog editor = _get(IFContextConfirmDialog.class);
		final IFTextArea note = _get(editor, IFTextArea.class);
		assertEquals("Your note", note.getLabel());
		TestApplicationService.type(note, "Ask for the receipt.");
		_fireConfirm(editor);

		// Confirming the editor writes the note into the "notes" entity.
		assertEquals("Ask for the receipt.", service.entity("notes").getValue());
		final IFNoteButton again = new IFNoteButton("personal");
		UI.getCurrent().add(again);
		_click(again);
		// The first editor's text area may still be found, so only attached text areas are kept.
		// The reduce takes the last one, which is expected to belong to the editor just opened,
		// and that editor must show the stored note.
		assertEquals("Ask for the receipt.", _find(IFTextArea.class).stream().filter(IFTextArea::isAttached).reduce((a, b) -> b).get().getValue());
	}
}
