/*
 * Model accessor tied to one IFAccordion that turns the accordion's value context and operation
 * into a ModelContext against the current application model. Equality comes from the accordion's
 * class name, id and current value context, not from which presenter instance it is.
 */
package com.calbetra.component.accordion;

import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.events.AbstractModelAccessor;
import com.calbetra.services.ApplicationService;

import java.util.Objects;

/**
 * Generic presenter for managing the whole IFAccordion life-cycle.
 */
public class IFAccordionPresenter extends AbstractModelAccessor {

    private final IFAccordion accordionComponent;

    IFAccordionPresenter(IFAccordion accordionComponent) {
	this.accordionComponent = accordionComponent;
    }

    @Override
    public int hashCode() {
	// Reads the accordion's current value context, so the hash follows setValueContext; presenters
	// of accordions sharing class, id and context are equal.
	return Objects.hash(accordionComponent.getClass().getName(), accordionComponent.getId(), accordionComponent.getValueContext());
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	IFAccordionPresenter other = (IFAccordionPresenter) obj;
	return Objects.equals(accordionComponent.getClass().getName(), other.getAccordionComponent().getClass().getName())
		&& Objects.equals(accordionComponent.getId(), other.getAccordionComponent().getId())
		&& Objects.equals(accordionComponent.getValueContext(), other.getAccordionComponent().getValueContext());
    }

    /**
     * @return the accordionComponent
     */
    private final IFAccordion getAccordionComponent() {
	return accordionComponent;
    }

    /**
     * @return the model context for the given value context and operation.
     * @throws ModelContextException
     */
    final ModelContext getModelContext(String entityContext, String contextOperation)
	    throws ModelContextException {
	// Uses the model of the current application service, so it must run where
	// ApplicationService.getCurrent() is available.
	return getModelContext(ApplicationService.getCurrent().getCurrentModel(), entityContext, contextOperation);
    }
}
