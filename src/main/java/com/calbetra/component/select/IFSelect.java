package com.calbetra.component.select;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValidation;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelSelect;
import com.calbetra.fk.model.entity.ModelSelectOption;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Select bound to an FK model entity. Options come from the entity's ModelSelect, user changes are
 * posted on the event bus as BinderValue, and ValidationOutcome events drive the invalid state.
 */
public final class IFSelect<SI> extends Select<IFSelectItem<SI>>
        implements IFHasEntity, IFHasValue, IFHasValidation, Loggable, HasTheme {

    private static final long serialVersionUID = -3288038447268656103L;

    /** The model entity's ID. */
    private final String modelId;

    /** The default context is the context with which the entity is initially fetched by FK. */
    private final String initialValueContext;

    /** The current model entity's context. */
    private String valueContext;

    /** The current model entity's context operation. */
    private String valueContextOperation;

    /** The Model Entity. */
    private ModelEntity modelEntity;

    /** The transient value that will be sent to FK. */
    private transient Object valueForModel;

    /** The registration to this component's value change listener. */
    private Registration defaultValueChangeListener;

    /** Flag indicating whether this component has been initialized from FK. */
    private boolean initialized = false;

    /** Flag to indicate whether this select has a default label. */
    private final boolean withDefaultLabel;

    /** The entity's presenter. */
    private ModelEntityPresenter entityPresenter;

    /** Flag to indicate the validation status for this component. */
    private boolean validationStatus = true;

    /** The validation message. */
    private String validationMessage = "";

    /** The last value that has been sent to FK. */
    private IFSelectItem<SI> persistedValue;

    /**
     * Creates a new instance of the select with the given modelId
     *
     * @param pModelId The model Id
     */
    public IFSelect(final String pModelId) {
        this(pModelId, true);
    }

    /**
     * Creates an instance of the select with the given modelId.
     *
     * @param pModelId The model's id.
     * @param pWithDefaultLabel whether this select uses a default label.
     */
    public IFSelect(final String pModelId, final boolean pWithDefaultLabel) {
        this.withDefaultLabel = pWithDefaultLabel;
        this.modelId = pModelId;
        setId(pModelId);
        // The presenter must exist before the initial context can be read from it. setValueContext
        // also mirrors the context on the element.
        this.entityPresenter = new ModelEntityPresenter(this);
        this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
        this.setValueContext(this.initialValueContext);
    }

    /**
     * gets the id of the model represented handled by this IFSelect.
     *
     * @return The Model Id.
     */
    @Override
    public String getModelId() {
        return this.modelId;
    }

    /**
     * Returns the transient value that will be send to FK.
     *
     * @return The transient value that will be send to FK.
     */
    @Override
    public Object getValueForModel() {
        return this.valueForModel;
    }

    /**
     * Returns the currently selected item of this select.
     *
     * @return The value of this Select.
     */
    @Override
    public Object getComponentValue() {
        return this.getValue();
    }

    /**
     * Selects the option whose value equals the given value, or the empty value if there is none.
     *
     * @param pObject the value to be set
     */
    @Override
    public void setComponentValue(final Object pObject) {
        // Null, or a value with no visible matching option, selects the empty value. The persisted
        // value is set alongside it, so the value change listener does not post the same value
        // back.
        Optional<IFSelectItem<SI>> item = Optional.empty();
        if (pObject != null) {
            item = this.getItemByValue(pObject);
        }

        if (item.isPresent()) {
            setValue(item.get());
            this.setPersistedValue(item.get());
        } else {
            setValue(this.getEmptyValue());
            this.setPersistedValue(this.getEmptyValue());
        }
    }

    @Override
    public String getValueContext() {
        return this.valueContext;
    }

    @Override
    public void setValueContext(final String pValueContext) {
        this.valueContext = pValueContext;
        this.setValueContextAttribute(pValueContext);
    }

    @Override
    public String getValueContextOperation() {
        return this.valueContextOperation;
    }

    @Override
    public void setValueContextOperation(final String pValueContextOperation) {
        this.valueContextOperation = pValueContextOperation;
    }

    @Override
    public ModelContext getCurrentModelContext() {
        return this.modelEntity == null ? this.getEntityPresenter().getDefaultContext()
                : this.modelEntity.getReference().getContext();
    }

    @Override
    public ModelReference getModelReference() {
        return this.modelEntity == null
                ? this.getEntityPresenter().getModelReference(this.getModelId(), this.getCurrentModelContext())
                : this.modelEntity.getReference();
    }

    @Override
    public ModelEntity getModelEntity() {
        return this.modelEntity;
    }

    private void setValueForModel(final Object pValueForModel) {
        this.valueForModel = pValueForModel;
    }

    @Override
    public Locale getLocale() {
        return super.getLocale();
    }

    @Override
    public boolean isWithDefaultLabel() {
        return this.withDefaultLabel;
    }

    @Override
    public void setDefaultLabel(final String pDefaultLabel) {
        this.setLabel(pDefaultLabel);
    }

    @Override
    public final boolean getValidationStatus() {
        return this.validationStatus;
    }

    @Override
    public final String getValidationMessage() {
        return this.validationMessage;
    }

    private final IFSelectItem<SI> getPersistedValue() {
        return this.persistedValue;
    }

    private final void setPersistedValue(final IFSelectItem<SI> pPersistedValue) {
        this.persistedValue = pPersistedValue;
    }

    @Override
    public void update(final ModelChange pModelChange) {
        try {
            // The casts here throw for a change that is not a ModelEntity or a model that is not a
            // ModelSelect. Every failure is logged and swallowed, and steps already done stay
            // applied.
            this.modelEntity = (ModelEntity) pModelChange;
            this.setVisible(this.getModelEntity().isVisible());
            this.setEnabled(this.getModelEntity().isEnabled());
            if (!this.getModelEntity().isEditable()) {
                this.setReadOnly(true);
            } else {
                this.setReadonly(false);
            }
            this.setRequiredIndicatorVisible(this.getModelEntity().isRequired());
            final ModelSelect modelSelect = (ModelSelect) this.modelEntity.getModel();
            /** (Re)load the options when not initialized yet or when the model's options are not loaded. */
            if (!this.isInitialized() || !modelSelect.isLoaded()) {
                this.init(modelSelect);
            }
            // Runs after init so the value is matched against the freshly loaded items.
            this.setComponentValue(this.getModelEntity().getValue());
        } catch (final Exception vException) {
            this.getLogger().log(Level.SEVERE, String.format("%s#update: error updating component:%s",
                    this.getClass().getSimpleName(), this), vException);
        }

    }

    @Subscribe
    public final void onModelUpdateResponse(final ValidationOutcome pValidationOutcome) {

        // The event bus delivers every outcome to all subscribers. Only outcomes for the same
        // model id and the same context apply to this component.
        final IFHasEntity component = (IFHasEntity) pValidationOutcome.getValue().getContext().getComponent().get();
        if (Objects.equals(this.getModelId(), component.getModelId())
                && Objects.equals(this.getCurrentModelContext(), component.getCurrentModelContext())) {
            if (pValidationOutcome.getResult().isError()) {
                /** Set back the value currently held by the model. */
                if (pValidationOutcome.getValid()) {
                    try {
                        this.setComponentValue(this.getModelEntity().getValue());
                    } catch (final ModelContextException vException) {
                        this.getLogger().log(Level.SEVERE,
                                String.format("%s#onModelUpdateResponse: error reseting component: %s to old value from model",
                                        this.getClass().getSimpleName(), this),
                                vException);
                    }
                }
                // The component is marked invalid on every error, whether or not the value was
                // reset above.
                this.setValidationStatus(false, pValidationOutcome.getResult().getErrorMessage());
            } else {
                this.setValidationStatus(true, "");
                // Recording the accepted value means that picking it again on the client does not
                // post another BinderValue.
                this.setPersistedValue(this.getValue());
            }
        }
    }

    /** The model has been replaced => reconnect **/
    @Subscribe
    public final void onModelReplacedEvent(final Sentinel pSentinel) {
        this.reconnect();
    }

    @Override
    public final void reconnect() {
        // Acts only while attached. Cleaning first keeps the presenter, the listener and the event
        // bus registrations from being doubled.
        if (this.getUI().isPresent()) {
            this.clean();
            this.connect(this.getUI().get());
        }
    }

    @Override
    protected void onAttach(final AttachEvent pAttachEvent) {
        super.onAttach(pAttachEvent);
        // Runs the presenter, registers it and this component on the event bus, and adds the value
        // change listener. onDetach undoes all of these.
        this.connect(pAttachEvent.getUI());
        /** Make sure we have no placeholder, default text or any other location default value displayed */
        this.setPlaceholder("");
        this.setEmptySelectionCaption("");
        // With empty selection allowed, the empty value can be chosen and shows as a blank entry.
        this.setEmptySelectionAllowed(true);
    }

    @Override
    protected void onDetach(final DetachEvent pDetachEvent) {
        // Runs before super.onDetach while getUI() is still present, which clean needs for the UI
        // id.
        this.clean();
        // Restores the presenter's default context so that a reattached component starts from it.
        this.setValueContext(this.initialValueContext);
        super.onDetach(pDetachEvent);
    }

    @Override
    public String toString() {
        final StringBuilder vStringBuilder = new StringBuilder();
        vStringBuilder.append("IFSelect [modelId=");
        vStringBuilder.append(this.getModelId());
        vStringBuilder.append(", initialValueContext=");
        vStringBuilder.append(this.initialValueContext);
        vStringBuilder.append(", valueContext=");
        vStringBuilder.append(this.getValueContext());
        vStringBuilder.append("]");
        return vStringBuilder.toString();
    }

    /****************************************************************************
     * * private methods *
     ****************************************************************************/

    /**
     * Stores the value to be sent to FK.
     *
     * @param pComponentValue - the value to be sent
     */
    private final void parseComponentValue(final Object pComponentValue) {
        // A null value is stored as null, which the listener posts for the empty selection.
        if (pComponentValue != null) {
            this.setValueForModel(pComponentValue);
        } else {
            this.setValueForModel(null);
        }
    }

    /** marker for initialization method */
    private final boolean isInitialized() {
        return this.initialized;
    }

    /** marker for initialization method */
    private final void setInitialized(final boolean pInitialized) {
        this.initialized = pInitialized;
    }

    /**
     * Initialize the select with the options of the given model. Hidden options are skipped.
     *
     * @param pModelSelect the model providing the select options.
     */
    private final void init(final ModelSelect pModelSelect) throws ModelContextException {
        // Only visible options become items, in model order. With no options nothing changes and
        // initialized stays false, so the next update tries again.
        final List<ModelSelectOption> modelOptions = pModelSelect.getOptions();
        if (modelOptions != null && !modelOptions.isEmpty()) {
            final List<IFSelectItem<SI>> items = new ArrayList<>();
            modelOptions.forEach(modelOption -> {
                if (!modelOption.isHidden()) {
                    items.add(new IFSelectItem<>(modelOption.getValue(), modelOption.getLabel()));
                }
            });
            // Items show their label. Their equality rests on the value alone.
            this.setRenderer(
                    new TextRenderer<>(IFSelectItem::getText));
            this.setItems(items);
            this.setInitialized(true);
        } else {
            this.getLogger().log(Level.SEVERE, String.format(
                    "%s#init: could not initialize select component:%s. There are no corresponding entries in the model.",
                    this.getClass().getSimpleName(), this));
        }
    }

    /**
     * Finds the visible option of the model whose value equals the given value.
     *
     * @param pObject the value to look for
     * @return the matching item, or an empty optional
     */
    private final Optional<IFSelectItem<SI>> getItemByValue(final Object pObject) {
        // Builds a new item for the first visible option whose value equals the argument. It
        // equals the loaded item because IFSelectItem compares values only. Without a model
        // entity, or with a null option value, the exception is logged and the result is empty.
        Optional<IFSelectItem<SI>> result = Optional.empty();
        try {
            final ModelSelect ms = (ModelSelect) this.getModelEntity().getModel();
            for (final ModelSelectOption modelOption : ms.getOptions()) {
                if (!modelOption.isHidden() && modelOption.getValue().equals(pObject)) {
                    result = Optional.of(new IFSelectItem<>(modelOption.getValue(), modelOption.getLabel()));
                    break;
                }
            }
        } catch (final Exception vException) {
            this.getLogger()
                    .log(Level.SEVERE,
                            String.format(
                                    "%s#getItemByValue: could not match value:%s in the list of items provided by the model.",
                                    this.getClass().getSimpleName(), pObject));
        }
        return result;
    }

    /****************************************************************************
     * * responsible methods *
     ****************************************************************************/

    /**
     * Connect the component. Registers the component as eventbus listener and binds the value change listener.
     *
     * @param pUI the UI
     */
    private void connect(final UI pUI) {
        // clean drops the presenter, so a reconnect builds a fresh one here.
        if (this.getEntityPresenter() == null) {
            this.entityPresenter = new ModelEntityPresenter(this);
        }
        // Runs the presenter under this UI's session lock before the event bus registrations.
        pUI.accessSynchronously(this.getEntityPresenter());

        ApplicationService.getCurrent().getEventBus().register(this.getEntityPresenter());
        ApplicationService.getCurrent().getEventBus().register(this);

        this.defaultValueChangeListener = this.addValueChangeListener(
                pEvent -> {
                    // Posts only changes made by the user on an enabled, editable select, and only
                    // when the value differs from the one the model last confirmed. Server-side
                    // setValue calls never post.
                    if (pEvent.isFromClient() && this.isEnabled() && !this.isReadOnly()
                            && !Objects.equals(pEvent.getValue(), this.getPersistedValue())) {
                        // The empty selection is posted as null, and any other choice as the
                        // option's raw value.
                        this.parseComponentValue(
                                pEvent.getValue() != null ? pEvent.getValue().getItemValue() : null);
                        ApplicationService.getCurrent().getEventBus()
                                .post(new BinderValue(this.getValueForModel(), new ValueContext(this)));
                    }
                });

    }

    /**
     * Clean up the component. Unregisters the component as eventbus listener and unbinds the value change listener.
     */
    private final void clean() {
        /** Reset the initialization marker */
        this.setInitialized(false);

        // Removed so that the next connect does not add a second listener.
        if (this.defaultValueChangeListener != null) {
            this.defaultValueChangeListener.remove();
        }

        if (this.entityPresenter != null) {
            // getUI().get() throws when detached. The failure is only logged, and the presenter is
            // dropped in any case, so connect always creates a new one.
            try {
                this.entityPresenter.dispose(this.getUI().get().getUIId());
                ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this.entityPresenter);
            } catch (final Exception vException) {
                this.getLogger().log(Level.WARNING, "#clean:", vException);
            } finally {
                this.entityPresenter = null;
            }
        }

        try {
            // Guava's unregister throws when this component was not registered. That failure is
            // logged as a warning only.
            ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
        } catch (final Exception vException) {
            this.getLogger().log(Level.WARNING, "#clean:", vException);
        }
    }

    /**
     * Stores the validation result and shows or hides the invalid state of the component.
     *
     * @param pValidationResult whether the value is valid
     * @param pValidationMessage the validation message
     */
    private final void setValidationStatus(final boolean pValidationResult, final String pValidationMessage) {
        // Success clears the invalid state only while the required indicator is hidden; otherwise
        // the invalid state is left as it is. Failure always sets invalid and shows the message.
        if (pValidationResult) {
            this.validationStatus = pValidationResult;
            this.validationMessage = pValidationMessage;
            if (!this.isRequiredIndicatorVisible()) {
                this.setInvalid(false);
            }
        } else {
            this.validationStatus = pValidationResult;
            this.setInvalid(true);
            this.setErrorMessage(pValidationMessage);
            this.validationMessage = pValidationMessage;
        }
    }

    private final ModelEntityPresenter getEntityPresenter() {
        return this.entityPresenter;
    }

    private final void setValueContextAttribute(final String pValueContext) {
        // Exposes the current context on the element as the valueContext attribute.
        this.getElement().setAttribute("valueContext", pValueContext);
    }

}
