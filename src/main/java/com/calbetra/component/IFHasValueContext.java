package com.calbetra.component;

import com.calbetra.fk.model.entity.ModelContext;

/**
 * Behavioral contract for components that work with value contexts properly.
 */
public interface IFHasValueContext {

    public String getValueContext();

    public void setValueContext(String valueContext);

    public String getValueContextOperation();

    public void setValueContextOperation(String valueContextOperation);

    public ModelContext getCurrentModelContext();

    /**
     * Does nothing by default. IFAccordion and IFAccordionPanel call it on children right after
     * setValueContext.
     */
    public default void reconnect() {

    }
}
