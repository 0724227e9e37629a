package com.calbetra.component;

import java.util.Locale;

/**
 * Base contract for the custom components here; it exposes their locale.
 */
public interface IFCustomComponent {

    /**
     * @return the locale of this component.
     */
    public Locale getLocale();
}
