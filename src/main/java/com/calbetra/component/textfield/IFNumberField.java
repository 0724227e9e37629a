package com.calbetra.component.textfield;

import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.textfield.TextFieldVariant;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.logging.Level;

/**
 * <i>Not supposed to be used alone, it's a base class only</i>
 */
abstract class IFNumberField extends IFAbstractTextField {
	private static final long serialVersionUID = 2331223272964169018L;

	/**
	 * Fragment for a regex character class: plus, minus, star, slash, both parentheses and space,
	 * each escaped where needed.
	 */
	static final private String arithmeticOperators = "\\+\\-\\*/\\(\\) ";
	
	protected final NumberFormat numberFormat;

	/**
	 * <b>field for Integers and Floats</b>
	 */
	protected IFNumberField(String modelId) {
		this(modelId, true);
	}
	
	/**
	 * <b>field for Integers and Floats</b> 
	 */
	protected IFNumberField(String modelId, boolean withDefaultLabel) {
		super(modelId, withDefaultLabel);
		// The locale is read once here, so later locale changes do not alter the format or the
		// input pattern.
		numberFormat = NumberFormat.getNumberInstance(getLocale());
		init();
	}
	
	/*=================================================================
	 * 
	 * 				PUBLIC
	 * 
	 ==================================================================*/
	
	/**
	 * @return the numberFormat
	 */
	public final NumberFormat getNumberFormat() {
		return numberFormat;
	}


	@Override
	public Object getComponentValue() {
		return getValue();
	}
	
	@Override
	public void setComponentValue(Object value) {
		String formattedNumber = null;
		// The shown value, the persisted value and the model value are all set from the same input
		// so they stay in step. A non-numeric value makes format throw.
		if (value == null) {
			formattedNumber = getEmptyValue();
		} else {
			formattedNumber = getNumberFormat().format(value);
		}
		setValue(formattedNumber);
		setPersistedValue(formattedNumber);
		setValueForModel(value);
    }
	
	/*=================================================================
	 * 
	 * 				PROTECTED
	 * 
	 ==================================================================*/
	
	@Override
	protected void parseFieldText() {
		// Only an enabled, editable field turns its text into a model value.
		if (isEnabled() && !isReadOnly()) {
			// apply filter
			int valueLength = getValue() != null ? getValue().length() : 0;
			String filteredValue = getValue();
			if (getFilter() != null) {
				filteredValue = getFilter().apply(getValue(), getValue(), 0, valueLength); 
			}
			// set value
			if (filteredValue != null &&  !filteredValue.isEmpty()) {
				filteredValue = filteredValue.trim();
				try {
					// formats the evaluation of value
					filteredValue = filteredValue.replace(" ", "");
					final Number evaluatedValue = new SimpleMathParser(true, getLocale()).eval(filteredValue);
					if (evaluatedValue == null) {
						// resets filter to old value if evaluation is illegal and show message
						setComponentValue(getValueForModel());
						getLogger().log(Level.SEVERE, String.format("%s#parseFieldText: parsing current value:%s returns null", this.getClass().getSimpleName(), filteredValue));
						Notification.show(getTranslation("ifnumberfield.illegalnumber.message", filteredValue), 3000, Notification.Position.TOP_CENTER);
					} else {
						setValueForModel(convertToNumber(evaluatedValue));
						setComponentValue(getValueForModel());
					} 
				} catch (ParseException | NumberFormatException ex) {
					// resets filter to old value if evaluation is illegal and show message
					setComponentValue(getValueForModel());
					getLogger().log(Level.SEVERE, String.format("%s#parseFieldText: exception when parsing current value:%s", this.getClass().getSimpleName(), filteredValue), ex);
					Notification.show(getTranslation("ifnumberfield.illegalcalculation.message", filteredValue), 3000, Notification.Position.TOP_CENTER);
				}
			} else {
				// Empty text clears the model value but leaves the shown text as it is.
				setValueForModel(null);
			}
		}
	}
	
	/*=================================================================
	 * 
	 * 				PRIVATE
	 * 
	 ==================================================================*/
	
	private void init() {
		numberFormat.setGroupingUsed(true);
		String myPattern = "";
		String decimalSeparator = "";
		// A format that is not a DecimalFormat adds no separators, so only digits, whitespace and
		// operators are accepted.
		if (numberFormat instanceof DecimalFormat) {
			decimalSeparator = String.format("%s%s", 
					((DecimalFormat)numberFormat).getDecimalFormatSymbols().getDecimalSeparator(),
					((DecimalFormat)numberFormat).getDecimalFormatSymbols().getGroupingSeparator());
		}
		myPattern = String.format("^([0-9%s%s\\s]*)$", decimalSeparator, arithmeticOperators);
		// sets pattern for text field component
		setPattern(myPattern);
		// not able to enter non numeric characters in field
		setPreventInvalidInput(true);
		// sets lumo aligment for a number text field
		addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT);
	}

	/**
	 * Numbers pass through unchanged, and anything else is parsed as a Double. A parse failure is
	 * logged and returns null.
	 */
	private Number convertToNumber(Object inputValue) {
		Number result = null;
		if (inputValue != null) {
			if (inputValue instanceof Number) {
				result = (Number) inputValue;
			} else {
				try {
					result = Double.valueOf(inputValue.toString());
				}
				catch (Exception ex) {
					getLogger().log(Level.WARNING, String.format("%s#convertToNumber: failed to convert value:%s", this.getClass().getSimpleName(), inputValue));
				}
			}
		}
		return result;
	}
}
