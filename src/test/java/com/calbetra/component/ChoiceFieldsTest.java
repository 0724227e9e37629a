/*
 * Drives the choice and text input components bound to model entities by name. Each test adds
 * components to the current mock UI, sets them through Karibu helpers, then checks both the model
 * entity and the read-only text companions bound to the same name. A fresh service with product
 * "tax-2021" is opened before each test and MockVaadin is torn down after it, so no UI or model
 * state carries over. The option texts, date bounds and formats checked here come from that
 * product's model.
 */
package com.calbetra.component;

import static com.calbetra.services.TestApplicationService.choose;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calbetra.component.checkbox.IFCheckboxAsText;
import com.calbetra.component.checkbox.IFEntityCheckbox;
import com.calbetra.component.combobox.IFComboBox;
import com.calbetra.component.combobox.IFComboBoxAsText;
import com.calbetra.component.combobox.IFComboBoxItem;
import com.calbetra.component.datepicker.IFDatePicker;
import com.calbetra.component.datepicker.IFDatePickerAsText;
import com.calbetra.component.radiobutton.IFKeyRadioButtonGroupString;
import com.calbetra.component.radiobutton.IFKeyRadioButtonString;
import com.calbetra.component.radiobutton.IFRadioButton;
import com.calbetra.component.select.IFSelect;
import com.calbetra.component.select.IFSelectAsText;
import com.calbetra.component.select.IFSelectItem;
import com.calbetra.component.textarea.IFTextArea;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.BlurNotifier.BlurEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.data.provider.ListDataProvider;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChoiceFieldsTest {

	/**
	 * Replaced before each test by openProduct.
	 */
	private TestApplicationService service;

	@BeforeEach
	void openProduct() throws Exception {
		service = TestApplicationService.install();
		service.openNewProduct("tax-2021");
	}

	@AfterEach
	void tearDown() {
		// Without this teardown the next install would find the previous mock UI and session still
		// current.
		MockVaadin.tearDown();
	}

	/**
	 * Attaches the component to the current mock UI and returns it with its own type, so each test
	 * can build and attach in one expression.
	 */
	private <C extends Component> C add(C component) {
		UI.getCurrent().add(component);
		return component;
	}

	@Test
	@SuppressWarnings("unchecked")
	void comboBoxAndSelectOfferTheVisibleOptions() throws Exception {
		final IFComboBox<String> combo = add(new IFComboBox<>("country"));
		final IFSelect<String> select = add(new IFSelect<>("country"));
		final IFComboBoxAsText<String> comboText = add(new IFComboBoxAsText<>("country"));
		final IFSelectAsText<String> selectText = add(new IFSelectAsText<>("country"));

		// The data provider is cast to a list provider to read its items. The options come in
		// model order, Switzerland then Germany, and Switzerland is preselected.
		assertEquals(List.of("Switzerland", "Germany"), ((ListDataProvider<IFComboBoxItem<String>>) combo.getDataProvider())
				.getItems().stream().map(IFComboBoxItem::getText).collect(Collectors.toList()));
		assertEquals("Switzerland", combo.getValue().getText());
		// choose writes the item key "DE" to the entity. The select and the text views bound to
		// "country" then show Germany, because they all follow the entity, not each other.
		choose(combo, new IFComboBoxItem<String>("DE", "Germany"));
		assertEquals("DE", service.entity("country").getValue());
		assertEquals("Germany", select.getValue().getText());
		assertEquals("Germany", comboText.getText());

		choose(select, new IFSelectItem<String>("CH", "Switzerland"));
		assertEquals("CH", service.entity("country").getValue());
		assertEquals("Switzerland", selectText.getText());

		// "LI" is written to the entity directly and matches no offered option, so both text views
		// show an empty string rather than the key.
		service.entity("country").propagateValue("LI");
		assertEquals("", comboText.getText());
		assertEquals("", selectText.getText());
	}

	@Test
	void radioGroupAndCheckboxWriteTheirChoice() throws Exception {
		final IFKeyRadioButtonGroupString radio = add(new IFKeyRadioButtonGroupString("country"));
		// This button is not added to the UI itself; it reaches the UI as an item of the radio
		// group, and the test keeps it so it can choose it.
		final IFRadioButton<String> germany = new IFKeyRadioButtonString("DE", "country.DE");
		radio.setItems(new IFKeyRadioButtonString("CH", "country.CH"), germany);
		final IFEntityCheckbox married = add(new IFEntityCheckbox("married"));
		final IFCheckboxAsText marriedText = add(new IFCheckboxAsText("married"));

		choose(radio, germany);
		choose(married, true);

		assertEquals("DE", service.entity("country").getValue());
		assertEquals(Boolean.TRUE, service.entity("married").getValue());
		// A true value is shown as "Yes".
		assertEquals("Yes", marriedText.getText());
	}

	@Test
	void datePickerAndTextAreaWriteTheirValues() throws Exception {
		final IFDatePicker birth = add(new IFDatePicker("birth"));
		final IFDatePickerAsText birthText = add(new IFDatePickerAsText("birth"));
		final IFTextArea notes = add(new IFTextArea("notes"));

		// The maximum date is taken from the opened product's model.
		assertEquals(LocalDate.of(2021, 12, 31), birth.getMax());
		_setValue(birth, LocalDate.of(1980, 5, 17));
		// The blur is fired after the value is set, as a browser would when the user leaves the
		// field.
		ComponentUtil.fireEvent(birth, new BlurEvent<>(birth, true));
		TestApplicationService.type(notes, "Moved in June.");

		// The entity stores a Calendar, so it is converted to a LocalDate before comparing.
		assertEquals(LocalDate.of(1980, 5, 17), FkModelImpl.toLocalDate((Calendar) service.entity("birth").getValue()));
		// The text view uses the short month/day/year form, so 1980-05-17 becomes "5/17/80".
		assertEquals("5/17/80", birthText.getText());
		assertEquals("Moved in June.", service.entity("notes").getValue());
	}
}
