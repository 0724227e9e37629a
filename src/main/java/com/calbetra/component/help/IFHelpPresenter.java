/*
 * Looks up which help document belongs to a help component, using its dialog id and locale. The
 * lookup uses the current product's help document index and runs once in the constructor. Its
 * results are stored as Optionals for the name, destination and title, plus a path for the name.
 * IFHelp reads these package-private getters to decide visibility and to open the viewer. Lookup
 * failures are logged rather than thrown, leaving the corresponding Optionals empty.
 */
package com.calbetra.component.help;

import com.calbetra.fk.events.AbstractModelAccessor;
import com.calbetra.fk.model.help.HelpDocumentIndex;
import com.calbetra.services.ApplicationService;

import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

public final class IFHelpPresenter extends AbstractModelAccessor {

   private final IFHelp             helpComponent;
   /**
    * Empty when no document matches the dialog id and locale, or when the lookup failed before
    * setting it.
    */
   private Optional<String>         documentName;
   /**
    * Stays null unless a document name was found; it is then the configured help path followed by
    * the name.
    */
   private String                   documentPath;
   private Optional<String>         namedDestination;
   private Optional<String>         documentTitle;

   IFHelpPresenter(final IFHelp helpComponent) {
      this.helpComponent = helpComponent;
      this.documentName = Optional.empty();
      this.namedDestination = Optional.empty();
      this.documentTitle =  Optional.empty();
      // The lookup runs at once, so the Optionals are already settled when IFHelp checks them
      // right after construction.
      connectComponent();
   }

   @Override
   public int hashCode() {
      // Consistent with equals: presenters whose components share class name and dialog id compare
      // and hash alike, whatever the component instance.
      return Objects.hash(getHelpComponent().getClass().getName(), getHelpComponent().getDialogId());
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      final IFHelpPresenter other = (IFHelpPresenter) obj;
      return Objects.equals(getHelpComponent().getClass().getName(), other.getHelpComponent().getClass().getName())
            &&
            Objects.equals(helpComponent.getDialogId(), other.getHelpComponent().getDialogId());
   }

   final Optional<String> getDocumentName() {
      return this.documentName;
   }

   final String getDocumentPath() {
      return this.documentPath;
   }

   final Optional<String> getNamedDestination() {
      return this.namedDestination;
   }

   final Optional<String> getDocumentTitle() {
      return this.documentTitle;
   }

   private final IFHelp getHelpComponent() {
      return this.helpComponent;
   }

   private final void setDocumentName(final String name) {
      this.documentName = Optional.ofNullable(name);
   }

   private final void setDocumentPath(final String documentPath) {
      this.documentPath = documentPath;
   }

   private final void setNamedDestination(final String destination) {
      this.namedDestination = Optional.ofNullable(destination);
   }

   private final void setDocumentTitle(final String title) {
      this.documentTitle = Optional.ofNullable(title);
   }

   private final void connectComponent() {
      try {
         // Any failure, including get() on an absent current product, is caught below. Whatever
         // was set before the failure is kept and the rest stays empty.
         final HelpDocumentIndex helpIndex = ApplicationService.getCurrent().getCurrentProduct().get().getModel().getHelpDocumentIndex();
         setDocumentName(helpIndex.findDocumentName(getHelpComponent().getDialogId(), getHelpComponent().getLocale()));
         if (getDocumentName().isPresent()) {
            // For example, a help.path message of /help/ and a document name guide.pdf give the
            // path /help/guide.pdf.
            setDocumentPath(ApplicationService.getCurrent().getMessages().getString("help.path").concat(getDocumentName().get()));
         }
         setNamedDestination(helpIndex.findNamedDestination(getHelpComponent().getDialogId(), getHelpComponent().getLocale()));
         setDocumentTitle(helpIndex.findDocumentTitle(getHelpComponent().getDialogId(), getHelpComponent().getLocale()));
      } catch (final Exception e) {
         getLogger().log(Level.SEVERE, String.format("%s#connectComponent: failed to connect help Component for dialogId:%s", this.getClass().getSimpleName(), getHelpComponent().getDialogId()), e);
      }
   }

}
