/*
 * A listener type for BeforeUnloadEvent on the component event bus.
 */
package com.calbetra.component.unloadobserver;

import com.vaadin.flow.component.ComponentEventListener;

public interface BeforeUnloadListener
        extends ComponentEventListener<BeforeUnloadEvent> {
}
