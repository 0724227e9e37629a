package com.calbetra.component.context;

import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

/**
 * Generic Context content component displaying a given model context content (applies to extended classes).
 * <br/>
 * <br/>Extend this component to provide/implement a specific (depending on the context) GUI.
 */
public abstract class IFAbstractContextContent extends Div implements Loggable {

    private static final long serialVersionUID = 1551098064203222932L;

    /** Associated model context. */
    private ModelContext context;
    /** 
     * Index (position) of this view in the container holding it. 
     * May be modified by the {@link IFContextColumnView}.
     **/
    private Integer index;
    /** (Immutable) model index of the context content. */
    private final Integer modelIndex;
        
    /**
     * Default constructor: always fails, as a context is mandatory.
     */
    protected IFAbstractContextContent() {
        // Passes a null context, so the check in the two-argument constructor always throws
        // IllegalArgumentException. Subclasses must supply a context.
        this(null, null);
    }

    /**
     * Creates an instance with the given parameters.
     *
     * @param context - the context holding this content.
     * @param modelIndex - the model index of this context holding this content.
     */
    public IFAbstractContextContent(ModelContext context, Integer modelIndex) {
        // Checked first because add(getContent()) below reads context.getIdentifier() for every
        // child. modelIndex is not checked and may be null.
        if(context == null) {
            throw new IllegalArgumentException("When constructing a context content component, context is mandatory.");
        }
        this.context = context;
        this.modelIndex = modelIndex;
        setSizeFull();
        
        // getContent() runs inside this constructor, before the subclass's field initializers and
        // constructor body, so it must not rely on them. Adding through the overridden add()
        // stamps the context identifier on its IFHasEntity children.
        add(getContent());
    }

    /**
     * Returns the context identifier of this view.
     *
     * @return the context identifier.
     */
    public final String getIdentifier() {
        return this.context.getIdentifier();
    }
    
    /**
     * Returns the associated context for this component.
     *
     * @return the underlying context.
     */
    public final ModelContext getContext() {
        return context;
    }

    /**
     * Updates the underlying context content NOTE: used by the {@link IFContextColumnView}  
     *
     * @param context - the new context. 
     */
    public final void setContext(ModelContext context) {
        // Only swaps the reference. Children already added keep the value context they got from
        // the previous identifier, and getModelIndex() still returns the constructor value.
        this.context = context;
    }

    /**
     * Returns the component's index in its container.
     *
     * @return the index in the container
     */
    public final Integer getIndex() {
        return index;
    }

    /**
     * Sets the current index of this component. NOTE: the index is used by the 
     * {@link IFContextColumnView} to automatically set the column indexes.
     * 
     * @param index - the new index.
     */
    public final void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Returns the (immutable) index of the context content associated with this component in the model. 
     *
     * @return the model content index
     */
    public final Integer getModelIndex() {
        return modelIndex;
    }
    
    /**
     * Appends the given components to this container after setting the value context of their children.
     * 
     * @param components - the component to add.
     */
    @Override
    public void add(Component... components) {
        // A null or empty array skips the stamping but is still passed on to super.add().
        if(components != null) {
            if(components.length > 0) {
                // Sets the component entity holder context for all children component
                for(Component component : components) {
                    // Each IFHasEntity returned for the component receives the current context
                    // identifier as value context before it is attached.
                    IFComponentUtil.getAllChildren(component).forEach(componentChild -> {
                        if(componentChild instanceof IFHasEntity) {
                            IFHasEntity entityComponent = (IFHasEntity) componentChild;
                            entityComponent.setValueContext(context.getIdentifier());
                        }
                    });
                }
            }            
        }
        super.add(components);

    }

    /**
     * Returns the context content component to be displayed.
     *
     * @return the context content.
     */
    public abstract Component getContent();
  
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IFAbstractContextContent [context=");
        builder.append(context);
        builder.append(", index=");
        builder.append(index);
        builder.append(", modelIndex=");
        builder.append(modelIndex);
        builder.append("]");
        return builder.toString();
    }
}
