/*
 * An icon that opens an embedded info viewer when clicked and whose visibility follows the visible
 * flag of the model entity passed to update. A ModelEntityPresenter is created in the constructor,
 * run under the session lock on each attach, disposed on detach and rebuilt by reconnect. While
 * attached the icon also holds a click listener and is registered on the application event bus,
 * where a Sentinel event triggers reconnect. Until an entity arrives, the context and reference
 * come from the presenter and the model id; afterwards they come from the entity's reference.
 */
package com.calbetra.component.icon;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.info.IFInfo;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.icon.IronIcon;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Component that displays an info button and places an info label associated,
 * if and only if, the model entity is visible.
 */
@SuppressWarnings("serial")
public final class IFEntityInfoIcon extends IronIcon
    implements IFHasEntity, Loggable {

  private static final long serialVersionUID = 5055846374011497146L;

  private final IFInfo infoComponent;

  private ModelEntityPresenter entityPresenter;
  private Registration defaultClickListener;
  private String modelId;
  private ModelEntity modelEntity;
  /**
   * Default context captured once from the first presenter; onDetach restores valueContext to it.
   */
  private final String initialValueContext;
  private String valueContext;
  private String valueContextOperation;

  public IFEntityInfoIcon(String modelId, String key, String infoText) {
    this(modelId, key, infoText, "vaadin", "info-circle");
  }

  public IFEntityInfoIcon(String modelId, String key, String infoText,
      String iconCollection, String iconName) {
    super(iconCollection, iconName);

    this.modelId = modelId;

    // create a default entity presenter.
    this.entityPresenter = new ModelEntityPresenter(this);
    // Relies on the presenter created just above.
    this.initialValueContext = this.getEntityPresenter()
        .getDefaultContextAsString();
    this.setValueContext(this.initialValueContext);

    // Ids are prefixed, so key "help" gives the id "info-icon-help".
    this.setId("info-icon-".concat(key));
    this.getElement().setAttribute("title",
        getTranslation("info.button.title"));
    this.getElement().setAttribute("aria-label",
        getTranslation("info.button.title"));

    // The info element becomes a child of the icon element, and the click listener added in
    // connect opens its viewer.
    this.infoComponent = new IFInfo(key, infoText, false);
    this.getElement().appendChild(this.infoComponent.getElement());
  }

  @Override
  public String getModelId() {
    return this.modelId;
  }

  @Override
  public ModelContext getCurrentModelContext() {
    // Before the first update, the presenter's default context is used; after it, the context of
    // the stored entity's reference is used.
    return this.modelEntity == null
        ? this.getEntityPresenter().getDefaultContext()
        : this.modelEntity.getReference().getContext();
  }

  @Override
  public void update(ModelChange change) {

    try {
      // A change that is not a ModelEntity throws ClassCastException here; it is logged, and the
      // stored entity and visibility stay as they were.
      this.modelEntity = (ModelEntity) change;
      // Visibility follows the entity, so a hidden entity hides the icon together with its info
      // child.
      this.setVisible(this.getModelEntity().isVisible());
    } catch (Exception e) {
      getLogger().log(Level.SEVERE,
          String.format("%s#update: error updating component:%s",
              getClass().getSimpleName(), this),
          e);

    }

  }

  @Override
  public String getValueContext() {
    return this.valueContext;
  }

  @Override
  public void setValueContext(String valueContext) {
    this.valueContext = valueContext;
    this.setValueContextAttribute(valueContext);
  }

  @Override
  public String getValueContextOperation() {
    return this.valueContextOperation;
  }

  @Override
  public void setValueContextOperation(String valueContextOperation) {
    this.valueContextOperation = valueContextOperation;
  }

  @Override
  public boolean isWithDefaultLabel() {
    return false;
  }

  @Override
  public void setDefaultLabel(String defaultLabel) {
    // not used: this component has no default label.
  }

  @Override
  public ModelEntity getModelEntity() {
    return this.modelEntity;
  }

  @Override
  public ModelReference getModelReference() {
    // Without an entity, the presenter builds a reference from the model id and the current
    // default context.
    return this.modelEntity == null
        ? this.getEntityPresenter().getModelReference(this.getModelId(),
            this.getCurrentModelContext())
        : this.modelEntity.getReference();
  }

  @Override
  public Locale getLocale() {
    return super.getLocale();
  }

  /**
   * Invoked by the event bus this icon registers with in connect, for each posted Sentinel.
   */
  @Subscribe
  public final void onModelReplacedEvent(Sentinel sentinel) {
    this.reconnect();
  }

  @Override
  public final void reconnect() {
    // Ignored when detached, since clean and connect both need the UI.
    if (this.getUI().isPresent()) {
      this.clean();
      this.connect(this.getUI().get());
    }
  }

  @Override
  protected void onAttach(AttachEvent e) {
    super.onAttach(e);
    this.connect(e.getUI());
  }

  @Override
  protected void onDetach(DetachEvent e) {
    this.clean();
    this.setValueContext(this.initialValueContext);
    super.onDetach(e);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("IFEntityInfoIcon [id=");
    builder.append(this.getId());
    builder.append("]");
    return builder.toString();
  }

  private final void connect(UI ui) {

    if (this.getEntityPresenter() == null) {
      this.entityPresenter = new ModelEntityPresenter(this);
    }
    // Runs the presenter as a command while holding the session lock.
    ui.accessSynchronously(this.getEntityPresenter());

    // attach a click listener that opens the info viewer.
    this.defaultClickListener = this.addClickListener(
        event -> {
          this.infoComponent.openViewer();
        });

    // listen for model replaced events to reconnect
    ApplicationService.getCurrent().getEventBus().register(this);

  }

  private final void clean() {
    if (this.getEntityPresenter() != null) {
      // Disposal is keyed by the UI id, so the UI must still be present; onDetach calls this
      // before super.onDetach.
      this.getEntityPresenter().dispose(this.getUI().get().getUIId());
      this.entityPresenter = null;
    }

    if (this.defaultClickListener != null) {
      // Removed here because connect adds a new listener on every attach or reconnect, and keeping
      // the old one would open the viewer twice.
      this.defaultClickListener.remove();
    }

    // The event bus throws when asked to unregister an object that is not registered; such
    // failures are logged as a warning and not rethrown.
    try {
      ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus()
          .unregister(this);
    } catch (Exception e) {
      this.getLogger().log(Level.WARNING, "#clean:", e);
    }
  }

  private final ModelEntityPresenter getEntityPresenter() {
    return this.entityPresenter;
  }

  private final void setValueContextAttribute(String valueContext) {
    this.getElement().setAttribute("valueContext", valueContext);
  }

}
