package com.calbetra.component;

import com.vaadin.flow.component.HasElement;

/**
 * Sane default for setting the aria-label attribute.
 */
public interface IFHasAriaLabel extends HasElement {

    /**
     * A null label leaves any existing aria-label attribute unchanged.
     */
    public default void setAriaLabel(String ariaLabel) {
        if (ariaLabel != null) {
            getElement().setAttribute("aria-label", ariaLabel);
        }
    }
}
