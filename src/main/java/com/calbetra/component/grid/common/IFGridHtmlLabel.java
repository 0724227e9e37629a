/*
 * Shows a model-driven label inside a grid as a Span whose text is set as HTML. A
 * ModelEntityPresenter is created with the label and run on attach. It is disposed and dropped on
 * detach, and recreated on the next attach or on reconnect. Model updates arrive through update as
 * a ContextList, which then supplies the current context and reference. The value context is kept
 * both in a field and in the element's valueContext attribute, and is reset to its initial value
 * on each detach.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.IFHasEntity;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.Locale;
import java.util.logging.Level;

public final class IFGridHtmlLabel extends Span implements IFHasEntity, Loggable {

   private static final long          serialVersionUID = 1142936490184932100L;
   private String                     modelId;
   /**
    * Last change received through update. It is null until the first update, and while null the
    * context and reference fall back to the presenter's defaults.
    */
   private ContextList                modelEntity;
   /**
    * Default context captured at construction; onDetach restores valueContext to it so a
    * reattached label starts from the same context.
    */
   private final String               initialValueContext;
   private String                     valueContext;
   private String                     valueContextOperation;
   private final boolean              withDefaultLabel;
   /**
    * Created in the constructor, disposed and set to null by clean, and recreated by connect when
    * null, so it is null only between detach and the next attach or reconnect.
    */
   private ModelEntityPresenter       entityPresenter;

   public IFGridHtmlLabel(final String modelId) {
      this(modelId, true);
   }

   public IFGridHtmlLabel(final String modelId, final boolean withDefaultLabel) {
      this.withDefaultLabel = withDefaultLabel;
      this.modelId = modelId;
      setId(modelId);
      this.entityPresenter = new ModelEntityPresenter(this);
      // Must come after the presenter is created, because the initial context is read from it.
      this.initialValueContext = getEntityPresenter().getDefaultContextAsString();
      setValueContext(initialValueContext);
   }

   @Override
   public final String getModelId() {
      return modelId;
   }

   @Override
   public final String getValueContext() {
      return valueContext;
   }

   @Override
   public final void setValueContext(final String valueContext) {
      this.valueContext = valueContext;
      // Mirrors the value onto the element's valueContext attribute so the rendered element
      // carries the same context as the server-side field.
      setValueContextAttribute(valueContext);
   }

   @Override
   public final String getValueContextOperation() {
      return valueContextOperation;
   }

   @Override
   public final void setValueContextOperation(final String valueContextOperation) {
      this.valueContextOperation = valueContextOperation;
   }

   @Override
   public final ContextList getModelEntity() {
      return this.modelEntity;
   }

   @Override
   public final ModelContext getCurrentModelContext() {
      return this.modelEntity == null ? getEntityPresenter().getDefaultContext() : this.modelEntity.getReference().getContext();
   }

   @Override
   public final ModelReference getModelReference() {
      // Without an entity yet, builds a reference from the model id and the current context, which
      // at that point is the presenter's default.
      return this.modelEntity == null ? getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext()) : this.modelEntity.getReference();
   }

   @Override
   public final Locale getLocale() {
      return super.getLocale();
   }

   @Override
   public final void setDefaultLabel(final String defaultLabel) {
      // Set as innerHTML so that HTML markup in the label is rendered
      getElement().setProperty("innerHTML", defaultLabel);
   }

   @Override
   public final boolean isWithDefaultLabel() {
      return this.withDefaultLabel;
   }

   @Override
   public final void reconnect() {
      // Does nothing while detached, because clean needs the UI id and connect needs a UI.
      if (getUI().isPresent()) {
         clean();
         connect(getUI().get());
      }
   }

   @Override
   protected void onAttach(AttachEvent event) {
      super.onAttach(event);
      // Connecting after super.onAttach means the component already has its UI when the presenter
      // runs under the session lock.
      connect(event.getUI());
   }

   @Override
   protected void onDetach(DetachEvent event) {
      // Runs before super.onDetach, while getUI() still returns the UI whose id dispose needs.
      clean();
      setValueContext(initialValueContext);
      super.onDetach(event);
   }

   @Override
   public void update(final ModelChange change) {
      try {
         // A change that is not a ContextList throws ClassCastException before the assignment; it
         // is logged below and modelEntity keeps its previous value.
         this.modelEntity = (ContextList)change;
         // Only ever disables; an editable entity leaves the enabled state as it was.
         if (!getModelEntity().isEditable()) {
            setEnabled(false);
         }
      } catch (final Exception e) {
         getLogger().log(Level.SEVERE, String.format("%s#update: error updating/initializing field:%s", getClass().getSimpleName(), getModelId()), e);
      }
   }

   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("IFGridHtmlLabel [modelId=");
      builder.append(modelId);
      builder.append(", initialValueContext=");
      builder.append(initialValueContext);
      builder.append(", valueContext=");
      builder.append(valueContext);
      builder.append("]");
      return builder.toString();
   }

   private final void connect(final UI ui) {
      if (this.getEntityPresenter() == null) {
         this.entityPresenter = new ModelEntityPresenter(this);
      }
      // The presenter is executed as a command while the session lock is held, and this call
      // blocks until it finishes.
      ui.accessSynchronously(this.getEntityPresenter());
   }

   private final void clean() {
      if (this.getEntityPresenter() != null) {
         // Disposal is keyed by the UI id, so this needs the component to still be attached.
         this.getEntityPresenter().dispose(this.getUI().get().getUIId());
         this.entityPresenter = null;
      }
   }

   private final ModelEntityPresenter getEntityPresenter() {
      return entityPresenter;
   }

   private final void setValueContextAttribute(final String value) {
      getElement().setAttribute("valueContext", value);
   }

}
