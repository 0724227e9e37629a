/*
 * Shows a boolean model value as read-only text: one of two translated strings, or an empty string
 * for null. The constructor creates a ModelEntityPresenter and takes its default context as the
 * initial value context, unless the caller supplies a context of its own. On attach, the presenter
 * runs synchronously on the UI and the component registers itself on the application event bus.
 * The presenter then sends the entity through update, which caches it and applies its value,
 * visibility and enabled state. A Sentinel event triggers a full reconnect. On detach, the
 * presenter is disposed, the component is unregistered, and the value context is reset.
 */
package com.calbetra.component.checkbox;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.model.entity.ModelException;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Displays the state of a check box as 1 of 2 strings, depending if the state is true or false.
 */
public final class IFCheckboxAsText extends Span implements IFHasEntity, IFHasValue, Loggable {


	private static final long serialVersionUID = 5307775685161872466L;

	// Final fields
	/**
	 * The model id the field is bound to.
	 */
	private final String modelId;
	
	/**
	 * Invariant.
	 */
	private final String initialValueContext;

	
	// Mutable
	private String valueContext;
	
	private String valueContextOperation;

	/**
	 * Cache of the model (domain) entity.
	 */
	private ModelEntity modelEntity;
	
	
	
	private transient Object valueForModel;
	

	/**
	 * i18n properties keys for the checkbox text.
	 */
	private final String I18N_KEY_FOR_TRUE = "checkbox.text.true";
	private final String I18N_KEY_FOR_FALSE = "checkbox.text.false";
	
	private boolean buffered = false;

	/**
	 * Set to null by clean and recreated by connect, so it is null between a detach and the next
	 * attach.
	 */
	private ModelEntityPresenter entityPresenter;
	
	

	public IFCheckboxAsText(String modelId) {
		// A null value context selects the presenter's default context.
		this(modelId, null);
	}
	
	/**
	 * Constructor.
	 *
	 * @param modelId the model id
	 * @param valueContext the value context, or null for the default one
	 */
	public IFCheckboxAsText(String modelId, String valueContext) {
		super();
		this.modelId = modelId;
		setId(modelId);
		entityPresenter = new ModelEntityPresenter(this);
		// Read from the presenter before any caller context is applied, so a custom context still
		// returns to this default on detach.
		initialValueContext = getEntityPresenter().getDefaultContextAsString();
		if (valueContext != null) {
			setValueContext(valueContext);
		} else {
			setValueContext(initialValueContext);
		}
	}


	
	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public Object getValueForModel() {
		return valueForModel;
	}


	@Override
	public Object getComponentValue() {
		// Boolean.FALSE is returned only when reading the entity value throws ModelException,
		// which is logged.
		Object ret = Boolean.FALSE;
		try {
			ret = getModelEntity().getValue();
		} catch (ModelException e) {
			getLogger().log(Level.SEVERE,
					String.format("%s#getComponentValue: error obtaining value from FK:%s", getClass().getSimpleName(), this), e);
		}
		return ret;
	}
	
	
	@Override
	public void setComponentValue(Object value) {
		// The value must be a Boolean or null: TRUE shows the "checkbox.text.true" translation,
		// FALSE shows the "checkbox.text.false" translation, and null clears the text.
		if (value != null && (Boolean)value) {
			setText(getTranslation(I18N_KEY_FOR_TRUE));
		} else if (value != null && !(Boolean)value) {
			setText(getTranslation(I18N_KEY_FOR_FALSE));
		} else {
			setText("");
		}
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
	public void setValueContextOperation(String op) {
		valueContextOperation = op;
	}

	@Override
	public ModelContext getCurrentModelContext() {
		// Before the first update, the context comes from the presenter's default; after that, it
		// comes from the cached entity's reference.
		return modelEntity == null ? getEntityPresenter().getDefaultContext() : modelEntity.getReference().getContext();
	}

	@Override
	public ModelReference getModelReference() {
		// Before the first update, the reference is built from the model id and the current
		// context; after that, the cached entity's own reference is returned.
		return modelEntity == null ? getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext()) : modelEntity.getReference();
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
	public void setDefaultLabel(String defaultLabel) {
		//nothing needed here
	}
	/**
	 * A text span uses no label, so the presenter is never asked to apply a default one.
	 */
	@Override
	public boolean isWithDefaultLabel() {
		return false;
	}

	public final boolean isBuffered() {
		return buffered;
	}


	@Override
	public void update(ModelChange change) {
		try {
			// The change must be a ModelEntity; any other type fails the cast before assignment
			// and leaves the previous entity cached, and the exception is logged below. A failure
			// after the cast leaves the new entity cached but the display only partly updated.
			modelEntity = (ModelEntity)change;
			setComponentValue(getModelEntity().getValue());
			setVisible(getModelEntity().isVisible());
			setEnabled(getModelEntity().isEnabled());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					String.format("%s#update: error updating component:%s", getClass().getSimpleName(), this), e);
		}
	}
	


	@Override
	public final void reconnect() {
		// Does nothing when the component is detached; otherwise it disposes, unregisters, then
		// connects again on the same UI.
		if (getUI().isPresent()) {
			clean();
			connect(getUI().get());
		}
	}



	
	/**
	 * Reconnects the component when the model is replaced.
	 * @param s the {@link Sentinel}
	 */
	@Subscribe
	public final void onModelReplacedEvent(Sentinel s) {
		// Delivered by the event bus only while this component is registered, that is, between
		// connect and clean.
		reconnect();
	}



	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The superclass attach runs first, then the presenter is connected and the component
		// joins the bus.
		connect(attachEvent.getUI());
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// clean needs getUI().get(), so it runs before the superclass detach; then the value
		// context goes back to its initial value.
		clean();
		setValueContext(initialValueContext);
		super.onDetach(detachEvent);
	}




	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFCheckboxAsText [modelId=");
		builder.append(getModelId());
		builder.append(", initialValueContext=");
		builder.append(initialValueContext);
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}


	/**
	 * Connect.
	 *
	 * @param ui the ui
	 */
	private final void connect(UI ui) {
		if (getEntityPresenter() == null) {
			entityPresenter = new ModelEntityPresenter(this);
		}
		// The presenter is passed to the UI as a command and runs immediately under the session
		// lock.
		ui.accessSynchronously(getEntityPresenter());
		// Registration on the current application's bus is what lets onModelReplacedEvent receive
		// Sentinel events.
		ApplicationService.getCurrent().getEventBus().register(this);
	}

	/**
	 * Disconnect from event bus, cleanup the presenter.
	 */
	private final void clean() {
		if (getEntityPresenter() != null) {
			// The presenter is disposed for this UI's id, then dropped so connect builds a fresh
			// one.
			getEntityPresenter().dispose(getUI().get().getUIId());
			entityPresenter = null;
		}
		try {
			// The bus is looked up by UI id. Guava's unregister throws when the object is not
			// registered; that failure, or any other, is logged at WARNING level and clean
			// continues.
			ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
		} catch (Exception e) {
			getLogger().log(Level.WARNING, "#clean:", e);
		}
	}



	/**
	 * Gets the entity presenter.
	 *
	 * @return the entity presenter
	 */
	private final ModelEntityPresenter getEntityPresenter() {
		return entityPresenter;
	}


	/**
	 * Sets the value context attribute.
	 *
	 * @param value the new value context attribute
	 */
	private final void setValueContextAttribute(String value) {
		// The value context is exposed on the client element as the "valueContext" attribute.
		getElement().setAttribute("valueContext", value);
	}


}
