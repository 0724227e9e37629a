package com.calbetra.component.radiobutton;

/**
 * Type to be used as RadioButton wrapper for integer values.
 */
public final class IFKeyRadioButtonInteger extends IFKeyRadioButton<Long> {

    /**
     * Holds Long values. Value and key must not be null; the parent constructor rejects either.
     */
    public IFKeyRadioButtonInteger(final Long itemValue, final String key) {
        super(itemValue, key);
    }

}
