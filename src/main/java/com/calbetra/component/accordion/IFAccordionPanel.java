/*
 * Accordion panel bound to one model entity by its model id, which also becomes its component id.
 * A ModelEntityPresenter supplies the default context and, while attached, is run synchronously on
 * the UI. update stores the received entity and makes the panel's visibility follow it. On attach
 * or reconnect the panel registers both presenter and itself on the application event bus and
 * pushes its value context to every IFHasValueContext descendant. Detach unregisters both, drops
 * the presenter and restores the initial context, and a Sentinel event on the bus triggers
 * reconnect.
 */
package com.calbetra.component.accordion;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.accordion.AccordionPanel;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Customized AccordionPanel implementation.
 */
public class IFAccordionPanel extends AccordionPanel implements IFHasEntity, Loggable {

    private static final long serialVersionUID = 8188484911827572235L;

    // ------- Must be initialized for properly constructed instance ----------------
    /**
     * The identifier of the model reference.
     */
    private final String modelId;

    /**
     * Default context from the presenter, restored on every detach.
     */
    private final String initialValueContext;

    private String valueContext;

    private String valueContextOperation;

    /**
     * True when the constructor received no summary text.
     */
    private final boolean withDefaultLabel;
    // ------------------------------------------------------------------------------------

    /**
     * The current value of the corresponding entity.
     */
    private ModelEntity modelEntity;

    /**
     * Null between clean and the next connect, which recreates it.
     */
    private ModelEntityPresenter entityPresenter;

    /**
     * Constructor
     *
     * @param modelId
     *            the identifier of the entity that the view binds to.
     */
    public IFAccordionPanel(String modelId) {
        this(modelId, null);
    }

    public IFAccordionPanel(String modelId, String summaryText) {
        this.modelId = modelId;
        if (summaryText == null) {
            this.withDefaultLabel = true;
        } else {
            this.withDefaultLabel = false;
            setSummaryText(summaryText);
        }
        // The model id doubles as the component id, so two panels bound to the same entity get the
        // same id.
        this.setId(this.modelId);

        this.entityPresenter = new ModelEntityPresenter(this);
        // The presenter must exist before this call, which is why it is created first.
        this.initialValueContext = getEntityPresenter().getDefaultContextAsString();
        setValueContext(initialValueContext);
    }

    @Override
    public String getModelId() {
        return this.modelId;
    }

    @Override
    public ModelContext getCurrentModelContext() {
        // Until an entity arrives, context and reference come from the presenter's defaults; after
        // that they come from the entity's own reference.
        return modelEntity == null ? getEntityPresenter().getDefaultContext() : modelEntity.getReference().getContext();
    }

    @Override
    public ModelReference getModelReference() {
        return modelEntity == null ? getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext()) : modelEntity.getReference();
    }

    @Override
    public String getValueContext() {
        return valueContext;
    }

    @Override
    public void setValueContext(String valueContext) {
        this.valueContext = valueContext;
        setValueContextAttribute(valueContext);
    }

    @Override
    public String getValueContextOperation() {
        return valueContextOperation;
    }

    @Override
    public void setValueContextOperation(String valueContextOperation) {
        this.valueContextOperation = valueContextOperation;
    }

    @Override
    public ModelEntity getModelEntity() {
        return modelEntity;
    }

    @Override
    public Locale getLocale() {
        return super.getLocale();
    }

    @Override
    public void setDefaultLabel(String label) {
        setSummaryText(label);
    }

    @Override
    public boolean isWithDefaultLabel() {
        return withDefaultLabel;
    }

    /**
     * In case of updates, the internal properties of this component need to be updated, for now it is just the
     * visibility of the panel.
     */
    @Override
    public void update(ModelChange modelChange) {
        try {
            // A ModelChange that is not a ModelEntity fails this cast and is only logged, and the
            // previous entity stays.
            this.modelEntity = (ModelEntity) modelChange;
            setVisible(getModelEntity().isVisible());
        } catch (Exception throwable) {
            getLogger().log(Level.SEVERE, String.format("%s#update: error updating component:%s", this.getClass().getSimpleName(), this), throwable);
        }
    }

    @Subscribe
    public final void onModelReplacedEvent(Sentinel sentinel) {
        // The panel is registered on the event bus in connect, so a Sentinel event reconnects it
        // and rebuilds its presenter.
        reconnect();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        connect(attachEvent.getUI());
        // Descendants receive the context after connecting, and each is reconnected in turn.
        propagateContextToChildren();
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        clean();
        // Restores the initial context so that a later attach starts from the default, not from a
        // context left over from an earlier attach.
        setValueContext(initialValueContext);
        super.onDetach(detachEvent);
    }

    @Override
    public final void reconnect() {
        if (getUI().isPresent()) {
            clean();
            connect(getUI().get());
            propagateContextToChildren();
        }
    }

    @Override
    public void setContent(Component content) {
        super.setContent(content);
        // New content receives the current context at once, even while the panel is not attached.
        propagateContextToChildren();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IFAccordionPanel [modelId=");
        builder.append(getModelId());
        builder.append(", initialValueContext=");
        builder.append(initialValueContext);
        builder.append(", valueContext=");
        builder.append(getValueContext());
        builder.append("]");
        return builder.toString();
    }

    private final void connect(UI ui) {
        if (getEntityPresenter() == null) {
            this.entityPresenter = new ModelEntityPresenter(this);
        }
        // accessSynchronously runs the presenter as a command on this UI under its session lock
        // before returning.
        ui.accessSynchronously(getEntityPresenter());
        // Both presenter and panel are registered, matching the two unregister calls in clean.
        ApplicationService.getCurrent().getEventBus().register(getEntityPresenter());
        ApplicationService.getCurrent().getEventBus().register(this);
    }

    private final void clean() {
        if (getEntityPresenter() != null) {
            try {
                // unbind the presenter from view before unregistering from the event-bus
                getEntityPresenter().dispose(this.getUI().get().getUIId());
                ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(getEntityPresenter());
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "#clean:", e);
            } finally {
                this.entityPresenter = null;
            }

        }
        // Unregistering the panel runs even if presenter cleanup failed or the presenter was
        // already null.
        try {
            ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "#clean:", e);
        }

    }

    /**
     * @return the presenter instance, or <code>null</code> after clean-up.
     */
    private final ModelEntityPresenter getEntityPresenter() {
        return this.entityPresenter;
    }

    /**
     * Sets the current value context as an attribute on the element.
     *
     * @param valueContext
     *            the valueContext to be set.
     */
    private final void setValueContextAttribute(String valueContext) {
        getElement().setAttribute("valueContext", valueContext);
    }

    private final void propagateContextToChildren() {
        // Walks all descendants, not just direct children, unlike IFAccordion, which updates only
        // its direct children.
        IFComponentUtil.getAllChildrenExclusive(this).forEach(component -> {
            if (component instanceof IFHasValueContext) {
                ((IFHasValueContext) component).setValueContext(getValueContext());
                ((IFHasValueContext) component).reconnect();
            }
        });
    }
}
