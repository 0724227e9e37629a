package com.calbetra.component.pdfviewer;

import com.calbetra.component.IFHasClose;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.polymertemplate.PolymerTemplate;
import com.vaadin.flow.server.AbstractStreamResource;
import com.vaadin.flow.server.StreamRegistration;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.StreamResourceRegistry;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

/**
 * Polymer based PDF viewer.
 * <p>
 * This component is a modal component so to use it, simply create an instance
 * of PDF viewer and call {@link #open()}.
 */
@Tag("ifactory-pdf-viewer")
@JsModule("./iffc2-vaadin-frontend/ifactory-pdf-viewer/src/ifactory-pdf-viewer.js")
public final class IFPdfViewer extends PolymerTemplate<IFPdfViewerModel> implements HasTheme, IFHasClose{

    private static final long serialVersionUID = 6788859705711610293L;

    private StreamRegistration pdfStreamRegistration;

    private AbstractStreamResource streamResource;
    
    private final String title;

    /**
     * Creates a PDF viewer for the given stream.
     * <p>The stream is served without caching and, if it is a {@link StreamResource}, 
     * with the content type {@code application/pdf}. It is registered with the current 
     * session's {@link StreamResourceRegistry} when the viewer is attached.
     * <p>When the viewer's component is detached, the stream is automatically unregistered.
     * @param title
     *            - the title given to the component.
     * @param streamResource
     *            - must not be null.
     */
    public IFPdfViewer(final AbstractStreamResource streamResource, final String title) {
        super();
        // Cache time 0 turns off caching, so each load fetches the PDF afresh.
        streamResource.setCacheTime(0);

        // Only a StreamResource gets the content type set here; other resource types keep their
        // own.
        if (streamResource instanceof StreamResource) {
            ((StreamResource) streamResource).setContentType("application/pdf");
        }
        this.streamResource = streamResource;
        this.title = title;
    }

    /**
     * Sets the PDF named destination the viewer shows.
     * 
     * @param namedDestination
     */
    public final void setNamedDestination(final String namedDestination) {
        getModel().setNamedDest(namedDestination);
    }

    /**
     * Sets the title shown by the viewer.
     * 
     * @param title
     */
    public final void setTitle(final String title) {
        getModel().setTitle(title);
    }
    
    /**
     * Opens the PDF viewer.<br>
     * If no UI available, throws a {@link RuntimeException}.
     */
    public final void open() {

        if (UI.getCurrent() != null) {
            // Appending to the UI root attaches the viewer, which runs onAttach and registers the
            // stream.
            UI.getCurrent().getElement().appendChild(getElement());
        } else {
            // Reached when there is no current UI, e.g. outside a thread bound to a UI.
            throw new RuntimeException(String.format("%s#open: could not attach this component, no UI.",
                            this.getClass().getSimpleName()));
        }
    }
    
    /** {@inheritDoc} */
    @ClientCallable
    @Override
    public final void close(){
        
        // Callable from the client. Removing the element detaches it, so onDetach runs clean a
        // second time.
        clean();
        getElement().removeFromParent();
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Registers the stream in the current session's {@link StreamResourceRegistry}.
     */
    @Override
    protected void onAttach(final AttachEvent attachEvent){
        setCloseTitle(getTranslation("ifpdfviewer.close.title"));
        setCloseAriaLabel(getTranslation("ifpdfviewer.close.arialabel"));
        // A title set through setTitle before attach is kept; the constructor title is only the
        // fallback.
        if (getModel().getTitle() == null) setTitle(title);
        // Needs a current Vaadin request to read the context path from.
        setContextPath(VaadinService.getCurrentRequest().getContextPath());
        // Null once clean has run, so attaching again after close or detach registers nothing and
        // keeps the old data source.
        if (streamResource != null) {
            final StreamResourceRegistry resourceRegistry = VaadinSession.getCurrent()
                            .getResourceRegistry();
            pdfStreamRegistration = resourceRegistry.registerResource(streamResource);
            // The client loads the PDF from this registry URI, which serves it only while the
            // registration lasts.
            setDataSrc(StreamResourceRegistry.getURI(streamResource).toASCIIString());
        }

        
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDetach(final DetachEvent detachEvent){
        clean();
        super.onDetach(detachEvent);
    }

    /**
     * Unregisters the stream, if registered, and drops the reference to it.
     */
    private final void clean() {

        if (pdfStreamRegistration != null) {
            pdfStreamRegistration.unregister();
        }
        // Dropping the reference stops a later attach from registering the stream again.
        this.streamResource = null;
    }

    private final void setDataSrc(final String dataSrc) {

        getModel().setDataSrc(dataSrc);
    }

    private final void setContextPath(final String contextPath) {

        getModel().setContextPath(contextPath);
    }

    private final void setCloseTitle(final String closeTitle) {
        getModel().setCloseTitle(closeTitle);
    }

    private final void setCloseAriaLabel(final String closeAriaLabel) {

        getModel().setCloseAriaLabel(closeAriaLabel);
    }

}
