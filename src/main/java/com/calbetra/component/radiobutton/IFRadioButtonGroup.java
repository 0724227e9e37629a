package com.calbetra.component.radiobutton;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValidation;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.data.renderer.HtmlTextRenderer;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

/**
 * A RadioButtonGroup that is capable of interacting with the server model.<br>
 * 
 */
public abstract class IFRadioButtonGroup<T>
        extends RadioButtonGroup<IFRadioButton<T>>
        implements IFHasEntity, IFHasValue, Loggable, IFHasValidation {

    private static final long serialVersionUID = -4498671226200588532L;

    /**
     * The id that must be used as reference when extracting the corresponding
     * {@link ModelReference} from the model.
     */
    private String modelId;

    /**
     * Taken from the presenter's default context at construction and restored on every detach.
     */
    private final String initialValueContext;

    private String valueContext;

    private String valueContextOperation;

    /**
     * The last {@link ModelChange} this component received through
     * {@link IFHasValue#update(ModelChange)}; null until then.
     */
    private ModelEntity modelEntity;

    /**
     * The underlying value to be sent to the model as its value.
     */
    private transient T valueForModel;

    /**
     * The default value listener in charge of posting a {@link BinderValue}
     * whenever the client changes the wrapped value.
     */
    private Registration defaultValueChangeListener;

    private final boolean withDefaultLabel;

    /**
     * The presenter associated with this component.
     */
    private ModelEntityPresenter entityPresenter;

    /**
     * Starts valid with an empty message until the first ValidationOutcome for this component.
     */
    private boolean validationStatus = true;

    private String validationMessage = "";

    /**
     * Creates a RadioButtonGroup with as label the default component label and
     * initial {@code modelId} to extract the component representation in the
     * model.
     * 
     * @param modelId The id that must be used as reference when extracting the
     *            corresponding {@link ModelReference} from the model.
     */
    protected IFRadioButtonGroup(final String modelId) {
        this(modelId, true);
    }

    /**
     * @param modelId The id that must be used as reference when extracting the
     *            corresponding {@link ModelReference} from the model.
     * @param withDefaultLabel Indicates whether the component uses a default
     *            label.
     */
    protected IFRadioButtonGroup(final String modelId,
            final boolean withDefaultLabel) {
        super();

        this.withDefaultLabel = withDefaultLabel;

        this.modelId = modelId;

        // The element id is the model id.
        this.setId(modelId);

        // Built here because the default context is needed before attach. connect builds a new one
        // whenever clean has dropped it.
        entityPresenter = new ModelEntityPresenter(this);
        this.initialValueContext = getEntityPresenter()
                .getDefaultContextAsString();
        // Also writes the valueContext attribute of the element.
        this.setValueContext(initialValueContext);

    }

    /** {@inheritDoc} */
    @Override
    public String getModelId() {
        return modelId;
    }

    /** {@inheritDoc} */
    @Override
    public Object getValueForModel() {
        return valueForModel;
    }

    
    @Override
    public abstract void setComponentValue(Object value);

    /** {@inheritDoc} */
    @Override
    public String getValueContext() {
        return valueContext;
    }

    /** {@inheritDoc} */
    @Override
    public void setValueContext(final String valueContext) {
        this.valueContext = valueContext;
        setValueContextAttribute(valueContext);
    }

    /** {@inheritDoc} */
    @Override
    public String getValueContextOperation() {
        return valueContextOperation;
    }

    /** {@inheritDoc} */
    @Override
    public void setValueContextOperation(
            final String valueContextOperation) {
        this.valueContextOperation = valueContextOperation;
    }

    /**
     * Provides the {@link ModelContext} associated with this component.
     * <p>
     * If the model is currently null, the default context provided by the
     * application model is returned.<br>
     * If it is not null, the context of the current {@link ModelReference} is
     * returned.
     * 
     * @return The associated context.
     */
    @Override
    public ModelContext getCurrentModelContext() {
        // Before the first update this gives the default context, afterwards the entity's own
        // context.
        return modelEntity == null
                ? getEntityPresenter().getDefaultContext()
                : modelEntity.getReference().getContext();
    }

    /**
     * Provides the {@link ModelReference} associated with this component.
     * <p>
     * If the model is currently null, the current model reference is created by
     * using the default context provided by the application model. <br>
     * If it is not null, the model reference of the current
     * {@link ModelEntity} is returned.
     * 
     * @return The associated model reference.
     */
    @Override
    public ModelReference getModelReference() {
        // Before the first update a reference is built from the model id and the default context.
        return modelEntity == null
                ? getEntityPresenter().getModelReference(getModelId(),
                        getCurrentModelContext())
                : modelEntity.getReference();
    }

    /**
     * Provides the {@link ModelEntity} associated with this component.
     * <p>
     * If the model is currently null, returns null.<br>
     * If it is not null, returns this object's counterpart in the server side.
     * 
     * @return The associated model entity or null.
     */
    @Override
    public ModelEntity getModelEntity() {
        return modelEntity;
    }

    private void setValueForModel(final T valueForModel) {
        this.valueForModel = valueForModel;
    }

    @Override
    public Locale getLocale() {
        return super.getLocale();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWithDefaultLabel() {
        return withDefaultLabel;
    }

    /** {@inheritDoc} */
    @Override
    public void setDefaultLabel(final String label) {
        setLabel(label);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean getValidationStatus() {

        return validationStatus;
    }

    /** {@inheritDoc} */
    @Override
    public final String getValidationMessage() {

        return validationMessage;
    }

    /**
     * If exception is dispatched, it is logged and the process is interrupted.
     * {@inheritDoc}
     */
    @Override
    public void update(final ModelChange currentModelEntity) {

        // Any failure is logged and the remaining steps are skipped. The component may then be
        // only partly updated, e.g. visibility changed but the value not.
        try {
            // Throws ClassCastException, caught below, if the change is not a ModelEntity.
            modelEntity = (ModelEntity) currentModelEntity;
            setVisible(getModelEntity().isVisible());

            setEnabled(getModelEntity().isEnabled());
            if (!getModelEntity().isEditable()) {
                this.setReadOnly(true);
            } else {
                this.setReadOnly(false);
            }
            this.setRequired(getModelEntity().isRequired());
            // A null model value clears the selection.
            setComponentValue(getModelEntity().getValue());

        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    String.format("%s#update: error updating component:%s",
                            this.getClass().getSimpleName(), this),
                    e);
        }
    }

    /** {@inheritDoc} */
    @Subscribe
    public final void onModelUpdateResponse(
            final ValidationOutcome outcome) {

        // Every registered group receives every outcome, so the originating component is read from
        // the outcome first.
        IFHasEntity entityRelatedToResult = (IFHasEntity) outcome.getValue()
                .getContext().getComponent().get();

        // Reacts only when both the model id and the context match. Groups sharing a model id in
        // different contexts stay apart.
        if (Objects.equals(getModelId(),
                entityRelatedToResult.getModelId())
                && Objects.equals(getCurrentModelContext(),
                        entityRelatedToResult
                                .getCurrentModelContext())) {

            if (outcome.getResult().isError()) {
                // On an error outcome flagged valid, the selection is reset to the model entity's
                // value. The error is shown in both cases.
                if (outcome.getValid()) {
                    try {
                        this.setComponentValue(getModelEntity().getValue());
                    } catch (ModelContextException e) {
                        getLogger().log(Level.SEVERE,
                                String.format(
                                        "%s#onModelUpdateResponse: error reseting component: %s to old value from model",
                                        this.getClass().getSimpleName(), this),
                                e);

                    }
                }
                setValidationStatus(false, outcome.getResult().getErrorMessage());
            } else {
                setValidationStatus(true, "");
            }
        }

    }

    /**
     * Updates the model for this component, in case the current application
     * model has been replaced.
     */
    @Subscribe
    public final void onModelReplacedEvent(final Sentinel sentinel) {

        reconnect();

    }

    /**
     * Updates the model by re-establishing the connection with the new
     * application model. <br>
     * This method is intended to exist as a necessity whenever the model is
     * replaced and the current model must respond to such events.
     */
    @Override
    public final void reconnect() {
        // Without a UI there is nothing to connect to, and clean needs the UI id.
        if (getUI().isPresent()) {
            // Cleaning first keeps the listener and the bus registrations from being doubled.
            clean();
            connect(getUI().get());
        }

    }

    /** {@inheritDoc} */
    @Override
    protected void onAttach(final AttachEvent event) {
        super.onAttach(event);
        connect(event.getUI());

    }

    /** {@inheritDoc} */
    @Override
    protected void onDetach(final DetachEvent event) {
        // Unregisters while detaching. The context is reset so a later attach starts from
        // initialValueContext.
        clean();
        setValueContext(initialValueContext);
        super.onDetach(event);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IFRadioButtonGroup [modelId=");
        builder.append(getModelId());
        builder.append(", initialValueContext=");
        builder.append(initialValueContext);
        builder.append(", valueContext=");
        builder.append(getValueContext());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Extracts the underlying current value.
     */
    @SuppressWarnings("unchecked")
    private final void parseComponentValue() {

        // An empty selection sends null to the model.
        if (getValue() != null) {
            setValueForModel(getValue().getItemValue());
        } else {
            setValueForModel(null);
        }
    }

    /**
     * Connects to the current application model. <br>
     * Changes the current {@link ItemLabelGenerator} and server communication,
     * by attaching the current implementation's functionality to a
     * {@link HasValue.ValueChangeListener}.
     * 
     * @param currentUi the UI to which this instance is attached and connect
     *            the instance.
     */
    @SuppressWarnings("unchecked")
    private final void connect(final UI currentUi) {

        // clean sets the presenter to null, so each connection gets a new one.
        if (getEntityPresenter() == null) {
            entityPresenter = new ModelEntityPresenter(this);
        }
        // The presenter runs as a command under this UI's session lock before it is registered on
        // the bus.
        currentUi.accessSynchronously(getEntityPresenter());
        // clean later unregisters through ApplicationService.getForUi with this UI's id.
        ApplicationService.getCurrent().getEventBus()
                .register(getEntityPresenter());
        ApplicationService.getCurrent().getEventBus().register(this);

        // Labels come from each item's getLabel and are rendered as HTML text. The renderer reads
        // getModelEntity().getActiveModel(), so it needs update to have set the entity.
        this.setRenderer(new HtmlTextRenderer<IFRadioButton<T>>(
                item -> item
                        .getLabel(
                                IFRadioButtonGroup.this.getLocale(),
                                getModelEntity().getActiveModel(),
                                IFRadioButtonGroup.this.getCurrentModelContext()

                        )));

        // On reconnect, clean has already removed the previous listener.
        defaultValueChangeListener = this.addValueChangeListener(
                valueChangeEvent -> {

                    // Only user changes on an enabled, writable group are posted. Values set from
                    // the model on the server side are not sent back.
                    if (valueChangeEvent.isFromClient() && isEnabled()
                            && !isReadOnly()) {
                        // Parsed before posting so the BinderValue carries the new selection.
                        parseComponentValue();
                        ApplicationService.getCurrent().getEventBus()
                                .post(new BinderValue(getValueForModel(),
                                        new ValueContext(
                                                IFRadioButtonGroup.this)));
                    }

                });

    }

    /**
     * Prepares the instance for proper exit of the current {@link UI}.
     */
    private final void clean() {

        if (defaultValueChangeListener != null) {
            defaultValueChangeListener.remove();
        }

        if (getEntityPresenter() != null) {
            try {
                // getUI().get() throws when there is no UI. The failure is logged, and the
                // presenter is dropped anyway in finally.
                getEntityPresenter().dispose(getUI().get().getUIId());
                ApplicationService.getForUi(getUI().get().getUIId()).getEventBus()
                        .unregister(getEntityPresenter());
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "#clean:", e);
            } finally {
                entityPresenter = null;
            }
        }
        // Kept separate so a presenter failure does not skip unregistering this component.
        try {
            ApplicationService.getForUi(getUI().get().getUIId()).getEventBus()
                    .unregister(this);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "#clean:", e);
        }
    }

    /**
     * Sets the validation status for the current input, stating whether there
     * was an error or not, while setting the respective UI feedback.
     * <p>
     * If there was a validation success, the status and message are stored
     * and, if this is {@code not} a required field, the {@code invalid}
     * property of the component is set to false; the {@code errorMessage}
     * value remains unaltered.
     * <p>
     * If there was a validation error, the {@code invalid} property of this
     * component is set to true while setting to {@code errorMessage} the
     * correspondent validation error message.
     * 
     * @param validationStatus {@code true} if the validation succeeded,
     *            {@code false} otherwise.
     * @param errorMessage The related error message, if validationStatus is
     *            {@code false}.
     */
    private final void setValidationStatus(
            final boolean validationStatus,
            final String errorMessage) {

        if (validationStatus) {
            this.validationStatus = validationStatus;
            this.validationMessage = errorMessage;

            // On success a required field keeps its invalid flag, and the shown errorMessage is
            // never reset.
            if (!isRequired()) {
                setInvalid(false);
            }
        } else {
            this.validationStatus = validationStatus;
            // On failure the invalid flag and the message are both shown, and the message is
            // stored.
            setInvalid(true);
            setErrorMessage(errorMessage);
            this.validationMessage = errorMessage;
        }
    }

    private final ModelEntityPresenter getEntityPresenter() {
        return entityPresenter;
    }

    /**
     * Mirrors the value context as the {@code valueContext} attribute of the
     * element.
     *
     * @param valueContext The context representation.
     */
    private final void setValueContextAttribute(final String valueContext) {
        // Mirrors the context onto the element so the client side can read it.
        getElement().setAttribute("valueContext", valueContext);
    }

}
