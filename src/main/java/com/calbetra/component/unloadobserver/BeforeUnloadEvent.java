/*
 * An event carrying a page-unload attempt from IFBeforeUnload.
 */
package com.calbetra.component.unloadobserver;

import com.vaadin.flow.component.ComponentEvent;

public final class BeforeUnloadEvent
        extends ComponentEvent<IFBeforeUnload> {

    private static final long serialVersionUID = -2750975793102974147L;

    /**
     * Set from the client's unloadAttempted argument.
     */
    private final boolean fromWebtop;

    public BeforeUnloadEvent(final IFBeforeUnload source,
            final boolean fromClient,
            final boolean fromWebtop) {
        super(source, fromClient);
        this.fromWebtop = fromWebtop;
    }

    /**
     * @return the fromWebtop
     */
    public final boolean isFromWebtop() {
        return fromWebtop;
    }
}
