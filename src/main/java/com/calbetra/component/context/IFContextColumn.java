package com.calbetra.component.context;

import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Vertical deck of a given context: has a selector {@link Checkbox} (to check/uncheck context) 
 * and a given content.
 * 
 */
public final class IFContextColumn extends VerticalLayout implements Loggable {

    private static final long serialVersionUID = 3538769159217895103L;

    /** Selector to check the context. */
    private Checkbox selector;
    /** Selector checking state: default to unchecked (false). */
    private boolean selected = false;    
    /** Associated context column content (specialized for a specific context). */
    private final IFAbstractContextContent contextContent;
    /** Immutable context identifier. */
    private final String identifier;    
    
    /**
     * Creates a new instance with the given parameters.
     * 
     *  @param contextContent - the context content to display.
     */
    public IFContextColumn(IFAbstractContextContent contextContent) {
        // The selector checkbox is visible by default.
        this(contextContent, true);
    }
    
    /**
     * Creates a new instance with the given parameters.
     * 
     *  @param contextContent - the context content to display.
     *  @param selected - flag to state if the selector is visible.
     */
    public IFContextColumn(IFAbstractContextContent contextContent, boolean selected) {
        // The second argument sets only the selector's visibility. isSelected() starts false
        // either way.
        if(contextContent == null) {
            throw new IllegalArgumentException(String.format("%s#new: constructor parameters cannot be null", this.getClass().getSimpleName()));
        }
        setPadding(false);
        setSpacing(false);
        setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        // The selector is built before the content and added first, so the checkbox sits above the
        // content.
        initSelector(selected);
        this.contextContent = contextContent;            
        // Captured once. A later setContext() on the content changes getContext() but not this
        // identifier or the element id.
        this.identifier = contextContent.getContext().getIdentifier();
        this.setId(identifier);
        add(selector);
        add(contextContent);
    }
    
    /**
     * Returns the state of this component
     *
     * @return <b>true</b> if this component is selected <b>false</b> otherwise.
     */
    public final boolean isSelected() {
        return selected;
    }
    
    /**
     * Returns the identifier of the underlying context.
     *
     * @return the immutable {@link ModelContext} identifier.
     */
    public final String getIdentifier() {
        return identifier;
    }
    
    /**
     * Returns the context associated with this component.
     *
     * @return the content {@link ModelContext}.
     */
    public final ModelContext getContext() {
        return contextContent.getContext();
    }
        
    public final IFAbstractContextContent getContextContent() {
        return contextContent;
    }

    public final Checkbox getSelector() {
        return selector;
    }
    
    private final void initSelector(boolean selected) {
        selector = new Checkbox();
        // Keeps selected in step with the checkbox, including programmatic setValue(), which
        // addToModel relies on to clear a selection.
        selector.addValueChangeListener(event -> this.selected = event.getValue());
        selector.setVisible(selected);        
    } 
}
