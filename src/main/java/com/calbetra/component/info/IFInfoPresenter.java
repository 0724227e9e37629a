package com.calbetra.component.info;

import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.events.AbstractModelAccessor;
import com.calbetra.services.ApplicationService;

import java.util.Objects;

/**
 * Provides control for the info UI element.
 * 
 */
public final class IFInfoPresenter extends AbstractModelAccessor {

	/*
	 * The parent component
	 */
	private final IFInfo infoComponent;
	
	/*
	 * Constructs
	 */
	IFInfoPresenter(final IFInfo infoComponent) {
		super();
		this.infoComponent = infoComponent;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash reads the component's current value context, which changes whenever
		// setValueContext is called, so the hash is not stable while the presenter sits in a
		// hashed collection.
		return Objects.hash(getInfoComponent().getClass().getName(), getInfoComponent().getDialogId(), getInfoComponent().getKey(), getInfoComponent().getValueContext());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IFInfoPresenter other = (IFInfoPresenter) obj;
		// Equality compares the components' class, dialog id, key and value context rather than
		// presenter identity, matching hashCode.
		return Objects.equals(getInfoComponent().getClass().getName(), other.getInfoComponent().getClass().getName()) &&	Objects.equals(getInfoComponent().getDialogId(), other.getInfoComponent().getDialogId()) && 
				Objects.equals(getInfoComponent().getKey(), other.getInfoComponent().getKey()) &&
				Objects.equals(getInfoComponent().getValueContext(), other.getInfoComponent().getValueContext());
	}

	/*
	 * @return the component managed by this presenter.
	 */
	private final IFInfo getInfoComponent() {
		return infoComponent;
	}

	/*
	 * @return the model context as defined by this presenter's parent and entail.
	 * 
	 * @param valueContext The value context string.
	 * @param operation The operation as a string.
	 * @return the model context obtained.
	 * @throws ModelContextException thrown if the context cannot be obtained.
	 */
	final ModelContext getModelContext(final String valueContext, final String operation) 
			throws ModelContextException {
		// Resolves against whatever model ApplicationService reports as current at call time.
		return getModelContext(ApplicationService.getCurrent().getCurrentModel(), valueContext, operation);
	}

}
