package com.calbetra.component.context;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.button.IFButton;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Generic component to display context according to given design constraints.
 */
public abstract class IFAbstractContextView extends VerticalLayout implements IFHasEntity, Loggable {

    private static final long serialVersionUID = 2342473429863056179L;
    
    /** Immutable (by design) model id of this component. */
    private final String modelId;
    /** Immutable (by design) initial value context of this component's model entity. */
    private final String initialValueContext;
    /** Current (volatile) value context of this component. */
    private String valueContext;
    /** Current (volatile) value context operation of this component. */
    private String valueContextOperation;
    /** Model entity holding the context. */
    private ContextList modelEntity;
    /** Model presenter. */
    private ModelEntityPresenter entityPresenter;
    /** Added to the right of the layout: adds a blank content. */
    private final IFButton addContent;
    /** Added to the left of the layout: removes the selected contents. */
    private final IFButton removeContent;    
   /** Button bar component holder. */
   private final HorizontalLayout actionComponentsLayout;

    /**
     * Creates a new instance linked to the {@link ContextList} corresponding to the given model id.
     * 
     * @param modelId - the model id of the context to display.
     */
    protected IFAbstractContextView(String modelId) {
        // modelId doubles as the element id and as the prefix of the button ids, e.g. "sales"
        // gives "sales_removeRow" and "sales_addRow".
        this.modelId = modelId;
        this.setId(modelId);
        setSizeFull();
        setPadding(false);
        setSpacing(false);
        removeContent = new IFButton(VaadinIcon.MINUS_SQUARE_O.create());
        removeContent.setId(String.format("%s_removeRow", modelId));
        addContent = new IFButton(VaadinIcon.PLUS_SQUARE_O.create());
        addContent.setId(String.format("%s_addRow", modelId));
        actionComponentsLayout =  new HorizontalLayout();
        // The presenter must exist before the next line, which reads the default context from it.
        this.entityPresenter = new ModelEntityPresenter(this);
        this.initialValueContext = getEntityPresenter().getDefaultContextAsString();
        // Also writes the "valueContext" element attribute, so the DOM holds the default context
        // from construction on.
        setValueContext(initialValueContext); 
        
        // Runs last because it wires the buttons and layout created above. Subclass fields are not
        // yet set at this point.
        buildLayout();
    }

    @Override
    public String getModelId() {
        return modelId;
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
    public ContextList getModelEntity() {
        return modelEntity;
    }
    
    /**
     * Until update() has supplied an entity, the presenter's default context stands in.
     */
    @Override
    public ModelContext getCurrentModelContext() {
        ModelContext result = null;
        if(modelEntity == null) {
            result = getEntityPresenter().getDefaultContext();
        }
        else {
            result = this.modelEntity.getReference().getContext();
        }
        return result;
    }
    
    /**
     * Without an entity, the reference is built from the model id and the current (default)
     * context.
     */
    @Override
    public ModelReference getModelReference() {
        ModelReference result = null;
        if(modelEntity == null) {
            result = getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext());
        }
        else {
            result = this.modelEntity.getReference();
        }
        return result;
    }
    
    @Override
    public Locale getLocale() {
        return super.getLocale();
    }
     
    /**
     * This view has no default label, so the key is ignored and isWithDefaultLabel() answers
     * false.
     */
    @Override
    public void setDefaultLabel(@SuppressWarnings("unused") String defaultLabelKey) {
    }
    
    @Override
    public boolean isWithDefaultLabel() {
        return false;
    }
        
    @Override
    public void update(ModelChange entity) {
        // A non-ContextList entity fails the cast and leaves modelEntity unchanged. A null entity
        // is stored and then fails on isEnabled(), leaving the enabled state as it was. Both are
        // logged, not thrown.
        try {
            this.modelEntity = (ContextList) entity;
            if(!getModelEntity().isEnabled()) {
                setEnabled(false);
            }
            else {
                setEnabled(true);                    
            }
        }
        catch(Exception e) {
            getLogger().log(Level.SEVERE, String.format("%s#update: error updating/initializing component:%s", this.getClass().getSimpleName(), getModelId()), e);            
        }
    }


    /**
     * Build design (layout) and binds action.
     */
    private void buildLayout() {
        // Button bar component
        actionComponentsLayout.setSizeFull();
        // The lambdas call the subclass overrides at click time.
        getRemoveContentComponent().setAction(() -> removeContent());
        getAddContentComponent().setAction(() -> addContent());
        actionComponentsLayout.add(getRemoveContentComponent());
        actionComponentsLayout.add(getAddContentComponent());
        // Added before any subclass content, so the button bar sits on top.
        add(actionComponentsLayout);
    }
    
    /**
     * Returns the add content button
     *
     * @return the add content button.
     */
    private final IFButton getAddContentComponent() {
        return addContent;
    }
    
    /**
     * Returns the remove content button
     *
     * @return the remove content button.
     */
    private final IFButton getRemoveContentComponent() {
        return removeContent;
    }
    
    /**
     * Updates the context content after a model change has occurred.
     *
     * @param event - the model change event.
     */
    @Subscribe
    public final void onModelChange(ComponentUpdateEvent event) {
        // Ignored while detached. Otherwise the refresh is queued under the UI session lock, since
        // the bus may deliver from a thread not holding it.
        getUI().ifPresent(ui -> {
            ui.access(() -> updateComponentUI());
        });
    }

    /**
     * Reconnects to the model after it was replaced (restored).
     *
     * @param ignored - the model replaced event.
     */
    @Subscribe
    public final void onModelReplacedEvent(Sentinel ignored) {
        reconnect();
    }
    

    /**
     * Returns the current number of context contained in the component.
     *
     * @return the number of context in the {@link ContextList}
     */
    public final int getSize() {
        // Needs update() to have run first. A null context list counts as 0.
        List<ModelContext> contents = getModelEntity().getContexts();
        return (contents != null ? contents.size() : 0);
    }
    
    /**
     * Returns the layout holding the action buttons.
     *
     * @return the action buttons holder
     */
    public final HorizontalLayout getActionComponentsLayout() {
        return actionComponentsLayout;
    }
    
    /**
     * Convenience method for subclass to re-load their content in the case 
     * the component was moved to another page.
     */
    @Override
    public final void reconnect() {
        // No-op while detached. clean() runs first so connect() neither registers the view on the
        // bus twice nor keeps a stale presenter.
        if(getUI().isPresent()) {
            clean();
            connect(getUI().get());
        }
    }

    /**
     * Associate and updates events when attached to the given UI.
     * 
     * @param attachEvent - the attach event.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // connect() runs the presenter, registers on the bus, then builds the content for this UI.
        connect(attachEvent.getUI());
    }

    /**
     * Remove event and remove self from the given UI.
     * 
     * @param event - the detach event.
     */
    @Override
    protected void onDetach(DetachEvent event) {
        // clean() uses getUI().get(), so it must run before super.onDetach() while the UI is still
        // reachable. The value context is reset so a later attach starts from the default.
        clean();
        setValueContext(initialValueContext);
        super.onDetach(event);
    }

    /**
     * Initializes the view content from the model entity contexts.
     */
    protected abstract void initialize();

    /**
     * Removes the (checked) context content components.
     */
    protected abstract void removeContent();

    /**
     * Adds a blank content (model and frontend).
     */
    protected abstract void addContent();
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IFAbstractContextView [modelId=");
        builder.append(getModelId());        
        builder.append(", initialValueContext=");
        builder.append(initialValueContext);
        builder.append(", valueContext=");
        builder.append(getValueContext());
        builder.append("]");
        return builder.toString();
    }
    
    /**
     * Updates the components for the current model entity state.
     */
    private final void updateComponentUI() {
        // With a null entity the buttons keep their state. A disabled entity turns both off. An
        // enabled one turns add on, and remove on only when at least one row exists.
        try {
            if((getModelEntity() != null) &&
               (!getModelEntity().isEnabled())) {
                getRemoveContentComponent().setEnabled(false);
                getAddContentComponent().setEnabled(false);
            }
            else if((getModelEntity() != null) &&
                    (getModelEntity().isEnabled())) {
                
                // Remove button
                if(getModelEntity().size() > 0) {
                    getRemoveContentComponent().setEnabled(true);
                }
                else {
                    getRemoveContentComponent().setEnabled(false);    
                }
                
                // Add button
                getAddContentComponent().setEnabled(true);
            }
        }
        catch (ModelContextException e) {
            // Only ModelContextException is caught here; other runtime exceptions reach the
            // caller.
            getLogger().log(Level.SEVERE, String.format("%s#updateComponentUI: error when updating this Component", this.getClass().getSimpleName()), e);
        }
    }
    
    /**
     * Hooks model listener (entity presenter) + initialization op.
     */
    private final void connect(UI ui) {
        // clean() nulls the presenter, so a reconnect or re-attach needs a new one.
        if(getEntityPresenter() == null) {
            this.entityPresenter = new ModelEntityPresenter(this);
        }
        // Runs the presenter synchronously under the session lock before the view registers for
        // events.
        ui.accessSynchronously(getEntityPresenter());
        ApplicationService.getCurrent().getEventBus().register(this);
        // Buttons first, then the subclass builds its content from the entity.
        updateComponentUI();
        initialize();
    }
    
    /**
     * Unhooks listeners (model + event).
     */
    private final void clean() {
        // Requires an attached UI: getUI().get() throws NoSuchElementException otherwise.
        if(getEntityPresenter() != null) {
            getEntityPresenter().dispose(getUI().get().getUIId());
            entityPresenter = null;
        }

        try {
            // Unregisters from the bus of this UI's ApplicationService. Guava throws
            // IllegalArgumentException for a subscriber not registered there, and that case is
            // logged as a warning.
            ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
        }
        catch(Exception e) {
            getLogger().log(Level.WARNING, "#clean:", e);
        }
    }
    
    /**
     * Returns the entity presenter associated with this view.
     *
     * @return the model list entity presenter maintaining the live-stream with the model.
     */
    private final ModelEntityPresenter getEntityPresenter() {
        return entityPresenter;
    }
    
    /**
     * Sets the attribute with the given value to this element.
     * 
     * @param valueContext - the new context to write in the element.
     */
    private final void setValueContextAttribute(String valueContext) {
        getElement().setAttribute("valueContext", valueContext);
    }
}
