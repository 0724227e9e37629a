/*
 * Renders a model entity as a Span with no label, edit handling or validation, sharing the
 * presenter and bus lifecycle of the text-field variant. The constructor creates a presenter to
 * obtain the default context and can override the value context. Attaching runs the presenter on
 * the UI and registers only this component on the bus, not the presenter. Detaching cleans up, and
 * a Sentinel event cleans up and reconnects. update applies only the entity's filter, visibility
 * and enablement.
 */
package com.calbetra.component.textfield;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.filter.FieldFilter;
import com.calbetra.fk.model.filter.FilterFactory;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.Locale;
import java.util.logging.Level;

public abstract class IFAbstractTextFieldAsText extends Span
    implements  IFHasEntity, IFHasValue, Loggable {

  private static final long serialVersionUID = 3059307007545917650L;

  private String modelId;

  private final String initialValueContext;
  private String valueContext;
  private String valueContextOperation;
  private ModelEntity modelEntity;
  
  private FieldFilter filter;
  private transient Object valueForModel;
  private final boolean withDefaultLabel;
  
  private ModelEntityPresenter entityPresenter;

  protected IFAbstractTextFieldAsText(final String modelId) {
    this(modelId, null);
  }

  /**
   * A non-null ctx sets the starting value context, but initialValueContext is still the
   * presenter's default. For example, a component built with ctx "A" shows "A" until its first
   * detach, after which it holds the default.
   */
  protected IFAbstractTextFieldAsText(final String modelId, final String ctx) {
    super();
    // Always false, since this component carries no label.
    withDefaultLabel = false;
    this.modelId = modelId;
    setId(modelId);
    this.entityPresenter  = new ModelEntityPresenter(this);
    initialValueContext = getEntityPresenter().getDefaultContextAsString();
    if (ctx != null) {
      setValueContext(ctx);
    } else {
      setValueContext(initialValueContext);
    }
  }

  @Override
  public Object getValueForModel() {
    return this.valueForModel;
  }

  protected final void setValueForModel(final Object valueForModel) {
    this.valueForModel = valueForModel;
  }

  @Override
  public abstract void setComponentValue(Object value);

  @Override
  public String getModelId() {
    return modelId;
  }

  @Override
  public String getValueContext() {
    return valueContext;
  }

  @Override
  public void setValueContext(final String valueContext) {
    this.valueContext = valueContext;
    this.setValueContextAttribute(valueContext);
  }

  @Override
  public String getValueContextOperation() {
    return valueContextOperation;
  }

  @Override
  public void setValueContextOperation(final String valueContextOperation) {
    this.valueContextOperation = valueContextOperation;
  }

  @Override
  public ModelContext getCurrentModelContext() {
    // Falls back to the presenter's default context until update supplies an entity.
    return modelEntity == null ? getEntityPresenter().getDefaultContext()
        : modelEntity.getReference().getContext();
  }

  @Override
  public ModelReference getModelReference() {
    return modelEntity == null
        ? getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext())
        : modelEntity.getReference();
  }

  @Override
  public ModelEntity getModelEntity() {
    return modelEntity;
  }

  @Override
  public Locale getLocale() {
    return super.getLocale();
  }

  public FieldFilter getFilter() {
    return this.filter;
  }

  protected void setFilter(final FilterSpec filterSpec) {
    this.filter = FilterFactory.getInstance().createFilter(filterSpec, getLocale());
  }

  @Override
  public boolean isWithDefaultLabel() {
    return withDefaultLabel;
  }

  @Override
  public void setDefaultLabel(final String defaultLabel) {
    // NO NEED TO SET THE DEFAULT LABEL AS THIS COMPONENT DOESN'T ALLOW LABEL
  }


  @Override
  public void update(final ModelChange modelChange) {
    try {
      // The cast assumes a ModelEntity. Any exception is logged and skips the remaining steps.
      this.modelEntity = (ModelEntity) modelChange;
      setFilter(getModelEntity().getFilterSpec());
      setVisible(getModelEntity().isVisible());
      setEnabled(getModelEntity().isEnabled());
    } catch (final Exception ex) {
      getLogger().log(Level.SEVERE, String.format("Error updating field:%s", getModelId()), ex);
    }
  }

  @Subscribe
  public final void onModelReplacedEvent(final Sentinel sentinel) {
    reconnect();
  }

  @Override
  public final void reconnect() {
    // Acts only while attached; otherwise onAttach will connect.
    if (getUI().isPresent()) {
      clean();
      connect(getUI().get());
    }
  }

  @Override
  protected void onAttach(final AttachEvent attachEvent) {
    super.onAttach(attachEvent);
    connect(attachEvent.getUI());
  }

  @Override
  protected void onDetach(final DetachEvent detachEvent) {
    // Runs before super.onDetach so getUI still yields the UI id that clean needs.
    clean();
    setValueContext(initialValueContext);
    super.onDetach(detachEvent);
  }

  protected final String getInitialValueContext() {
    return initialValueContext;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("IFAbstractTextFieldAsText [modelId=");
    builder.append(getModelId());
    builder.append(", initialValueContext=");
    builder.append(initialValueContext);
    builder.append(", valueContext=");
    builder.append(getValueContext());
    builder.append("]");
    return builder.toString();
  }

  /**
   * The presenter is rebuilt when clean has nulled it and runs under the UI lock. Only the
   * component is registered on the bus.
   */
  private final void connect(final UI ui) {
    if (getEntityPresenter() == null) {
      entityPresenter = new ModelEntityPresenter(this);
    }

    ui.accessSynchronously(entityPresenter);
    ApplicationService.getCurrent().getEventBus().register(this);
  }

  private final void clean() {
    // Nulling the presenter after dispose makes the next connect create a new one.
    if (entityPresenter != null) {
      entityPresenter.dispose(getUI().get().getUIId());
      this.entityPresenter = null;
    }

    try {
      // An unregister failure is logged as a warning rather than thrown.
      ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
    } catch (final Exception ex) {
      getLogger().log(Level.WARNING, "#clean:", ex);
    }

  }
  
  private final ModelEntityPresenter getEntityPresenter() {
    return entityPresenter;
  }

  /**
   * Keeps the element's "valueContext" attribute in step with the field.
   */
  private final void setValueContextAttribute(final String ctx) {
    getElement().setAttribute("valueContext", ctx);
  }

}
