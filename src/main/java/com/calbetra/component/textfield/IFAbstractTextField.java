/*
 * Binds a Vaadin text field to one model entity through a ModelEntityPresenter and a shared event
 * bus. On attach it runs the presenter on the UI, registers the presenter and the field on the
 * bus, and adds a blur listener. When the client-edited text differs from the last persisted
 * value, that listener has the subclass parse the text into valueForModel and posts it as a
 * BinderValue. update applies an entity's overridden state, filter, visibility, enablement,
 * editability and required flag to the field, and matching validation outcomes mark it valid or
 * invalid. Detaching tears the wiring down, and a Sentinel event tears it down and rebuilds it.
 */
package com.calbetra.component.textfield;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValidation;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.html.IFEnumLabel;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.filter.FieldFilter;
import com.calbetra.fk.model.filter.FilterFactory;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

@CssImport(value = "./iffc2-vaadin-frontend/styles/components/vaadin-text-field.css", themeFor =  "vaadin-text-field")
public abstract class IFAbstractTextField extends TextField
    implements  IFHasEntity, IFHasValue,IFHasValidation, Loggable {

  private static final long serialVersionUID = 3059307007545917650L;

  private String modelId;

  /**
   * Default context string taken from the presenter at construction; onDetach restores
   * valueContext to it.
   */
  private final String initialValueContext;
  private String valueContext;
  private String valueContextOperation;
  private ModelEntity modelEntity;
  /**
   * Kept so clean can remove the listener; connect adds a new one on every attach or reconnect, so
   * without removal a field would post once per stale listener.
   */
  private Registration defaultBlurListener;
  
  private FieldFilter filter;
  /**
   * Last text the model accepted, set on a non-error validation outcome. The blur listener
   * compares against it so unchanged text is not re-sent. It starts as null, so until a value is
   * persisted any client blur on an enabled, editable field posts.
   */
  private String persistedValue;
  /**
   * Filled by the subclass in parseFieldText and read right after, when the BinderValue is posted.
   */
  private transient Object valueForModel;
  private final boolean withDefaultLabel;
  
  private ModelEntityPresenter entityPresenter;
  /**
   * Starts valid with an empty message until a validation outcome arrives.
   */
  private boolean overridden, validationStatus = true;
  private String validationMessage = "";

  protected IFAbstractTextField(final String modelId) {
    this(modelId, true);
  }

  /**
   * ON_BLUR makes the value sync only when focus leaves. The presenter is created here rather than
   * on attach because the default context is needed before the field is attached.
   */
  protected IFAbstractTextField(final String modelId, final boolean withDefaultLabel) {
    super();
    this.withDefaultLabel = withDefaultLabel;
    this.modelId = modelId;
    setId(modelId);
    setValueChangeMode(ValueChangeMode.ON_BLUR);
    setClearButtonVisible(true);
    setAutoselect(true);
    this.entityPresenter  = new ModelEntityPresenter(this);
    // Must follow the presenter creation, since the context is read from it.
    initialValueContext = entityPresenter.getDefaultContextAsString();
    setValueContext(initialValueContext);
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
  /**
   * Runs on a qualifying client blur just before posting, so whatever valueForModel holds
   * afterwards is what goes on the bus.
   */
  protected abstract void parseFieldText();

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
    // Also mirrors the context onto the element's "valueContext" attribute so the client side sees
    // the same value.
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
    // Before the first update there is no entity, so the presenter's default context is used.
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
    // The filter is built for the field's current locale, so a locale change takes effect only on
    // the next update.
    this.filter = FilterFactory.getInstance().createFilter(filterSpec, getLocale());
  }

  @Override
  public boolean isWithDefaultLabel() {
    return withDefaultLabel;
  }

  @Override
  public void setDefaultLabel(final String defaultLabel) {
    super.setLabel(defaultLabel);
  }

  private final String getPersistedValue() {
    return persistedValue;
  }

  protected final void setPersistedValue(final String persistedValue) {
    this.persistedValue = persistedValue;
  }
  
  public final boolean isOverridden() {
    return overridden;
  }
  
  @Override
  public final boolean getValidationStatus() {
    return validationStatus;
  }

  @Override
  public final String getValidationMessage() {
    return validationMessage;
  }

  /**
   * Toggles the overridden theme variant so the styling follows the flag.
   */
  public final void setOverridden(final boolean overridden) {
    this.overridden = overridden;
    if (isOverridden()) {
      addThemeName(IFTextFieldVariant.VALUE_OVERRIDDEN.getVariantName());
    } else {
      removeThemeName(IFTextFieldVariant.VALUE_OVERRIDDEN.getVariantName());
    }
  }

  @Override
  public void update(final ModelChange modelChange) {
    try {
      // The cast assumes a ModelEntity. Any exception, a failed cast included, is logged and skips
      // the remaining steps, leaving the earlier settings applied.
      this.modelEntity = (ModelEntity) modelChange;
      setOverridden(getModelEntity().isOverridden());
      setFilter(getModelEntity().getFilterSpec());
      setVisible(getModelEntity().isVisible());
      setEnabled(getModelEntity().isEnabled());
      if (!getModelEntity().isEditable()) {
        setReadOnly(true);
      } else {
        setReadOnly(false);
      }
      setRequired(getModelEntity().isRequired());
    } catch (final Exception ex) {
      getLogger().log(Level.SEVERE, String.format("Error updating field:%s", getModelId()), ex);
    }
  }

  /**
   * Outcomes arrive on the shared bus for every field. This one acts only when the outcome's
   * originating component has the same model id and model context, and assumes that component is
   * present and an IFHasEntity.
   */
  @Subscribe
  public final void onModelUpdateResponse(final ValidationOutcome validationOutcome) {
    final IFHasEntity component = (IFHasEntity) validationOutcome.getValue().getContext()
        .getComponent().get();

    if (Objects.equals(getModelId(), component.getModelId())
        && Objects.equals(getCurrentModelContext(), component.getCurrentModelContext())) {

      if (validationOutcome.getResult().isError()) {
        // On an error with getValid true, the text is reset to the entity's old value. With
        // getValid false, the entered text stays. In both cases the field is marked invalid with
        // the error message.
        if (validationOutcome.getValid()) {
          try {
            setComponentValue(getModelEntity().getOldValue());
          } catch (final ModelContextException ex) {
            getLogger().log(Level.SEVERE,
                String.format("Error reseting field to old value from model:%s", getModelId()), ex);
          }
        }
        setValidationStatus(false, validationOutcome.getResult().getErrorMessage());

      } else {
        // Success records the current text as persisted, so a later blur without edits posts
        // nothing.
        setValidationStatus(true, "");
        setPersistedValue(getValue());
      }

    }

  }

  @Subscribe
  public final void onModelReplacedEvent(final Sentinel sentinel) {
    reconnect();
  }

  @Override
  public final void reconnect() {
    // Does nothing when detached; onAttach connects later.
    if (getUI().isPresent()) {
      clean();
      connect(getUI().get());
    }
  }

  /**
   * Replaces any existing prefix with an IFEnumLabel for the given model id.
   */
  public final void setPrefixComponent(final String labelModelId) {
    if (getPrefixComponent() != null) {
      remove(getPrefixComponent());
    }
    setPrefixComponent(new IFEnumLabel(labelModelId));
  }

  @Override
  protected void onAttach(final AttachEvent attachEvent) {
    super.onAttach(attachEvent);
    connect(attachEvent.getUI());
  }

  @Override
  protected void onDetach(final DetachEvent detachEvent) {
    // clean runs before super.onDetach because it still needs getUI to find the UI id.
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
    builder.append("IFAbstractTextField [modelId=");
    builder.append(getModelId());
    builder.append(", initialValueContext=");
    builder.append(initialValueContext);
    builder.append(", valueContext=");
    builder.append(getValueContext());
    builder.append("]");
    return builder.toString();
  }

  /**
   * The presenter is recreated when a previous clean nulled it. It runs under the UI lock before
   * the presenter and the field are registered on the current application's bus.
   */
  private final void connect(final UI ui) {
    if (entityPresenter == null) {
      entityPresenter = new ModelEntityPresenter(this);
    }

    ui.accessSynchronously(entityPresenter);
    ApplicationService.getCurrent().getEventBus().register(entityPresenter);
    ApplicationService.getCurrent().getEventBus().register(this);
    
    defaultBlurListener = addBlurListener(blurEvent -> {
      // Only user-originated blurs on an enabled, editable field whose text differs from the
      // persisted value trigger a parse and post.
      if (blurEvent.isFromClient() && isEnabled() && !isReadOnly()  && !Objects.equals(getValue(), getPersistedValue())) {
        parseFieldText();
        ApplicationService.getCurrent().getEventBus()
            .post(new BinderValue(getValueForModel(), new ValueContext(this)));
      }
    });
  }

  /**
   * Each step catches and logs its own failure so the later steps still run. The presenter is
   * nulled in finally so the next connect builds a fresh one.
   */
  private final void clean() {
    if(defaultBlurListener !=null) {
      defaultBlurListener.remove();
    }
    
    if (getEntityPresenter() != null) {
      try {
        getEntityPresenter().dispose(getUI().get().getUIId());
        ApplicationService.getForUi(getUI().get().getUIId()).getEventBus()
            .unregister(getEntityPresenter());
      } catch (final Exception ex) {
        getLogger().log(Level.WARNING, "#clean:", ex);
      } finally {
        this.entityPresenter = null;
      }
    }

    try {
      ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
    } catch (final Exception ex) {
      getLogger().log(Level.WARNING, "#clean:", ex);
    }

  }
  
  /**
   * On success, the invalid flag is cleared only for non-required fields, so a required field
   * keeps whatever invalid state it has. On failure, the message is shown as the field's error
   * message.
   */
  private final void setValidationStatus(final boolean validationStatus, final String validationMessage) {
    if (validationStatus) {
      this.validationStatus = validationStatus;
      this.validationMessage = validationMessage;
      if(!isRequired()) {
        setInvalid(false);
      }
    } else {
      this.validationStatus = validationStatus;
      setInvalid(true);
      setErrorMessage(validationMessage);
      this.validationMessage = validationMessage;
    }
  }
  
  private final ModelEntityPresenter getEntityPresenter() {
    return entityPresenter;
  }

  private final void setValueContextAttribute(final String ctx) {
    getElement().setAttribute("valueContext", ctx);
  }

}
