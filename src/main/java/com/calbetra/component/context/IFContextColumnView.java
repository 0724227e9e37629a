package com.calbetra.component.context;

import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Generic component to display context according to the given {@link IFAbstractContextContent} extended class.
 */
public final class IFContextColumnView extends IFAbstractContextView {

    private static final long serialVersionUID = -3771939584877734878L;
    
    /** Holder to show all context content in a horizontal layout. */
    private final HorizontalLayout contentLayout;
    /** Concrete context content class requested by a developer. */
    private final Class<? extends IFAbstractContextContent> contextType;
    /** Set to true to Show the checkbox selector in the context content column. */
    private boolean selectorVisible;
    
    /**
     * Creates a new instance requested <code>modelId</code> corresponding to the {@link ContextList} and 
     * using the concrete class extending {@link IFAbstractContextContent}.
     * 
     * @param modelId - the model id of the context list to display.
     * @param contextType - the developer specific context view class extending {@link IFAbstractContextContent}.
      */
    public IFContextColumnView(String modelId, Class<? extends IFAbstractContextContent> contextType) {
        this(modelId, contextType, true);
    }

    /**
     * Creates a new instance requested <code>modelId</code> corresponding to the {@link ContextList} and 
     * using the concrete class extending {@link IFAbstractContextContent}.
     * 
     * @param modelId - the model id of the context list to display.
     * @param contextType - the developer specific context view class extending {@link IFAbstractContextContent}.
     * @param selectorVisible - flag to show the checkbox selector in the columns.
      */
    public IFContextColumnView(String modelId, Class<? extends IFAbstractContextContent> contextType, boolean selectorVisible) {
        // The super constructor has already built the button bar, so contentLayout lands below it.
        // contextType and selectorVisible are read only in initialize(), addToModel() and later
        // calls, all after construction.
        super(modelId);
        this.contextType = contextType;
        this.selectorVisible = selectorVisible;
        contentLayout = new HorizontalLayout();
        contentLayout.setPadding(false);
        add(contentLayout);
    }

    @Override
    protected void initialize() {
        try {
            // Rebuilds from scratch on every connect. A failure midway leaves the columns built so
            // far and is only logged.
            contentLayout.removeAll();
            List<ModelContext> contents = getModelEntity().getContexts(); 
            // contextType needs a public (ModelContext, Integer) constructor; getConstructor()
            // finds no other.
            Constructor<? extends IFAbstractContextContent> constructor = contextType.getConstructor(ModelContext.class, Integer.class);
            int index = 0;
            for(ModelContext context : contents) {
                IFAbstractContextContent contextColumn = constructor.newInstance(context, getModelEntity().indexOf(context));
                // Layout position counts 0, 1, 2 and so on, while the model index passed above
                // comes from indexOf().
                contextColumn.setIndex(index++);
                contentLayout.add(new IFContextColumn(contextColumn, selectorVisible));
            }
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, 
                            String.format("%s#initialize: error when initializing this component from model", this.getClass().getSimpleName()), 
                            e);
        }
    }

    /**
     * Removes (checked) contents from the horizontal layout and from the model.
     */
    @Override
    public final void removeContent() {
        // Each checked column gets its own queued task and its own IFContextModifiedEvent, so two
        // checked columns give two removals and two events. When the calling thread already holds
        // the session lock, access() runs the task only as the lock is released, so children are
        // not removed while this stream is walked.
        contentLayout.getChildren().forEach(contentColumnCandidate -> {
            if(contentColumnCandidate instanceof IFContextColumn) {
                IFContextColumn contentColumn = (IFContextColumn) contentColumnCandidate;
                if(contentColumn.isSelected()) {
                    getUI().ifPresent(ui -> {
                        ui.access(() -> {
                            try {
                                removeFromModel(contentColumn);
                                contentLayout.remove(contentColumnCandidate);
                                // Resynchronize context positions
                                refreshData();
                            }
                            catch(Exception e) {
                                // Any failure shows a five-second notification. The event is still
                                // posted, with the size at that point.
                                Notification.show(getTranslation("context.comp.removecol.error"), 
                                                  5000, 
                                                  Notification.Position.MIDDLE);                                
                            }
                            finally {
                                ApplicationService.getCurrent().getEventBus().post(new IFContextModifiedEvent(getSize()));
                            }
                        });
                    });
                }
            }
        });
    }

    /**
     * Creates a new {@link IFAbstractContextContent} column containing the {@link ModelContext} created from the 
     * user request and adds it to this component layout.
     */
    @Override
    public final void addContent() {
        getUI().ifPresent(ui -> {
            ui.access(() -> {
                try {
                    // Model first, because the new column reads its context back from the entity.
                    // refreshData() then renumbers every column.
                    addToModel();
                    refreshData();
                }
                catch(Exception e) {
                    Notification.show(getTranslation("context.comp.addcol.error"), 
                                      5000, 
                                      Notification.Position.MIDDLE);                                
                }
                finally {
                    ApplicationService.getCurrent().getEventBus().post(new IFContextModifiedEvent(getSize()));
                }
            });
        });
    }

    
    /**
     * Returns the internal layout holding the contents.
     *
     * @return the horizontal layout holding the context contents.
     */
    private final HorizontalLayout getContentLayout() {
        return contentLayout;
    }
    
    /**
     * Resynchronizes the content views with the model (entity) context order.
     */
    private final void refreshData() {
        // Maps the n-th column in layout order to contexts.get(n) and index n. Example: after
        // removing the middle of three columns, the two left get indexes 0 and 1 and contexts 0
        // and 1. modelIndex stays the constructor value. More columns than contexts would throw
        // IndexOutOfBoundsException.
        int index = 0;
        List<ModelContext> contexts = getModelEntity().getContexts(); 
        if(contexts != null && !contexts.isEmpty()) {
            List<Component> contentColumnsCandidate = getContentLayout().getChildren().collect(Collectors.toList());
            for(Component contentComponent : contentColumnsCandidate) {
                if(contentComponent instanceof IFContextColumn) {
                    IFContextColumn contentColumn = (IFContextColumn) contentComponent;
                    contentColumn.getContextContent().setIndex(index);
                    contentColumn.getContextContent().setContext(contexts.get(index));
                    index++;
                }
            }
        }
    }

    /**
     * Removes the given context content column from the model (entity).
     * 
     * @throws IFContextRemoveColumnException in case of any error while removing from the underlying model entity.
     */
    private final void removeFromModel(IFContextColumn contextView) throws IFContextRemoveColumnException {
        // Stays 0 in the log message if indexOf() itself fails.
        int index = 0;
        try {
            index = getModelEntity().indexOf(contextView.getContext());
            // Two guards: the entity must allow removal at this index, and no removal value may be
            // pending.
            if(getModelEntity().canRemoveRow(index)) {
                // Delete only if no model action is pending.
                if(getModelEntity().getRemovalValue() == null) {
                    getModelEntity().removeRow(index);
                }
                else {
                    getLogger().log(Level.WARNING, String.format("%s#removeFromModel: cannot delete row from model as there is an model action to be executed", this.getClass().getSimpleName()));
                    throw new IFContextRemoveColumnException(String.format("%s#removeFromModel: cannot delete row from model as there is an model action to be executed", this.getClass().getSimpleName()));
                }
            }
            else {
                getLogger().log(Level.WARNING, String.format("%s#removeFromModel: model entity says that no row can be removed at position:%s for context component:%s", this.getClass().getSimpleName(), index, getModelId()));
                throw new IFContextRemoveColumnException(String.format("%s#removeFromModel: model entity says that no row can be removed at position:%s for context component:%s", this.getClass().getSimpleName(), index, getModelId()));
            }
        }
        catch(Exception e) {
            getLogger().log(Level.SEVERE, 
                            String.format("%s#removeFromModel: error when trying to remove row at position:%s for context component:%s", this.getClass().getSimpleName(), index, getModelId()));
            throw new IFContextRemoveColumnException(String.format("%s#removeFromModel: failed to remove row at position:%s from context component:%s:", 
                                                                   this.getClass().getSimpleName(),                                                                   
                                                                   index, 
                                                                   getModelId()), 
                                                     e);
        }
    }

    /**
     * Adds a context content column to the model (entity).
     * 
     * @throws IFContextAddColumnException in case of any error (GUI rendering) or un-compliance with the underlying model entity.
     */
    private final void addToModel() throws IFContextAddColumnException {                        
        boolean selected = false;
        // Default position is the end: with three columns the new row goes to index 3.
        int index = getContentLayout().getComponentCount();

        Iterator<Component> childrenIt = getContentLayout().getChildren().iterator(); 
        try {
            // Was a context content column selected (so that we take a position adjacent)?
            while(childrenIt.hasNext()) {
                Component contextContentComponent = childrenIt.next();
                if(contextContentComponent instanceof IFContextColumn) {
                    IFContextColumn contextContentColumn = (IFContextColumn) contextContentComponent;
                    if(contextContentColumn.isSelected()) {
                        // The first checked column in layout order wins. Its model index becomes
                        // the insertion index and its checkbox is cleared; other checked columns
                        // stay checked.
                        index = getModelEntity().indexOf(contextContentColumn.getContextContent().getContext());
                        selected = true;
                        contextContentColumn.getSelector().setValue(false);
                        break;
                    }                        
                }
            }
            
            // Register the given column view context to the model entity.
            if(getModelEntity().canAddRow(index)) {                
                getModelEntity().addRow(index);
                Constructor<? extends IFAbstractContextContent> constructor = contextType.getConstructor(ModelContext.class, Integer.class);
                // The context is read back from the entity at the index just added.
                ModelContext context = getModelEntity().get(index);
                IFAbstractContextContent contextContent = constructor.newInstance(context, getModelEntity().indexOf(context));
                // Temporary value: with three columns this sets 4, and refreshData() in
                // addContent() then resets it to the real position.
                contextContent.setIndex(getContentLayout().getComponentCount() + 1);
                if(selected) {
                    // Uses the model index as layout position, which holds while layout order
                    // matches model order.
                    contentLayout.addComponentAtIndex(index, new IFContextColumn(contextContent, selectorVisible));
                }
                else {
                    contentLayout.add(new IFContextColumn(contextContent, selectorVisible));
                }
            }
            else {
                getLogger().log(Level.SEVERE, String.format("IFContextColumnView#addToModel: model entity says that no row can be added at position:%s for context component:%s", index, getModelId()));
                throw new IFContextAddColumnException(String.format("IFContextColumnView#addToModel: failed to add row at position:%s for context component:%s", index, getModelId()));                
            }
        }
        catch(Exception e) {
            getLogger().log(Level.SEVERE, String.format("IFContextColumnView#addToModel: failed to add row at position:%s for context component:%s", index, getModelId()), e);
            throw new IFContextAddColumnException(String.format("IFContextColumnView#addToModel: failed to add row at position:%s for context component:%s", index, getModelId()), e);
        }
    }
}
