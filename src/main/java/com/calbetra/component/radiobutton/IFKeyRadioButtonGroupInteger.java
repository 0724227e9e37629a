/*
 * Binds a radio group of Long options to a model value. getComponentValue unwraps the selected
 * option into its Long, or returns null when nothing is selected. setComponentValue selects the
 * option that holds the given value.
 */
package com.calbetra.component.radiobutton;

public final class IFKeyRadioButtonGroupInteger
        extends IFRadioButtonGroup<Long> {

    private static final long serialVersionUID = 1879877820464490780L;

    public IFKeyRadioButtonGroupInteger(final String modelId) {
        super(modelId);
    }

    public IFKeyRadioButtonGroupInteger(final String modelId,
            final boolean withDefaultLabel) {
        super(modelId, withDefaultLabel);
    }

    /** {@inheritDoc} */
    @Override
    public Object getComponentValue() {

        Object value;
        if (getValue() != null) {
            value = getValue().getItemValue();
        } else {
            value = null;
        }

        return value;
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public void setComponentValue(final Object value) {
        if (value != null) {

            // An empty key is enough, because IFRadioButton bases equality and hash on the item
            // value alone. This instance therefore matches the listed option with the same Long.
            // Any value that is not a Long, including an Integer, makes the cast throw.
            IFKeyRadioButtonInteger botonRespuesta = new IFKeyRadioButtonInteger(
                    (Long) value, "");
            setValue(botonRespuesta);
        } else {
            // For null, the selection is cleared and every child element also has its checked
            // property set to false.
            clear();
            getChildren()
                    .forEachOrdered(childItem -> childItem.getElement()
                            .setProperty("checked", false)

                    );
        }
    }

}
