package com.calbetra.component;

/**
 * Contract for all components that participate in model change(post|get)-ing.
 */
public interface IFHasValue {

    /**
     * The value handed to the model, read apart from getComponentValue.
     */
    public Object getValueForModel();

    public void setComponentValue(Object componentValue);

    public Object getComponentValue();

}
