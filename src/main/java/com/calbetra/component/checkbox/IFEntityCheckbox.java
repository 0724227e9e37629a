/*
 * Binds a checkbox two ways to a model entity managed by a ModelEntityPresenter. From the model
 * side, update copies the entity's value, visibility, enabled state, read-only state and required
 * flag into the checkbox. From the user side, connect adds a value change listener that, for
 * client changes on an enabled, editable checkbox, posts a BinderValue with the new value on the
 * application event bus. ValidationOutcome events that match this component's model id and context
 * show any error as a notification and may restore the model's value. connect and clean pair up on
 * attach, detach and reconnect, which also runs on Sentinel events; the value context returns to
 * its initial value on detach.
 */
package com.calbetra.component.checkbox;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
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
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

/**
 * IFEntityBasedCheckBox that is managed by the {@link ModelEntityPresenter}.
 */
public final class IFEntityCheckbox extends Checkbox implements IFHasEntity, IFHasValue, Loggable {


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

	/**
	 * Cache of value that need to be sent to the model entity.
	 */
	private transient Object valueForModel;
	
	/**
	 * Registration of the value change listener that posts client values to the model.
	 */
	private Registration defaultValueChangeListener;
		
	/**
	 * Fixed at construction; the one-argument constructor sets it to true.
	 */
	private final boolean withDefaultLabel;
	/**
	 * Set to null by clean and recreated by connect.
	 */
	private ModelEntityPresenter entityPresenter;


	public IFEntityCheckbox(String modelId) {
		// The one-argument constructor enables the model's default label.
		this(modelId, true);
	}

	/**
	 * Constructor.
	 * @param modelId the component modelId
	 * @param withDefaultLabel if true, the presenter will revert to the model label as default if none set
	 */
	public IFEntityCheckbox(String modelId, boolean withDefaultLabel) {
		super();
		this.withDefaultLabel = withDefaultLabel;
		this.modelId = modelId;
		setId(modelId);
		entityPresenter = new ModelEntityPresenter(this);
		// Needs the presenter created just above.
		initialValueContext = getEntityPresenter().getDefaultContextAsString();
		setValueContext(initialValueContext);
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
		// Returns the checkbox's own Boolean value, not the cached entity value.
		return getValue();
	}
	
	
	@Override
	public void setComponentValue(Object value) {
		// A non-null value must be a Boolean.
		if (value != null) {
			setValue((Boolean)value);
		} else {
			//clear the value and reset the checked property of the children
			clear();
			// Clearing the field alone does not reset the children, so each child's "checked"
			// property is also set to false.
			getChildren().forEachOrdered(child -> child.getElement().setProperty("checked", false));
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

	/**
	 * Written only by parseComponentValue, just before a BinderValue is posted.
	 */
	private void setValueForModel(Object o) {
		this.valueForModel = o;
	}
	
	
	@Override
	public Locale getLocale() {
		return super.getLocale();
	}
	
	@Override
	public void setDefaultLabel(String defaultLabel) {
		// The label passed here is rendered as HTML.
		setLabelAsHtml(defaultLabel);
	}
	@Override
	public boolean isWithDefaultLabel() {
		return withDefaultLabel;
	}
	

	@Override
	public void update(ModelChange change) {
		try {
			// The change must be a ModelEntity; otherwise the cast fails before assignment, the
			// previous entity stays cached, and the error is logged below. setValue here is a
			// server-side change, so the listener from connect does not post it back to the model.
			modelEntity = (ModelEntity)change;
			setComponentValue(getModelEntity().getValue());
			setVisible(getModelEntity().isVisible());
			setEnabled(getModelEntity().isEnabled());
			// Read-only is the inverse of the entity's editable flag.
			if (!getModelEntity().isEditable()) {
				setReadOnly(true);
			} else {
				setReadOnly(false);
			}
			setRequiredIndicatorVisible(getModelEntity().isRequired());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					String.format("%s#update: error updating component:%s", getClass().getSimpleName(), this), e);
		}
	}	


	
	@Subscribe
	public final void onModelUpdateResponse(ValidationOutcome validationOutcome) {
		// The outcome's value must carry a ValueContext whose component is present and is an
		// IFHasEntity. connect posts exactly such a context with this checkbox. Every registered
		// component receives every outcome, so the model id and context check below keeps only
		// this component's own outcomes.
		IFHasEntity hasEntity = (IFHasEntity) validationOutcome.getValue().getContext().getComponent().get();
		if (Objects.equals(getModelId(), hasEntity.getModelId()) && Objects.equals(getCurrentModelContext(), hasEntity.getCurrentModelContext())) {
			if (validationOutcome.getResult().isError()) {
				// The error message is shown for 3000 ms at the top centre.
				Notification.show(validationOutcome.getResult().getErrorMessage(),3000 , Notification.Position.TOP_CENTER);
				// Only when the outcome is flagged valid is the checkbox set back to the value
				// cached in the model entity.
				if (validationOutcome.getValid()) {
					try {
						setComponentValue(getModelEntity().getValue());
					} catch (ModelException e) {
						getLogger().log(Level.SEVERE, String.format("%s#onModelUpdateResponse: error reseting component: %s to old value from model", getClass().getSimpleName(), this), e);
					}
				} 
			}
		}
	}	
	
	
	/**
	 * Reconnects the component when the model is replaced.
	 * @param s the {@link Sentinel}
	 */
	@Subscribe
	public final void onModelReplacedEvent(Sentinel s) {
		// Delivered only while registered on the bus, between connect and clean.
		reconnect();
	}

	
	@Override
	public final void reconnect() {
		// Does nothing when the component is detached.
		if (getUI().isPresent()) {
			clean();
			connect(getUI().get());
		}
	}



	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The superclass attach runs first, then the presenter, the bus registrations and the
		// listener are set up.
		connect(attachEvent.getUI());
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// clean reads the UI id through getUI().get(), so it runs before the superclass detach.
		clean();
		setValueContext(initialValueContext);
		super.onDetach(detachEvent);
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFEntityBasedCheckBox [Model id=");
		builder.append(getModelId());
		builder.append(", initialValueContext=");
		builder.append(initialValueContext);
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}


	/**
	 * Afterwards valueForModel equals getValue(), including null.
	 */
	private void parseComponentValue() {
		if (getValue() != null) {
			setValueForModel(getValue());
		} else {
			setValueForModel( null);
		}
	}

	/**
	 * Connect to the event bus.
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
		
		//register the presenter on the event bus
		ApplicationService.getCurrent().getEventBus().register(getEntityPresenter());
		//register this component for the model update responses
		ApplicationService.getCurrent().getEventBus().register(this);
		
		// The registration is kept so clean can remove it; without that, each reconnect would add
		// one more listener, and the same change would be posted again for each one.
		defaultValueChangeListener = addValueChangeListener(valueChange -> {
			// Only client changes are forwarded, so values set from update or from a validation
			// reset are not echoed back to the model.
			if (valueChange.isFromClient()) {
				// Clicks are ignored while the checkbox is disabled or read-only.
				if (isEnabled() && !isReadOnly()) {
					parseComponentValue();
					// ValueContext(this) carries this checkbox, which onModelUpdateResponse later
					// reads back to match the outcome.
					ApplicationService.getCurrent().getEventBus().post(new BinderValue(getValueForModel(), new ValueContext(this)));
				}
			}
		});
	}

	/**
	 * Disconnect from event bus, cleanup the presenter.
	 */
	private final void clean() {
		// Removes the listener added by the last connect.
		if (defaultValueChangeListener != null) {
			defaultValueChangeListener.remove();
		}
		if (getEntityPresenter() != null) {
			try {
				// Disposal and unregistration both use this UI's id and need the component to be
				// attached.
				getEntityPresenter().dispose(getUI().get().getUIId());
				ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(getEntityPresenter());
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "#clean:", e);
			} finally {
				// The presenter is dropped even when disposal or unregistration fails, so the next
				// connect always builds a new one.
				entityPresenter = null;
			}
		}
		try {
			// Guava's unregister throws when this object is not registered; any such failure is
			// logged at WARNING level.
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
