package com.calbetra.component.server;

import com.calbetra.component.IFHasKey;
import com.calbetra.core.MessageLibrary;
import com.calbetra.fk.events.AbstractModelAccessor;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.impl.observer.ModelObserver;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.message.dynamicmappings.jaxb.DynamicMessageMapping;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.server.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

/**
 * 
 * Provides update functionality for static texts. The text rendered by the component is updated on model
 * event based on the provided IFHasKey parameter.
 * 
 * 
 */
public abstract class ModelKeyPresenter extends AbstractModelAccessor implements Command, ModelObserver {

	private static final long serialVersionUID = 8115332928799587761L;

	private final IFHasKey sourceComponent;

	protected ModelKeyPresenter(IFHasKey component) {

		super();

		if (component == null)
			throw new IllegalArgumentException(String.format(
					"%s#: cannot construct a model key presenter for a null Component", getClass().getSimpleName()));

		this.sourceComponent = component;
	}

	public final IFHasKey getSourceComponent() {
		return sourceComponent;
	}

	@Override
	public int hashCode() {

		// Unlike ModelEntityPresenter there is no per-instance id, so presenters whose components
		// share class, key and value context are equal and hash alike.
		return Objects.hash(sourceComponent.getClass().getName(), sourceComponent.getKey(),
				sourceComponent.getValueContext());
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		ModelKeyPresenter other = (ModelKeyPresenter) obj;
		return Objects.equals(sourceComponent.getClass().getName(), other.getSourceComponent().getClass().getName())
				&& Objects.equals(sourceComponent.getKey(), other.sourceComponent.getKey())
				&& Objects.equals(sourceComponent.getValueContext(), other.sourceComponent.getValueContext());
	}

	@Override
	public void execute() {
		addModelListener(this);
		connectComponent(getSourceComponent());
	}

	/**
	 * Reconnects the component when a changed model reference is one of the
	 * parameters of its key within the current model context.
	 * 
	 * @param e
	 *            the event carrying the changed model references.
	 */
	@Override
	public void modelChanged(ComponentUpdateEvent e) {

		Collection<ModelReference> refs = e.getReferences();

		if ((refs == null) || (refs.isEmpty()))
			return;

		// A key with no parameters never reacts to model changes.
		List<String> params = getParams(getSourceComponent().getKey());

		if ((params == null) || (params.isEmpty()))
			return;

		Optional<String> result = Optional.empty();

		for (ModelReference ref : refs) {

			// Matching is by substring: the parameter "order.total" matches model id "total". The
			// reference context must also equal the component's current context.
			result = params.stream()
					.filter(p -> p.contains(ref.getModelId())
							&& getSourceComponent().getCurrentModelContext().equals(ref.getContext()))
					.findAny();

			// One match is enough; the component is reconnected once however many references
			// match.
			if (result.isPresent())
				break;
		}

		if (result.isPresent())
			connectComponent(getSourceComponent());
	}

	/**
	 * Connect this component to the current data entity.
	 * 
	 * @param component
	 *            input component
	 */
	protected void connectComponent(final IFHasKey component) {

		ActiveModel model;

		String text = null;

		try {

			model = ApplicationService.getCurrent().getCurrentModel();

			try {

				// Context-aware text is tried first; the plain text for the key is used only if
				// that lookup throws MissingResourceException.
				text = model.getMessageSource().getContextText(component.getLocale(),
						component.getKey(), model, component.getCurrentModelContext());

			} catch (MissingResourceException e) {

				try {

					text = model.getMessageSource().getText(component.getLocale(),
							component.getKey());

				} catch (Exception ex) {

					getLogger().log(
							Level.SEVERE,
							String.format("%s#connectComponent: could not obtain text for key:%s",
									getClass().getSimpleName(), component.getKey()), ex);
				}
			}

		} catch (Exception e) {

			getLogger().log(Level.SEVERE,
					String.format("%s#connectComponent: could not connect component:%s", getClass().getSimpleName(), component), e);

		} finally {

			// Always called, with null when no text could be obtained.
			component.setText(text);
		}

	}

	/**
	 * Add a ModelObserver to the observers of the current model.
	 * 
	 * @param listener
	 */
	protected void addModelListener(ModelObserver listener) {

		removeModelListener(listener);
		((FkModelImpl) ApplicationService.getCurrent().getCurrentModel()).getObserverRegistry().addObserver(listener);
	}

	/**
	 * If a ModelObserver is registered, remove it from the event of model
	 * change.
	 * 
	 * @param listener
	 */
	protected void removeModelListener(ModelObserver listener) {
		if ((listener != null) && (ApplicationService.getCurrent().getCurrentModel() != null))
			((FkModelImpl) ApplicationService.getCurrent().getCurrentModel()).getObserverRegistry()
					.removeObserver(listener);
	}

	/**
	 * Removes this presenter from the observers of the model of the given UI.
	 * 
	 * @param uiId
	 *            identification for the ui instance.
	 */
	public final void dispose(int uiId) {

		if (ApplicationService.getForUi(uiId).getCurrentModel() != null)
			((FkModelImpl) ApplicationService.getForUi(uiId).getCurrentModel()).getObserverRegistry()
					.removeObserver(this);

	}

	/**
	 * Get ModelContext addressed by <code>contextId</code> in the current fk
	 * model.
	 * 
	 * @param cfgContextId
	 *            the context identifier.
	 * @param applyContext
	 *            any forwarded context from the invoking component.
	 * @return the ModelContext provided by the <code>contextId</code>
	 * @throws ModelContextException
	 *             if no such context exists.
	 */
	public final ModelContext getModelContext(String cfgContextId, String applyContext) throws ModelContextException {

		return getModelContext(ApplicationService.getCurrent().getCurrentModel(), cfgContextId, applyContext);
	}

	/**
	 * Never returns null: a missing library, a missing mapping or any error gives an empty list,
	 * though a mapping may supply null, which modelChanged treats as no parameters.
	 */
	private List<String> getParams(String key) {

		DynamicMessageMapping mapping;

		List<String> paramList = new ArrayList<String>();

		try {

			MessageLibrary messageLibrary = ApplicationService.getCurrent().getCurrentModel()
					.getMessageSource().getMessageLibrary();

			if (messageLibrary != null) {

				mapping = messageLibrary.getMapping(key);
				if (mapping != null) {
					paramList = mapping.getParams();
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					String.format("%s#getParams: could not get parameters from FK for key: %s", getClass().getSimpleName(), key), e);
		}
		return paramList;
	}
}
