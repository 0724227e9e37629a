/*
 * Base for text-backed integer and float fields: it owns a locale-based NumberFormat that
 * subclasses tune and that turns model values into display text, with grouping on by default.
 */
package com.calbetra.component.textfield;

import com.calbetra.fk.impl.context.ModelContexts;

import java.text.NumberFormat;

abstract class IFNumberFieldAsText extends IFAbstractTextFieldAsText {
	private static final long serialVersionUID = 2331223272964169018L;

	protected final NumberFormat numberFormat;

	/**
	 * <b>field for Integers and Floats</b>
	 */
	protected IFNumberFieldAsText(String modelId) {
		this(modelId, ModelContexts.GLOBAL.getIdentifier());
	}
	
	/**
	 * <b>field for Integers and Floats</b>
	 */
	protected IFNumberFieldAsText(String modelId, String valueContext) {
		super(modelId, valueContext);
		// The locale is read once at construction, so a later locale change does not reach this
		// format.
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
		// Returns the shown text, not a parsed number.
		return getText();
	}
	
	@Override
	public void setComponentValue(Object value) {
		if (value == null) {
			setText("");
		} else {
			// NumberFormat.format(Object) accepts Number values and throws
			// IllegalArgumentException for any other type.
			setText(getNumberFormat().format(value));
		}
    }
	
	/*=================================================================
	 * 
	 * 				PRIVATE
	 * 
	 ==================================================================*/
	
	private void init() {
		numberFormat.setGroupingUsed(true);
	}

}
