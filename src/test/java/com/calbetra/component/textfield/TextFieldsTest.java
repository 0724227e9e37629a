/*
 * Checks number, date, email and read-only text components in a fresh product. Number fields
 * evaluate typed expressions and show the formatted result, and refused input keeps the model
 * value. A date field in the German locale completes short input and enforces an upper limit. Text
 * spans format model values for the UI locale.
 */
package com.calbetra.component.textfield;

import static com.calbetra.services.TestApplicationService.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.services.TestApplicationService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.UI;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TextFieldsTest {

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
	 * Attaches the component and returns it with its own type, so a field can be declared and
	 * bound in one line.
	 */
	private <C extends com.vaadin.flow.component.Component> C add(C component) {
		UI.getCurrent().add(component);
		return component;
	}

	@Test
	void numberFieldsEvaluateExpressions() throws Exception {
		final IFIntegerField kids = add(new IFIntegerField("kids"));
		final IFFloatField income = add(new IFFloatField("income"));

		// 12*3+4 = 40 is stored as a Long and shown as "40". 1250.5*2 = 2501.0 is stored as a
		// Double and shown with grouping and two decimals as "2,501.00".
		type(kids, "12*3+4");
		type(income, "1250.5*2");

		assertEquals(40L, service.entity("kids").getValue());
		assertEquals("40", kids.getValue());
		assertEquals(2501.0, service.entity("income").getValue());
		assertEquals("2,501.00", income.getValue());
	}

	@Test
	void illegalExpressionKeepsTheModelValueAndResultsAreFormatted() throws Exception {
		service.entity("kids").propagateValue(3);
		final IFIntegerField kids = add(new IFIntegerField("kids"));

		// An incomplete expression leaves the model value at 3 and resets the field to the model's
		// formatted value.
		type(kids, "3+");
		assertEquals(3L, service.entity("kids").getValue());
		assertEquals("3", kids.getValue());

		type(kids, "1+2");
		assertEquals("3", kids.getValue());
	}

	@Test
	void typedDateIsCompletedAndCheckedAgainstItsLimits() throws Exception {
		// The locale is set before the field is attached, so parsing and display use the
		// day.month.year order.
		UI.getCurrent().setLocale(Locale.GERMANY);
		service.entity("birth").propagateValue("1980-05-17");
		final IFDateField birth = add(new IFDateField("birth"));

		// A day and month out of range are refused, and the field shows the stored date again.
		type(birth, "32.13.2020");
		assertEquals("17.05.1980", birth.getValue());
		assertEquals(LocalDate.of(1980, 5, 17), FkModelImpl.toLocalDate((Calendar) service.entity("birth").getValue()));

		// A short input with a two-digit year is completed to a full date. It is shown with padded
		// day and month and a four-digit year.
		type(birth, "1.2.21");
		assertEquals(LocalDate.of(2021, 2, 1), FkModelImpl.toLocalDate((Calendar) service.entity("birth").getValue()));
		assertEquals("01.02.2021", birth.getValue());

		// A date beyond the entity's upper limit is refused, and the message names that limit.
		type(birth, "1.2.22");
		assertTrue(birth.isInvalid());
		assertEquals("The value must be at most 31.12.2021.", birth.getErrorMessage());

		// A day alone is completed with the current month. The previous input was refused, so the
		// stored value still comes from the accepted date before it.
		type(birth, "15");
		assertEquals(LocalDate.of(2021, LocalDate.now().getMonth(), 15), FkModelImpl.toLocalDate((Calendar) service.entity("birth").getValue()));
	}

	@Test
	void emailFieldShowsTheModelsError() throws Exception {
		final IFEmailField email = add(new IFEmailField("email"));
		type(email, "ann@example.org");
		assertEquals("ann@example.org", service.entity("email").getValue());

		// Clearing the field is refused with the model's required message.
		type(email, "");

		assertTrue(email.isInvalid());
		assertEquals("A value is required.", email.getErrorMessage());
	}

	@Test
	void textSpansFollowTheModel() throws Exception {
		final IFTextFieldAsText name = add(new IFTextFieldAsText("firstName"));
		final IFIntegerFieldAsText kids = add(new IFIntegerFieldAsText("kids"));
		final IFDateFieldAsText birth = add(new IFDateFieldAsText("birth"));

		service.entity("firstName").propagateValue("Ann");
		service.entity("kids").propagateValue(1234);
		service.entity("birth").propagateValue("1980-05-17");

		assertEquals("Ann", name.getText());
		// The text spans format for the default locale, with a grouping comma for numbers and a
		// month name for dates.
		assertEquals("1,234", kids.getText());
		assertEquals("May 17, 1980", birth.getText());
	}
}
