/*
 * Checks two dialogs against a fresh "tax-2021" product opened before each test. The alert dialog
 * is built from an ActionNotice, renders the texts of its descriptor and posts one of two String
 * events on the service's event bus when a button is clicked. The validation dialog receives the
 * problems that the model validator finds for three entities and shows them in collapsible
 * sections grouped by type. MockVaadin is torn down after each test.
 */
package com.calbetra.component.dialog;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.component.button.IFButton;
import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.model.binding.ActionNotice;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.google.common.eventbus.Subscribe;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlertAndValidationDialogsTest {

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
	 * Collects the innerHTML of every Label under the parent, in the order Karibu finds them.
	 */
	private static List<String> texts(com.vaadin.flow.component.Component parent) {
		return _find(parent, Label.class).stream().map(label -> label.getElement().getProperty("innerHTML"))
				.collect(Collectors.toList());
	}

	@Test
	void alertDialogShowsItsDescriptorAndPostsTheChosenButtonsEvent() throws Exception {
		final List<Object> posted = new ArrayList<>();
		// A subscriber with one String parameter receives every String posted on the bus,
		// including the event of the clicked button.
		service.getEventBus().register(new Object() {
			@Subscribe
			void on(String event) {
				posted.add(event);
			}
		});
		// The descriptor's texts come from the model's message source in English. "confirmed" and
		// "cancelled" are the events posted for the yes and no buttons.
		final IFAlertDescriptorConfirmDialog dialog = new IFAlertDescriptorConfirmDialog(
				AlertDescriptorFactory.create(new ActionNotice("ageChange"), service.getCurrentModel().getMessageSource(), Locale.ENGLISH),
				"confirmed", "cancelled");
		dialog.open();

		assertEquals(List.of("Question", "Change the age?", "The deductions are computed again."), texts(dialog));
		assertEquals(1, _find(dialog, ListItem.class).size());
		// Clicking "No" posts "cancelled" and closes the dialog.
		_click(_get(dialog, IFButton.class, spec -> spec.withCaption("No")));

		assertEquals(List.of("cancelled"), posted);
		assertFalse(dialog.isOpened());
	}

	@Test
	void validationDialogGroupsTheMessagesByType() throws Exception {
		final IFContextValidationConfirmDialog dialog = new IFContextValidationConfirmDialog(
				service.getCurrentModel().getValidator().validate(List.of(service.entity("firstName").getReference(),
						service.entity("email").getReference(), service.entity("age").getReference())).getProblems());
		dialog.open();

		// Only one section is visible: the errors, opened, listing the required first name and
		// e-mail. The age reference adds no line to it.
		final Details errors = _find(dialog, Details.class).stream().filter(Details::isVisible).findFirst().get();
		assertEquals(1, _find(dialog, Details.class).stream().filter(Details::isVisible).count());
		assertTrue(errors.isOpened());
		assertEquals(List.of("First name: A value is required.", "E-mail: A value is required."),
				_find(errors, ListItem.class).stream().map(item -> _get(item, Label.class).getElement().getProperty("innerHTML"))
						.collect(Collectors.toList()));

		final List<String> cancelled = new ArrayList<>();
		dialog.setCancelButtonClickListener(event -> cancelled.add("cancel"));
		dialog.close();
		// The dialog is closed, detached and opened again, and its cancel listener must still fire
		// once when cancel is simulated.
		UI.getCurrent().remove(dialog);
		dialog.open();
		ConfirmDialogKt._fireCancel(dialog);
		assertEquals(List.of("cancel"), cancelled);
	}
}
