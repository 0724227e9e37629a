/*
 * The server side of a client-side beforeunload element. On attach it asks the script to
 * initListener. The script then calls unloadAttempted, which fires a BeforeUnloadEvent to
 * listeners added through addBeforeUnloadListener. On detach it asks the script to removeListener.
 */
package com.calbetra.component.unloadobserver;

import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.polymertemplate.PolymerTemplate;
import com.vaadin.flow.shared.Registration;

@Tag("ifactory-beforeunload")
@JsModule("./iffc2-vaadin-frontend/ifactory-beforeunload/src/ifactory-beforeunload.js")
public final class IFBeforeUnload
        extends PolymerTemplate<IFBeforeUnloadModel>
        implements Loggable {

    private static final long serialVersionUID = 6969367326305972288L;

    /**
     * Set only when the initListener call completes, and cleared when removeListener completes.
     */
    private boolean clientInitialised;

    @Override
    protected void onAttach(AttachEvent event) {
        super.onAttach(event);
        // The same fixed id is assigned on every attach.
        setId("if-beforeunload");
        // register the client side listener only once
        if (!clientInitialised) {
            getElement().callJsFunction("initListener")
                        .then(value -> {
                            clientInitialised = true;
                        });
        }
    }

    @Override
    protected void onDetach(DetachEvent event) {
        if (clientInitialised) {
            getElement().callJsFunction("removeListener").then(value -> {clientInitialised = false;});
        }
        // The removal call is queued before the superclass detach runs.
        super.onDetach(event);
    }

    protected final void fireBeforeUnloadEvent(final BeforeUnloadEvent beforeUnloadEvent) {
        getEventBus().fireEvent(beforeUnloadEvent);
    }

    /**
     * ClientCallable lets the element's script invoke this method, so the event is marked
     * fromClient true.
     */
    @ClientCallable
    protected final void unloadAttempted(final boolean fromWebtop) {
        fireBeforeUnloadEvent(new BeforeUnloadEvent(this, true, fromWebtop));
    }

    public final void sendSyncCloseWindow() {
        // Runs the method on the element itself in the browser.
        getElement().executeJs("this.sendSyncCloseWindow()");
    }

    public final Registration addBeforeUnloadListener(final BeforeUnloadListener beforeUnloadListener) {
        // Removing the returned Registration unsubscribes the listener.
        return getEventBus().addListener(BeforeUnloadEvent.class, beforeUnloadListener);
    }

}
