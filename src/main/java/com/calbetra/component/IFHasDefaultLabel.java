package com.calbetra.component;

/**
 * isWithDefaultLabel tells whether the label text should be supplied through setDefaultLabel.
 */
public interface IFHasDefaultLabel {

    /**
     * Returns the flag that determines whether this component has a default label associated with it.
     *
     * @return the flag that determines whether this component has a default label
     */
    public boolean isWithDefaultLabel();

    /**
     * Sets the default label of this component.
     *
     * @param label the new default label to be set
     */
    public void setDefaultLabel(String label);
}
