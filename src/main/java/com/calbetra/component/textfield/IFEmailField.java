/*
 * Binds a Vaadin email input to one model entry. Model changes arrive through update, which sets
 * the field's filter, visibility, editability, length limit and shown text. User edits are
 * committed on blur and sent out as a BinderValue event. On attach the field and the
 * ModelEntityPresenter it owns join the application event bus, on detach they leave it, and a
 * Sentinel event repeats that cycle through reconnect. Validation replies from the bus are matched
 * by model id and context, and a single helper keeps the stored status, the invalid flag and the
 * shown error message in step.
 */
package com.calbetra.component.textfield;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValidation;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.html.IFEnumLabel;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.filter.FieldFilter;
import com.calbetra.fk.model.filter.FilterFactory;
import com.calbetra.fk.model.rules.EntityTypeString;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

public final class IFEmailField extends EmailField implements IFHasEntity, IFHasValue, IFHasValidation, Loggable {
	private static final long serialVersionUID = -7058895928248892686L;

	private String modelId;
	
	/**
	 * Default context read from the presenter in the constructor; onDetach puts valueContext back
	 * to it so the next attachment starts from the same context.
	 */
	private final String initialValueContext;
	
	/**
	 * Kept equal to the element's valueContext attribute, because setValueContext writes both.
	 */
	private String valueContext;
	
	private String valueContextOperation;
	
	/**
	 * Null until the first update call; while it is null, getCurrentModelContext and
	 * getModelReference fall back to the presenter.
	 */
	private ModelEntity modelEntity;
	
	/**
	 * Owned by this field: clean sets it to null and connect builds a new one, so it is null
	 * between a detach and the next attach.
	 */
	private ModelEntityPresenter entityPresenter;

	private Registration defaultBlurListener;
	
	/**
	 * Built from the entity's FilterSpec on each update; while it is null, applyFilters only
	 * trims.
	 */
	private FieldFilter filter;
	
	/**
	 * Last committed value: the filtered text, or null for empty input; it is transient, so it is
	 * not serialized with the component.
	 */
	private transient Object valueForModel;
	
	private final boolean withDefaultLabel;
	
	private boolean validationStatus = true;
	
	private String validationMessage = "";
	
	public IFEmailField(String modelId) {
		this(modelId, true);
	}
	
	public IFEmailField(String modelId, boolean withDefaultLabel) {
		this.withDefaultLabel = withDefaultLabel;
		this.modelId = modelId;
		setId(modelId);
		setValueChangeMode(ValueChangeMode.ON_BLUR);
		setClearButtonVisible(true);
		this.entityPresenter = new ModelEntityPresenter(this);
		// Needs the presenter created on the previous line.
		this.initialValueContext = getEntityPresenter().getDefaultContextAsString();
		this.setValueContext(initialValueContext);
	}
	
	@Override
	public Object getValueForModel() {
		return valueForModel;
	}
	
	protected final void setValueForModel(Object valueForModel) {
		this.valueForModel = valueForModel;
	}
	
	@Override
	public Object getComponentValue() {
		return this.getValue();
	}
	
	@Override
	public void setComponentValue(Object value) {
		if (value == null) {
			setValue(getEmptyValue());
			// A null model value clears the field and also drops any earlier error, since an empty
			// value has nothing left to be invalid.
			setValidationStatus(true, "");
		} else {
			setValue(Objects.toString(applyFilters(value.toString()), getEmptyValue()));
		}
	}
	
	/**
	 * Stores the filtered text of the field as the value for the model.
	 */
	public void parseFieldText() {
		// Empty text gives null, so the model receives no value rather than an empty string.
		setValueForModel(applyFilters(getValue()));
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
		this.setValueContextAttribute(valueContext);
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
	public ModelContext getCurrentModelContext() {
		return getModelEntity() == null ? getEntityPresenter().getDefaultContext() : getModelEntity().getReference().getContext();
	}

	@Override
	public ModelReference getModelReference() {
		return getModelEntity() == null ? getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext()) : getModelEntity().getReference();
	}

	@Override
	public ModelEntity getModelEntity() {
		return modelEntity;
	}

	@Override
	public Locale getLocale() {
		return super.getLocale();
	}

	public FieldFilter getFilter() {
		return this.filter;
	}
	
	protected void setFilter(FilterSpec filterSpec) {
		this.filter = (FilterFactory.getInstance().createFilter(filterSpec, getLocale()));		
	}

	@Override
	public boolean isWithDefaultLabel() {
		return withDefaultLabel;
	}
	
	@Override
	public void setDefaultLabel(String defaultLabel) {
		super.setLabel(defaultLabel);
	}
	
	@Override
	public final boolean getValidationStatus() {
		return validationStatus;
	}
	
	@Override
	public final String getValidationMessage() {
		return validationMessage;
	}

	@Override
	public void update(ModelChange modelChange) {
		try {
			// updates own field filter
			this.modelEntity = (ModelEntity)modelChange;
			
			// The filter is replaced before the value is set at the end, so the new value passes
			// through the new filter.
			setFilter(getModelEntity().getFilterSpec());
			// updates field properties
			setVisible(getModelEntity().isVisible());
			setEnabled(getModelEntity().isEnabled());
			if (!getModelEntity().isEditable()) {
				setReadOnly(true);
			} else {
				setReadOnly(false);
			}
			setRequired(getModelEntity().isRequired());
			// updates max length
			FilterSpec filterSpec = ((ModelEntity)modelChange).getFilterSpec();
			// Only string specs carry a length limit; a null max length leaves the previous limit
			// in place.
			if (filterSpec instanceof EntityTypeString) {
				Integer maxLength = ((EntityTypeString)filterSpec).getMaxLength();
				if (maxLength != null) {
					setMaxlength(maxLength);
				}
			} else {
				getLogger().log(Level.SEVERE, String.format("Error: trying to set maxLength to current component:%s from a model entity which is not of type EntityTypeString: %s", this, filterSpec));
			}
			
			// updates field's value
			setComponentValue(getModelEntity().getValue());

		} catch(Exception ex) {
			// A failure stops the update partway: steps already done stay applied and the shown
			// value may not be refreshed.
			getLogger().log(Level.SEVERE, String.format("Error updating field:%s", getModelId()), ex);
		}
	}
	
	@Subscribe
	public final void onModelUpdateResponse(final ValidationOutcome validationOutcome) {
		// Every field on the bus receives each outcome, so the component that raised the check is
		// read from the outcome's context and compared by model id and current context.
		IFHasEntity sourceComponent = (IFHasEntity) validationOutcome.getValue().getContext().getComponent().get();
		// only deal with events sent by the same component
		if (Objects.equals(getModelId(), sourceComponent.getModelId()) && 
				Objects.equals(getCurrentModelContext(), sourceComponent.getCurrentModelContext())) {
			if (validationOutcome.getResult().isError()) {
				// For an error flagged as valid, the shown text goes back to the entity's stored
				// value before the error is shown; in any other error case the rejected text stays
				// visible.
				if (validationOutcome.getValid()) {
					// reset the current value
					try {
						setComponentValue(getModelEntity().getValue());
					} catch (ModelContextException ex) {
						getLogger().log(Level.SEVERE, String.format("Error reseting field to old value from model:%s", getModelId()), ex);
					}
				}
				// set validation status
				setValidationStatus(false, validationOutcome.getResult().getErrorMessage());
			} else {	
				// reset validation status
				setValidationStatus(true, "");
			}
		}
	}

	@Subscribe
	public final void onModelReplacedEvent(Sentinel sentinel) {
		// A Sentinel event rebuilds the presenter, the bus registrations and the blur listener
		// against the current UI.
		reconnect();
	}

	@Override
	public final void reconnect() {
		// Does nothing while detached; onAttach connects again later.
		if (getUI().isPresent()) {
			clean();
			connect(getUI().get());
		}
	}

	public final void setPrefixComponent(String labelModelId) {
		// Removes any existing prefix first, so only the new label remains.
		if (getPrefixComponent() != null) {
			this.remove(getPrefixComponent());
		}
		setPrefixComponent(new IFEnumLabel(labelModelId));
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The superclass attach runs first, so the component is attached before the presenter runs
		// and the bus registrations are made.
		connect(attachEvent.getUI());
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		clean();
		// resets the value context since it is used to handle linked components
		setValueContext(initialValueContext);
		super.onDetach(detachEvent);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFEmailField [modelId=");
		builder.append(getModelId());
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}

	private final String applyFilters(String initialString) {
		// filter string
		int initialLength = (initialString != null ? initialString.length() : 0);
		String currentString = initialString;
		if (getFilter() != null) {
			currentString = getFilter().apply(initialString, initialString, 0, initialLength);
		}	
		// A null or empty result becomes null, anything else is trimmed; a blank string such as "
		// " trims to "" rather than null.
		return (currentString == null || currentString.isEmpty() ? null: currentString.trim());
	}
	
	private final void setValueContextAttribute(String newValue) {
		getElement().setAttribute("valueContext", newValue);
	}
	
	private void connect(UI ui) {
		// After clean the presenter is null, so a reattach builds a new one.
		if (getEntityPresenter() == null) {
			this.entityPresenter = new ModelEntityPresenter(this);
		}
		// Runs the presenter on this thread while the UI lock is held.
		ui.accessSynchronously(getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(getEntityPresenter());
		// The presenter and the field both join the bus of the current application; clean removes
		// both again.
		ApplicationService.getCurrent().getEventBus().register(this);
		// adds default blur handler
		this.defaultBlurListener = addBlurListener((event) -> {
			// parse text and check grammar when component is in edit mode
			if (event.isFromClient() && isEnabled() && !isReadOnly()) {
				// Non-empty text that the client marked invalid gets the translated error message
				// and is not posted to the model.
				if (!isEmpty() && isInvalid()) {
					if (isInvalid() && !getValue().isEmpty()) {
						setValidationStatus(false, getTranslation("ifemailfield.i18n.error"));					
					} else {
						setValidationStatus(true, "");
					}
				} else {
					// Valid or empty text stores the filtered value (null when empty), clears the
					// error, and posts the value with this field's ValueContext.
					parseFieldText();
					setValidationStatus(true, "");
					ApplicationService.getCurrent().getEventBus().post(new BinderValue(getValueForModel(), new ValueContext(this)));
				}
			}
		});
	}

	private final void clean() {
		// close default blur listener
		if (defaultBlurListener != null) {
			defaultBlurListener.remove();
		}
		// clear entity presenter if any
		if (this.entityPresenter != null) {
			try {
				// Disposing and unregistering need an attached UI; if there is none, the exception
				// is logged as a warning and the finally block still drops the presenter.
				entityPresenter.dispose(getUI().get().getUIId());
				ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(entityPresenter);
			} catch (Exception ex) {
				getLogger().log(Level.WARNING, "#clean:", ex);
			} finally {
				this.entityPresenter = null;
			}
		}
		// unregister current from event bus
		try {
			// Unregisters from the bus of this field's UI, looked up by UI id; a failure is logged
			// and not thrown.
			ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
		} catch (Exception ex) {
			getLogger().log(Level.WARNING, "#clean:", ex);
		}
	}
	
	private final void setValidationStatus(boolean validationStatus, String validationMessage) {
		if (validationStatus) {
			this.validationStatus = validationStatus;
			this.validationMessage = validationMessage;
			// Required fields keep their invalid flag on success; only the stored status and the
			// message are cleared for them.
			if (!isRequiredBoolean()) {
				// set invalid to false for not required components that already have been 
				// set an invalid input
				setInvalid(false);
			}
			setErrorMessage(validationMessage);
		} else {
			this.validationStatus = validationStatus;
			this.validationMessage = validationMessage;
			// A failure always marks the field invalid and shows the message.
			setInvalid(true);
			setErrorMessage(validationMessage);
		}
	}

	/**
	 * @return the entityPresenter
	 */
	private final ModelEntityPresenter getEntityPresenter() {
		return entityPresenter;
	}

}
