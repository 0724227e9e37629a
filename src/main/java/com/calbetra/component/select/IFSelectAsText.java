package com.calbetra.component.select;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelSelect;
import com.calbetra.fk.model.entity.ModelSelectOption;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Please note that this component is not bindable via Vaadin per se, meaning that it does not implement HasValue.
 * Consequently, the default label will not be set on it and the value must be set via <code>setComponentValue</code>.
 */
public final class IFSelectAsText<SI> extends Span implements IFHasEntity, IFHasValue, Loggable {

    private static final long serialVersionUID = -1435289171941266028L;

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

    /** The entity's presenter. */
    private ModelEntityPresenter entityPresenter;

    /**
     * Creates a new instance of the IFSelectAsText with the given modelId.
     *
     * @param pModelId - the model's id
     */
    public IFSelectAsText(final String pModelId) {
        this(pModelId, null);
    }

    /**
     * Creates a new instance of the IFSelectAsText with the given modelId and valueContext.
     *
     * @param pModelId - the model's id
     * @param pValueContext - the initial value context
     */
    public IFSelectAsText(final String pModelId, final String pValueContext) {
        super();
        this.modelId = pModelId;
        this.setId(pModelId);
        this.entityPresenter = new ModelEntityPresenter(this);
        // initialValueContext is always the presenter's default, never pValueContext. onDetach
        // therefore restores the default, not a context passed in here.
        this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
        if (pValueContext != null) {
            this.setValueContext(pValueContext);
        } else {
            this.setValueContext(this.initialValueContext);
        }
    }

    /**
     * gets the id of the model represented handled by this IFSelectAsText.
     *
     * @return The Model Id.
     */
    @Override
    public String getModelId() {
        return this.modelId;
    }

    @Override
    public Object getComponentValue() {
        Object componentValue = null;
        try {
            // Returns the item for the model's current value, or null. A null model value makes
            // the item constructor throw inside getItemByValue, which logs it, so the result is
            // null.
            componentValue = this.getItemByValue(this.getModelEntity().getValue()).orElse(null);
        } catch (final ModelContextException vException) {
            this.getLogger().log(Level.SEVERE,
                    String.format("#getComponentValue: error when fetching the value for %s", this), vException);
        }
        return componentValue;
    }

    @Override
    public Object getValueForModel() {
        return this.valueForModel;
    }

    @Override
    public void setComponentValue(final Object pObject) {
        if (pObject != null) {
            final Optional<IFSelectItem<SI>> item = this.getItemByValue(pObject);
            // Shows the option's label through IFSelectItem.toString. No match gives an empty
            // text.
            this.setText(item.map(Object::toString).orElse(""));
        } else {
            this.setText("");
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

    @Override
    public Locale getLocale() {
        return super.getLocale();
    }

    @Override
    public boolean isWithDefaultLabel() {
        return false;
    }

    @Override
    public void setDefaultLabel(final String pLabel) {
        // not bindable via Vaadin
    }

    @Override
    public void update(final ModelChange pModelChange) {
        try {
            // Unlike IFSelect, no options are loaded and no read-only or required state is set.
            // Only visibility, the enabled state and the text follow the model.
            this.modelEntity = (ModelEntity) pModelChange;
            this.setVisible(this.getModelEntity().isVisible());
            this.setEnabled(this.getModelEntity().isEnabled());
            this.setComponentValue(this.getModelEntity().getValue());
        } catch (final Exception vException) {
            this.getLogger().log(Level.SEVERE, String.format("%s#update: error updating component:%s",
                    this.getClass().getSimpleName(), this), vException);
        }

    }

    /** The model has been replaced => reconnect **/
    @Subscribe
    public final void onModelReplacedEvent(final Sentinel pSentinel) {
        this.reconnect();
    }

    @Override
    public final void reconnect() {
        if (this.getUI().isPresent()) {
            this.clean();
            this.connect(this.getUI().get());
        }
    }

    @Override
    protected void onAttach(final AttachEvent pAttachEvent) {
        super.onAttach(pAttachEvent);
        this.connect(pAttachEvent.getUI());
    }

    @Override
    protected void onDetach(final DetachEvent pDetachEvent) {
        // Runs before super.onDetach while getUI() is still present, which clean needs for the UI
        // id.
        this.clean();
        // Resets to the presenter's default context, even when the constructor was given another
        // one.
        this.setValueContext(this.initialValueContext);
        super.onDetach(pDetachEvent);
    }

    @Override
    public String toString() {
        final StringBuilder vStringBuilder = new StringBuilder();
        vStringBuilder.append("IFSelectAsText [Model id=");
        vStringBuilder.append(this.getModelId());
        vStringBuilder.append(", initialValueContext=");
        vStringBuilder.append(this.initialValueContext);
        vStringBuilder.append(", valueContext=");
        vStringBuilder.append(this.getValueContext());
        vStringBuilder.append("]");
        return vStringBuilder.toString();
    }

    /**
     * Finds the visible option whose value equals the given value; a non-strict model also accepts the value itself.
     */
    private final Optional<IFSelectItem<SI>> getItemByValue(final Object pObject) {
        Optional<IFSelectItem<SI>> result = Optional.empty();
        try {
            final ModelSelect ms = (ModelSelect) this.getModelEntity().getModel();
            for (final ModelSelectOption modelOption : ms.getOptions()) {
                // The first visible option with an equal value wins.
                if (!modelOption.isHidden() && modelOption.getValue().equals(pObject)) {
                    result = Optional.of(new IFSelectItem<>(modelOption.getValue(), modelOption.getLabel()));
                    break;
                }
            }

            // A non-strict model also shows a value that matches no option, using the value itself
            // as its label. The cast means a non-String value throws here and, after logging,
            // yields empty.
            if (!result.isPresent() && !ms.isStrict()) {
                result = Optional.of(new IFSelectItem<>(pObject, (String) pObject));
            }
            return result;
        } catch (final Exception vException) {
            this.getLogger()
                    .log(Level.SEVERE,
                            String.format("%s#getItemByValue: could not match value:%s in the list of items provided by FK.",
                                    this.getClass().getSimpleName(), pObject));
        }
        return result;
    }

    /****************************************************************************
     * * responsible methods *
     ****************************************************************************/

    /**
     * Connect the component. Runs the entity presenter and registers the component as eventbus listener.
     *
     * @param pUI the UI
     */
    private final void connect(final UI pUI) {
        // Unlike IFSelect, the presenter is not put on the event bus and no value change listener
        // is added. This component never posts values.
        if (this.getEntityPresenter() == null) {
            this.entityPresenter = new ModelEntityPresenter(this);
        }
        pUI.accessSynchronously(this.getEntityPresenter());

        ApplicationService.getCurrent().getEventBus().register(this);
    }

    /**
     * Clean up the component. Disposes the entity presenter and unregisters the component as eventbus listener.
     */
    private final void clean() {
        if (this.getEntityPresenter() != null) {
            // clean is reached only from reconnect, after its presence check, and from onDetach,
            // so a UI is present for this get().
            this.getEntityPresenter().dispose(this.getUI().get().getUIId());
            this.entityPresenter = null;
        }

        try {
            ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
        } catch (final Exception vException) {
            this.getLogger().log(Level.WARNING, "#clean:", vException);
        }
    }

    private final ModelEntityPresenter getEntityPresenter() {
        return this.entityPresenter;
    }

    private final void setValueContextAttribute(final String pValueContext) {
        // Same attribute name as IFSelect, so both expose the context the same way.
        this.getElement().setAttribute("valueContext", pValueContext);
    }

}
