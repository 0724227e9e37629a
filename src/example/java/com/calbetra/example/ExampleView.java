/*
 * Shows the form of the root route: a title, five input fields bound by model id, a label for the
 * first name and a summary text.
 */
package com.calbetra.example;

import com.calbetra.component.checkbox.IFEntityCheckbox;
import com.calbetra.component.combobox.IFComboBox;
import com.calbetra.component.datepicker.IFDatePicker;
import com.calbetra.component.html.IFEntityLabel;
import com.calbetra.component.html.IFKeyText;
import com.calbetra.component.textfield.IFIntegerField;
import com.calbetra.component.textfield.IFTextField;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

/**
 * The form of the example, bound to a new product of the example's model definition.
 */
@Route("")
public final class ExampleView extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	public ExampleView() throws Exception {
		// This runs before any component is created, so a service for the current UI is registered
		// in the session first; the returned service is not kept.
		ExampleApplicationService.open(UI.getCurrent());
		add(new IFKeyText("example.title"),
				new FormLayout(new IFTextField("firstName"), new IFIntegerField("kids"), new IFDatePicker("birth"),
						new IFComboBox<String>("country"), new IFEntityCheckbox("married")),
				new IFEntityLabel("firstName"), new IFKeyText("summary"));
	}
}
