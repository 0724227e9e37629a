package com.calbetra.component.radiobutton;

/**
 * Type to be used as RadioButton wrapper for string values.
 */
public final class IFKeyRadioButtonString extends IFKeyRadioButton<String> {

    /**
     * Value and key must not be null; the parent constructor rejects either.
     */
    public IFKeyRadioButtonString(final String itemValue, final String key) {
        super(itemValue, key);
    }

}
