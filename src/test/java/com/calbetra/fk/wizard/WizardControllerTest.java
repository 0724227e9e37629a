/*
 * Drives the main wizard of a newly opened test product through its next and previous buttons and
 * through posted go-to calls, checking the wizard step, the button states and model values after
 * each move. Each test gets a new mock UI and service from TestApplicationService.install, opens a
 * product and adds both buttons to the current UI, and tearDown removes the mock environment
 * afterwards. Confirmation dialogs raised by a click are answered through answer, which takes the
 * first open dialog, checks its question and clicks the named button, so answers must follow the
 * order in which the dialogs appear.
 */
package com.calbetra.fk.wizard;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.button.IFButton;
import com.calbetra.component.button.IFWizardNextButton;
import com.calbetra.component.button.IFWizardPreviousButton;
import com.calbetra.component.dialog.IFAlertDescriptorConfirmDialog;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.wizard.call.CallToGoTo;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Label;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WizardControllerTest {

	private TestApplicationService service;
	private IFWizardNextButton next;
	private IFWizardPreviousButton previous;

	@BeforeEach
	void openProduct() throws Exception {
		service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
		next = new IFWizardNextButton();
		previous = new IFWizardPreviousButton();
		// Both buttons go into the current UI so they are part of the mock component tree in which
		// the tests click them.
		UI.getCurrent().add(previous, next);
	}

	@AfterEach
	void tearDown() {
		MockVaadin.tearDown();
	}

	private int step() {
		// Reads the step index of the wizard with id wizard.main from the current model; the cast
		// throws ClassCastException if the service's model is not an FkModelImpl.
		return ((FkModelImpl) service.getCurrentModel()).getWizardStep("wizard.main");
	}

	private void answer(String question, String button) {
		// get() throws NoSuchElementException when no confirm dialog is open, so calling answer
		// without a pending dialog fails the test.
		final IFAlertDescriptorConfirmDialog dialog = _find(IFAlertDescriptorConfirmDialog.class).stream()
				.filter(IFAlertDescriptorConfirmDialog::isOpened).findFirst().get();
		// Compares the raw innerHTML of the dialog's labels, so the question must match one label
		// exactly, markup included.
		assertTrue(_find(dialog, Label.class).stream().map(l -> l.getElement().getProperty("innerHTML")).collect(Collectors.toList())
				.contains(question));
		// Karibu's _get fails unless exactly one IFButton in the dialog carries that caption.
		_click(_get(dialog, IFButton.class, spec -> spec.withCaption(button)));
	}

	@Test
	void wizardIsDrivenThroughItsStepsByItsButtons() throws Exception {
		assertEquals(0, step());
		assertEquals("Next", next.getText());
		assertTrue(next.isEnabled());
		assertFalse(previous.isEnabled());

		// One click on next raises two dialogs in turn; answering Yes to both moves to step 1 and
		// sets the country to DE.
		_click(next);
		answer("Are the personal data complete?", "Yes");
		answer("Move to Germany?", "Yes");
		assertEquals(1, step());
		assertEquals("DE", service.entity("country").getValue());
		assertTrue(previous.isEnabled());

		_click(next);
		// Answering No leaves the step at 1 and keeps next enabled, so the same move can be tried
		// again.
		answer("Submit the income?", "No");
		assertEquals(1, step());
		assertTrue(next.isEnabled());

		_click(next);
		answer("Submit the income?", "Yes");
		assertEquals(2, step());
		// At the last step, index 2, next is disabled.
		assertFalse(next.isEnabled());

		_click(previous);
		assertEquals(1, step());
	}

	@Test
	void wizardGoesToANamedStepAndStopsOnARefusedAction() throws Exception {
		// A CallToGoTo posted on the service's event bus jumps straight to the named step: summary
		// is step 2 and personal is step 0.
		service.getEventBus().post(new CallToGoTo("summary"));
		assertEquals(2, step());
		service.getEventBus().post(new CallToGoTo("personal"));
		assertEquals(0, step());

		_click(next);
		// Refusing the first question stops the move: the step stays 0, no second dialog follows
		// and the country stays CH.
		answer("Are the personal data complete?", "No");
		assertEquals(0, step());
		assertEquals("CH", service.entity("country").getValue());
		assertTrue(next.isEnabled());
	}
}
