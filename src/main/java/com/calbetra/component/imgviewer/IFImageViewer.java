/*
 * A modal image viewer, driven by a client-side template, that shows an image served from a
 * StreamResource. The constructor registers the resource in the current session and sends its URI
 * and translated close labels to the client model. open appends the viewer to the current UI's
 * root element. close, which the client can call, removes it; both close and detach unregister the
 * resource, after which its URI no longer serves the image.
 */
package com.calbetra.component.imgviewer;

import com.calbetra.services.util.FileNameSanitizer;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.polymertemplate.PolymerTemplate;
import com.vaadin.flow.server.StreamRegistration;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.StreamResourceRegistry;
import com.vaadin.flow.server.VaadinSession;

import java.net.URI;

/**
 * A Modal image viewer.
 */
@SuppressWarnings("serial")
@Tag("ifactory-img-viewer") @JsModule("./iffc2-vaadin-frontend/ifactory-img-viewer/src/ifactory-img-viewer.js")
public final class IFImageViewer extends PolymerTemplate<IFImageViewerModel> implements HasSize, HasTheme, HasStyle {

  private static final long serialVersionUID = 6817019808080281470L;

  private final StreamRegistration streamRegistration;

  /**
   * Needs a current VaadinSession; the resource registration lasts until close or detach.
   */
  public IFImageViewer(StreamResource imageResource) {
    
    // obtain a registration that provides a URI the component can use as source 
    this.streamRegistration = VaadinSession.getCurrent().getResourceRegistry().registerResource(imageResource);

    // now we can easily obtain the URI for the given source and provide it to the client side
    URI uri = StreamResourceRegistry.getURI(imageResource);
    
    // The ASCII form keeps any non-ASCII characters percent-encoded for the client.
    this.setDataSrc(uri.toASCIIString());
    this.setCloseElemAriaLabel(getTranslation("ifimgviewer.closeelem.arialabel"));
    this.setCloseTitle(getTranslation("ifimgviewer.closeelem.title"));

  }

  /**
   * @param dataSrc the dataSrc to set
   */
  public final void setDataSrc(String dataSrc) {
    this.getModel().setDataSrc(dataSrc);
  }

  /**
   * @param imgAltText the imgAltText to set
   */
  public final void setImgAltText(String imgAltText) {
    // The alt text goes through FileNameSanitizer before it reaches the client model.
    this.getModel().setImgAltText(FileNameSanitizer.sanitize(imgAltText));
  }
  
  /**
   * Attach this component to the currently attached UI
   */
  public final void open() {
    // Without a current UI, such as outside a request thread, this throws a RuntimeException and
    // attaches nothing.
    if (UI.getCurrent() != null) {
      UI.getCurrent().getElement().appendChild(this.getElement());      
    }else {
      throw new RuntimeException(String.format("%s#open: could not attach this component, no UI.", getClass().getSimpleName()));
    }
  }

  @ClientCallable
  public final void close() {
    // Removing the element from its parent also detaches the component, which runs onDetach and
    // therefore clean.
    this.getElement().removeFromParent();
    this.clean();
  }

  private final void setCloseElemAriaLabel(String closeElemAriaLabel) {
    this.getModel().setCloseElemAriaLabel(closeElemAriaLabel);
  }
  
  private final void setCloseTitle(String closeTitle) {
    this.getModel().setCloseTitle(closeTitle);
  }

  @Override
  protected void onDetach(DetachEvent e) {
    this.clean();
    super.onDetach(e);
  }

  private final void clean() {
    if (this.streamRegistration != null) {
      this.streamRegistration.unregister();
    }
  }

}
