/*
 * Accordion that carries a value context string, mirrors it into a valueContext element attribute
 * and hands it to those direct children that accept one. The context starts as the global context
 * identifier. On attach it may be replaced by the context of the first IFHasEntity in the UI whose
 * model id equals the source context id, and on detach it reverts to the global one. Its presenter
 * turns the context and operation into a ModelContext; the presenter is dropped on detach and
 * rebuilt on connect.
 */
package com.calbetra.component.accordion;

import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.impl.context.ModelContexts;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.accordion.Accordion;

import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Customized Accordion implementation.
 * 
 * All IFAccordion components are model-aware.
 */
public class IFAccordion extends Accordion implements IFHasValueContext, Loggable {

    private static final long serialVersionUID = -677243022486008503L;
    /**
     * Model id of the IFHasEntity component to copy the context from; when empty, the accordion
     * keeps its own context.
     */
    private Optional<String> sourceContextId;
    private final String initialValueContext;
    private String valueContext;
    private String valueContextOperation;
    private IFAccordionPresenter presenter;

    /**
     * Default constructor
     */
    public IFAccordion() {
	this(null);
    }

    /**
     * Constructor that determines the valueContext as the valueContext of the component with
     * {@code sourceContextId} identifier.
     * 
     * @param sourceContextId
     *            the identifier of a {@link IFHasEntity} component, could be <code>null</code>.
     */
    public IFAccordion(String sourceContextId) {
	setId("if-accordion-".concat(UUID.randomUUID().toString()));
	this.presenter = new IFAccordionPresenter(this);
	this.sourceContextId = Optional.ofNullable(sourceContextId);
	// The constructor assigns the field directly, so the element attribute appears only once
	// setValueContext runs, for example during connect or detach.
	this.initialValueContext = ModelContexts.GLOBAL.getIdentifier();
	this.valueContext = initialValueContext;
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
    public final String getValueContextOperation() {
	return valueContextOperation;
    }

    @Override
    public void setValueContextOperation(String valueContextOperation) {
	this.valueContextOperation = valueContextOperation;
    }

    public final String getInitialValueContext() {
	return initialValueContext;
    }

    @Override
    public ModelContext getCurrentModelContext() {
	ModelContext modelContext = null;
	try {
	    // Any failure is logged and null is returned, so callers must handle a missing context.
	    modelContext = getPresenter().getModelContext(getValueContext(), getValueContextOperation());
	} catch (Exception e) {
	    getLogger().log(Level.SEVERE, String.format("%s#getCurrentModelContext: error obtaining model context for: ", getId()), e);
	}
	return modelContext;
    }

    /**
     * @return the identifier where this component has obtained its context from.
     */
    public final String getSourceContextId() {
	return sourceContextId.orElse(null);
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
	super.onAttach(attachEvent);
	connect(attachEvent.getUI());
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
	clean();
	setValueContext(initialValueContext);
	super.onDetach(detachEvent);
    }

    @Override
    public final void reconnect() {
	// Skipped while detached, since connect needs the UI to search for the source component.
	if (getUI().isPresent()) {
	    clean();
	    connect(getUI().get());
	}
    }

    private final void connect(UI ui) {
	// A detach clears the presenter, so a re-attach rebuilds it here.
	if (this.presenter == null) {
	    this.presenter = new IFAccordionPresenter(this);
	}
	if (sourceContextId.isPresent()) {
	    // Searches the entire UI tree, not just this accordion, and takes the first match in
	    // pre-order; with no match the current context stays.
	    Optional<Component> valueSource = IFComponentUtil.getAllChildren(ui)
		    .filter(component -> (component instanceof IFHasEntity) && (((IFHasEntity) component).getModelId().equals(sourceContextId.get())))
		    .findFirst();
	    if (valueSource.isPresent()) {
		setValueContext(((IFHasEntity) valueSource.get()).getValueContext());
	    }
	}
	// Only direct children are updated; each gets this context first and is then told to
	// reconnect.
	getChildren().forEach(component -> {
	    if (component instanceof IFHasValueContext) {
		((IFHasValueContext) component).setValueContext(getValueContext());
		((IFHasValueContext) component).reconnect();
	    }
	});
    }

    private final void clean() {
	if (getPresenter() != null) {
	    presenter = null;
	}
    }

    /**
     * @return the presenter instance, or <code>null</code> after clean-up.
     */
    private final IFAccordionPresenter getPresenter() {
	return presenter;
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
}
