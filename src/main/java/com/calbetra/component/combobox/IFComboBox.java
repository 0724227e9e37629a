package com.calbetra.component.combobox;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValidation;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.model.entity.ModelOption;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelFieldMetadata;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

/**
 * <p>FK enabled IF version of the basic Vaadin Combo Box. The options of this component are taken
 * from the metadata of its model entity; only non-hidden options are put in the list.</p>
 * <p>The item value is whatever object the model provides for each option, and it is the value
 * sent back to the model when the user changes the selection.</p>
 */
public final class IFComboBox<T> extends ComboBox<IFComboBoxItem<T>> implements IFHasEntity, IFHasValue, IFHasValidation, Loggable {

	private static final long serialVersionUID = -7871263271924814685L;

	/** The entity id this combo is bound to. */
	private final String modelId;
	
	/** The value context set on construction; it is restored when the component is detached. */
	private final String initialValueContext;
	
	/** The current value context for this combo, once the component is detached from the DOM, this value will be reset to its initial value context. */
	private String valueContext;
	
	/** The operation used together with the value context when resolving the model context. */
	private String valueContextOperation;
	
	/** 
	 * The model entity associated to this component. Initially null until we get a handle to it through update().
	 */
	private ModelEntity modelEntity;
	
	/** The current value of this component encoded in a format that FK can process. */
	private transient Object valueForModel;

	/** Registration of the value change listener added on connect. */
	private Registration defaultValueChangeListener;
	
	/** Registration of the custom value set listener added on connect when custom values are allowed. */
	private Registration defaultCustomValueSetListener;
	
	/** This flag will be set once the component is initialized. */
	private boolean initialized = false;

	/** Indicates whether this combo uses the default label. */
	private final boolean withDefaultLabel;
	
	/** Handles all the code necessary to pass messages relevant to our model entity to FK. */
	private ModelEntityPresenter entityPresenter;
	
	/** The combo box validation status following the last message from the model. */
	private boolean validationStatus = true;

	/** The validation message received from the model with the last validation status. */
	private String validationMessage = "";
	
	/** The last value of the current component known to be persisted in the model. It is used to filter out
	 * client side events that do not change that value. */
	private IFComboBoxItem<T> persistedValue;
	
	public IFComboBox(String modelId) {
		this(modelId, true);
	}
	
	/**
	 * The clear button lets the user empty the selection, which is posted to the model as a null
	 * value.
	 */
	public IFComboBox(String modelId, boolean withDefaultLabel) {
		super();
		this.withDefaultLabel = withDefaultLabel;
		this.modelId = modelId;
		this.setId(modelId);
		this.setClearButtonVisible(true);
		entityPresenter = new ModelEntityPresenter(this);
		// The default context read here is the one restored on every detach.
		initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		this.setValueContext(initialValueContext);
	}
	
	@Override
	public String getModelId() {
		return this.modelId;
	}
	
	@Override
	public Object getValueForModel() {
		return this.valueForModel;
	}

	@Override
	public Object getComponentValue() {
		return this.getValue();
	}
	
	/**
	 * <p>Sets the value for the current component.</p>
	 * @param newComponentValue
	 */
	@Override
	public void setComponentValue(Object newComponentValue) {
		// A null value, or one matching no visible option while custom values are off, clears the
		// selection. The persisted value follows in both branches, so a client event repeating
		// this value is not posted back.
		Optional<IFComboBoxItem<T>> newSelectedValue = Optional.empty();
		if(newComponentValue != null) {
			newSelectedValue = this.getItemByValue(newComponentValue);
		}
		if(newSelectedValue.isPresent()) {
			this.setValue(newSelectedValue.get());
			this.setPersistedValue(newSelectedValue.get());
		}
		else {
			this.clear();
			// The empty value of the combo box is null, so the persisted value becomes null.
			this.setPersistedValue(this.getEmptyValue());
		}		
	}
	
	@Override
	public String getValueContext() {
		return this.valueContext;
	}

	@Override
	public void setValueContext(String valueContext) {
		this.valueContext = valueContext;
		this.setValueContextAttribute(valueContext);
	}
	
	@Override
	public String getValueContextOperation() {
		return this.valueContextOperation;
	}

	@Override
	public void setValueContextOperation(String valueContextOperation) {
		this.valueContextOperation = valueContextOperation;		
	}
	
	@Override
	public ModelContext getCurrentModelContext() {
		// Before the first update() the context comes from the presenter's default.
		return modelEntity == null ? this.getEntityPresenter().getDefaultContext() : this.modelEntity.getReference().getContext();
	}
	
	@Override
	public ModelReference getModelReference() {
		return modelEntity == null ? this.getEntityPresenter().getModelReference(this.getModelId(), this.getCurrentModelContext()) : this.modelEntity.getReference();
	}
	
	@Override
	public ModelEntity getModelEntity() {
		return this.modelEntity;
	}

	private void setValueForModel(Object valueForModel) {
		this.valueForModel = valueForModel;
	}
	
	@Override
	public Locale getLocale() {
		return super.getLocale();
	}
	
	@Override
	public boolean isWithDefaultLabel() {
		return withDefaultLabel;
	}

	@Override
	public void setDefaultLabel(String defaultLabel) {
		this.setLabel(defaultLabel);
	}

	@Override
	public final boolean getValidationStatus() {
		return this.validationStatus;
	}

	@Override
	public final String getValidationMessage() {
		return this.validationMessage;
	}
	
	private final IFComboBoxItem<T> getPersistedValue() {
		return this.persistedValue;
	}

	private final void setPersistedValue(IFComboBoxItem<T> persistedValue) {
		this.persistedValue = persistedValue;
	}
	
	/**
	 * <p>It will store the model entity it receives and will prepare the component data (options and allow custom value from metadata) and display settings
	 * to match those details. After that it will update the value of the component with the one present in the model (if any).</p>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(ModelChange change) {
		try {
			// The change must be a ModelEntity whose metadata is ModelFieldMetadata. Anything else
			// fails the cast and is only logged.
			this.modelEntity = (ModelEntity) change;
			ModelFieldMetadata fieldMetadata = (ModelFieldMetadata) this.modelEntity.getMetadata();
			// Options are rebuilt on the first update after a connect, because clean() resets the
			// flag. They are also rebuilt whenever the metadata reports its options as not loaded.
			if(this.isInitialized() == false || fieldMetadata.isOptionsLoaded() == false) {
				this.init(fieldMetadata);	
			}
			this.setVisible(this.getModelEntity().isVisible());
			this.setEnabled(this.getModelEntity().isEnabled());
			if(this.getModelEntity().isEditable() == false) {
				this.setReadOnly(true);
			}
			else {
				this.setReadonly(false);
			}
			this.setRequired(this.getModelEntity().isRequired());
			// Custom values are switched on for non strict metadata, and nothing here switches
			// them off again. The custom value listener is only added if custom values were
			// already allowed when connect() ran.
			if (fieldMetadata.isStrict() == false) {
				this.setAllowCustomValue(true);
			}
			// Runs after init, so the matching option is already in the item list.
			this.setComponentValue(this.getModelEntity().getValue());
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#update: error updating component:%s", this.getClass().getSimpleName(), this), e);
		}
	}
	
	@Subscribe
	public final void onModelUpdateResponse(ValidationOutcome validationOutcome) {
		// Only the outcome for the component with the same model id and model context is handled.
		// The component is read with Optional.get(), so an outcome without one throws.
		IFHasEntity hasEntity = (IFHasEntity) validationOutcome.getValue().getContext().getComponent().get();
		if(Objects.equals(this.getModelId(), hasEntity.getModelId()) && Objects.equals(this.getCurrentModelContext(), hasEntity.getCurrentModelContext())) {
			if(validationOutcome.getResult().isError()) {
				// On an error with getValid() true, the selection goes back to the model's value.
				// The error message is shown in either case.
				if(validationOutcome.getValid()) {
					try {
						//On a validation error the component is reset to the value currently held by the model.
						this.setComponentValue(this.getModelEntity().getValue());
					} catch (ModelContextException e) {
						this.getLogger().log(Level.SEVERE, String.format("%s#onModelUpdateResponse: error reseting component: %s to old value from model", this.getClass().getSimpleName(), this), e);
					}
				}
				this.setValidationStatus(false, validationOutcome.getResult().getErrorMessage());
			}
			else {
				this.setValidationStatus(true, "");
				// Records the accepted value, so a later client event carrying it again is not
				// posted.
				this.setPersistedValue(this.getValue());
			}
		}
	}
	
	@Subscribe
	public final void onModelReplacedEvent(Sentinel replaceEvent) {
		this.reconnect();
	}
	
	@Override
	public final void reconnect() {
		// Does nothing while detached, since clean() needs the UI id.
		if(this.getUI().isPresent()) {
			this.clean();
			this.connect(this.getUI().get());
		}
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		this.connect(attachEvent.getUI());
	}
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// clean() reads the UI through getUI().get(), so it runs first, while the component still
		// reports its UI.
		this.clean();
		this.setValueContext(this.initialValueContext);
		super.onDetach(detachEvent);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFComboBox [");
		builder.append("modelId=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.initialValueContext);
		builder.append(", valueContext=");
		builder.append(this.getValueContext());
		builder.append("]");
		return builder.toString();
	}
	
	private final void parseComponentValue(Object newValueFromComponent) {
		if(newValueFromComponent != null) {
			this.setValueForModel(newValueFromComponent);
		}
		else {
			this.setValueForModel(null);
		}
	}
	
	private final boolean isInitialized() {
		return this.initialized;
	}

	private final void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	/**
	 * <p>Initialize the options inside the combo box based on the metadata coming from the model.</p>
	 * @throws ModelContextException 
	 */
	private final void init(ModelFieldMetadata fieldMetadata) throws ModelContextException {
		// Hidden options are left out. With no options at all, initialized stays false and the
		// next update() tries again.
		List<ModelOption> modelOptions = fieldMetadata.getOptions();
		if(modelOptions != null && !(modelOptions.isEmpty())) {
			List<IFComboBoxItem<T>> options = new ArrayList<>();
			modelOptions.forEach(option-> {
				if(option.isHidden() == false) {
					options.add(new IFComboBoxItem<T>(option.getValue(), option.getLabel()));
				}
			});
			this.setItems(options);
			// Labels come from the item text.
			this.setItemLabelGenerator(item-> item.getText());
			this.setInitialized(true);
		}
		else {
			this.getLogger().log(Level.SEVERE, String.format("%s#initializeCombo: could not initialize combo box:%s. There are no corresponding entries in the model.", this.getClass().getSimpleName(), this));	
		}
	}
	
	/**
	 * <p>Cycles around the list of non-hidden options and tries to match the value passed as argument. If no option
	 * matches and custom values are allowed, it returns an IFComboBoxItem whose value is the argument itself and whose text 
	 * is the argument as a String.</p>
	 * @param itemValue
	 * @return
	 */
	private final Optional<IFComboBoxItem<T>> getItemByValue(Object itemValue) {
		Optional<IFComboBoxItem<T>> selectedValue = Optional.empty();	
		try {
			List<ModelOption> options = ((ModelFieldMetadata) this.getModelEntity().getMetadata()).getOptions();
			for(ModelOption option: options) {
				// Option values are compared with equals, so the model value must have the
				// option's type, e.g. Integer 1 does not match Long 1. A fresh item still matches
				// the one in the list because item equality uses the value only.
				if(option.isHidden() == false && option.getValue().equals(itemValue)) {
					selectedValue = Optional.of(new IFComboBoxItem<T>(option.getValue(), option.getLabel()));
					break;
				}
			}
			// The text of a custom item is String.valueOf of the value.
			if(selectedValue.isPresent() == false && this.isAllowCustomValue() == true) {
				selectedValue = Optional.of(new IFComboBoxItem<T>(itemValue, String.valueOf(itemValue)));
			}
			return selectedValue;
		}
		catch(Exception e) {
			// Any failure, including a model entity not yet set, yields an empty result, which
			// setComponentValue treats as a cleared selection.
			this.getLogger().log(Level.SEVERE, String.format("%s#getItemByValue: could not match value:%s in the list of items provided by the model.", this.getClass().getSimpleName(), itemValue));	
		}
		return selectedValue;
	}
	
	private void connect(UI ui) {
		if(this.getEntityPresenter() == null) {
			this.entityPresenter = new ModelEntityPresenter(this);
		}
		// Runs the presenter as a command while holding this UI's session lock.
		ui.accessSynchronously(this.getEntityPresenter());
		/** We connect our presenter to EventBus to receive model messages.  */
		ApplicationService.getCurrent().getEventBus().register(this.getEntityPresenter());
		/** This component also listens to model events itself. */
		ApplicationService.getCurrent().getEventBus().register(this);
		this.defaultValueChangeListener = this.addValueChangeListener(event-> {
			// Only user edits on an enabled, editable combo are posted. Server side setValue calls
			// are not from the client and never post.
			if(event.isFromClient() && this.isEnabled() && !this.isReadOnly() &&
				/* A value change event does not necessarily mean the value differs from the one the model already has. */
				Objects.equals(event.getValue(), this.getPersistedValue()) == false) {
				/** When a user changes the value in the UI we expect our value to be in a format convenient for model processing. */
				this.parseComponentValue((event.getValue() != null? event.getValue().getItemValue() : null));
				// A cleared selection posts null as the model value.
				ApplicationService.getCurrent().getEventBus().post(new BinderValue(this.getValueForModel(), new ValueContext(this)));
			}
		});
		if(this.isAllowCustomValue()) {
			// Only added when custom values are allowed at the time connect() runs.
			this.defaultCustomValueSetListener = this.addCustomValueSetListener(event-> {
				if(event.isFromClient() && this.isEnabled() && !this.isReadOnly() &&
					/* We also need the custom value set to be different to the one currently selected. The triggering of a custom value set event does not 
					 * communicate if that was the case. */
					Objects.equals(event.getDetail(), this.getValue() != null? this.getValue().getItemValue() : null) == false) {
					/** Custom values are handled as the value of an item, no option is added to the list. */
					this.setComponentValue(event.getDetail());
					// The server side setComponentValue above fires no client value change, so the
					// model learns of the custom value only through the post below.
					this.parseComponentValue(event.getDetail());
					ApplicationService.getCurrent().getEventBus().post(new BinderValue(this.getValueForModel(), new ValueContext(this)));
				}
			});	
		}
	}
	
	private final void clean() {
		// Makes the next update() after a reconnect rebuild the options.
		this.setInitialized(false);
		if(this.defaultValueChangeListener != null) {
			this.defaultValueChangeListener.remove();
		}
		if(this.defaultCustomValueSetListener != null) {
			this.defaultCustomValueSetListener.remove();
		}
		if(this.entityPresenter != null) {
			try {
				// getUI().get() throws when no UI is present. The failure is logged, and the
				// finally block still drops the presenter.
				this.entityPresenter.dispose(this.getUI().get().getUIId());
				ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this.entityPresenter);
			}
			catch (Exception e) {
				this.getLogger().log(Level.WARNING, "#clean:", e);
			}
			finally {
				this.entityPresenter = null;
			}
		}
		try {
			// Guava's EventBus throws IllegalArgumentException when unregistering an object that
			// is not registered. That, like a missing UI, is logged as a warning.
			ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
		}
		catch (Exception e) {
			this.getLogger().log(Level.WARNING, "#clean:", e);
		}
	}
	
	private final void setValidationStatus(boolean validationStatus, String validationMessage) {
		if(validationStatus) {
			this.validationStatus = validationStatus;
			this.validationMessage = validationMessage;
			// A required field keeps its invalid flag even when the model accepts the value.
			if(this.isRequired() == false) {
				this.setInvalid(false);
			}
		}
		else {
			this.validationStatus = validationStatus;
			this.setInvalid(true);
			this.setErrorMessage(validationMessage);
			this.validationMessage = validationMessage;
		}
	}

	private final ModelEntityPresenter getEntityPresenter() {
		return this.entityPresenter;
	}

	private final void setValueContextAttribute(String valueContext) {
		this.getElement().setAttribute("valueContext", valueContext);
	}
	
}
