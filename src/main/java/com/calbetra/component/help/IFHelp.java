/*
 * Help button for one dialog that opens the matching PDF help document in a viewer. An
 * IFHelpPresenter, built from the dialog id and locale, decides whether a document exists. The
 * button is hidden when no document exists, both at construction and on each attach. On detach the
 * presenter is dropped and on attach it is rebuilt. openViewer reads the document from the
 * classpath, wraps it as a stream resource and opens it, optionally at a named destination and
 * with a title. Any failure there is logged and shown to the user as an error notification.
 */
package com.calbetra.component.help;

import com.google.common.io.Resources;
import com.calbetra.component.IFHasAriaLabel;
import com.calbetra.component.pdfviewer.IFPdfViewer;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.logging.Level;

public class IFHelp extends Div implements Loggable, HasTheme, IFHasAriaLabel {

   private static final long  serialVersionUID = 2543002258224340234L;
   /**
    * Key the presenter uses to look up the document name, title and named destination.
    */
   private final String       dialogId;
   private IFHelpPresenter    presenter;

   public IFHelp(final String dialogId) {
      this(dialogId, true);
   }


   public IFHelp(final String dialogId, final boolean withDefaultText) {
      // Must be set before the presenter is created, since the presenter's constructor reads the
      // dialog id.
      this.dialogId = dialogId;
      if (withDefaultText) {
         setText(getTranslation("help.component.text"));
      }
      this.presenter = new IFHelpPresenter(this);
      // The div is NOT attached to the UI.  Ensure that help is available by checking the presenter.
      if (!this.presenter.getDocumentName().isPresent()) {
         setVisible(false);
      }
   }

   public final String getDialogId() {
      return this.dialogId;
   }

   @Override
   public final Locale getLocale() {
      return super.getLocale();
   }

   @Override
   public void setText(final String text) {
      super.setText(text);
      // Keeps the aria label equal to the visible text, so the default translated text also
      // becomes the accessible name.
      setAriaLabel(text);
   }

   @Override
   protected void onAttach(AttachEvent event) {
      super.onAttach(event);
      // onDetach nulls the presenter, so a reattached component rebuilds it and repeats the
      // lookup.
      if (this.presenter == null) {
         presenter = new IFHelpPresenter(this);
      }
      // Do not show the help button if there is no help document for it.
      if (getPresenter() != null && getPresenter().getDocumentName().isPresent()) {
         setVisible(true);
      } else {
         setVisible(false);
      }

   }

   @Override
   protected void onDetach(DetachEvent event) {
      clean();
      super.onDetach(event);
   }

   public final void openViewer() {
      if (!getPresenter().getDocumentName().isPresent()) {
         getLogger().log(Level.SEVERE, String.format("%s#openViewer: could not connect help button for dialog:%s. No document name found.", getClass().getSimpleName(), getDialogId()));
      } else {
         if (!getPresenter().getNamedDestination().isPresent()) {
            getLogger().log(Level.WARNING, String.format("%s#openViewer: named destination not present for help document:%s", getClass().getSimpleName(), getPresenter().getDocumentName().get()));
         }
         try {
            // The whole document is read into memory once, and any failure here is handled by the
            // catch below.
            final byte[] bytes = Resources.toByteArray(this.getClass().getResource(getPresenter().getDocumentPath()));
            // Each request for the stream returns a fresh stream over the same bytes, so the
            // resource can be read more than once.
            final StreamResource resource = new StreamResource(getPresenter().getDocumentName().get(), () -> new ByteArrayInputStream(bytes));
            final IFPdfViewer viewer = new IFPdfViewer(resource, resource.getName());
            // Without a named destination the viewer opens at its default position, after the
            // warning logged above.
            if (getPresenter().getNamedDestination().isPresent()) {
               viewer.setNamedDestination(getPresenter().getNamedDestination().get());
            }
            if (getPresenter().getDocumentTitle().isPresent()) viewer.setTitle(getPresenter().getDocumentTitle().get());
            viewer.open();
         } catch (Exception e) {
            getLogger().log(Level.SEVERE, String.format("%s#openViewer: could not open the help viewer for dialogId:%s and help document:%s", getClass().getSimpleName(), getDialogId(), getPresenter().getDocumentName()), e);
            // The error notification stays for 3000 ms at the top centre and is styled with Lumo's
            // error theme.
            final Notification notification = new Notification(getTranslation("menu.actions.help.viewer.error"),3000,Notification.Position.TOP_CENTER);
            notification.setThemeName(NotificationVariant.LUMO_ERROR.getVariantName());
            notification.open();
         }
      }
   }

   private final void clean() {
      // Dropped on detach; onAttach creates a new one.
      this.presenter = null;
   }

   private final IFHelpPresenter getPresenter() {
      return this.presenter;
   }

}
