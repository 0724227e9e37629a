package com.calbetra.component.radiobutton;

/**
 * Type to be used as RadioButton wrapper for boolean values.
 */
public final class IFKeyRadioButtonBoolean extends IFKeyRadioButton<Boolean> {

    /**
     * Value and key must not be null; the parent constructor rejects either.
     */
    public IFKeyRadioButtonBoolean(final Boolean itemValue, final String key) {
        super(itemValue, key);
    }

}
