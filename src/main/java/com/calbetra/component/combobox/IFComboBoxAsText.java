package com.calbetra.component.combobox;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelOption;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelFieldMetadata;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

/**
 * <p>A custom Vaadin component that shows the value of the ModelEntity associated with a ComboBox field as plain text
 * instead of an input field. For an input based representation use <code>IFComboBox</code>.</p>
 */
public final class IFComboBoxAsText<T> extends Span implements IFHasEntity, IFHasValue, Loggable {

	private static final long serialVersionUID = -81032838463453619L;
	
	/** The entity id this component is bound to. */
	private final String modelId;
	
	/** The initial value context of this component, once the component is detached from the DOM, this value will be reset to its initial value context. */
	private final String initialValueContext;
	
	/** The current value context for this component. */
	private String valueContext;
	
	/** The operation used together with the value context when resolving the model context. */
	private String valueContextOperation;
	
	/** The model entity associated to this component. Initially null until we get a handle to it through update(). */
	private ModelEntity modelEntity;
	
	/** The current value of this component encoded in a format that FK can process. */
	private transient Object valueForModel;
	
	/** Handles all the code necessary to pass messages relevant to our model entity to FK. */
	private ModelEntityPresenter entityPresenter;
	
	public IFComboBoxAsText(String modelId) {
		this(modelId, null);
	}
	
	/**
	 * The given context is only the starting one. initialValueContext is always the presenter
	 * default, so a detach resets to that default, not to the argument.
	 */
	public IFComboBoxAsText(String modelId, String valueContext) {
		super();
		this.modelId = modelId;
		this.setId(modelId);
		entityPresenter = new ModelEntityPresenter(this);
		this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		if(valueContext != null) {
			this.setValueContext(valueContext);
		}
		else {
			this.setValueContext(this.initialValueContext);
		}
	}
	
	@Override
	public String getModelId() {
		return this.modelId;
	}
	
	@Override
	public Object getValueForModel() {
		return this.valueForModel;
	}

	/**
	 * Returns the item matching the current model value, or null if there is none.
	 */
	@Override
	public Object getComponentValue() {
		Object componentValue = null;
		try {
			// Needs update() to have run first, since the model entity is null before that.
			componentValue = this.getItemByValue(this.getModelEntity().getValue()).orElse(null);
		}
		catch(ModelContextException e) {
			this.getLogger().log(Level.SEVERE, String.format("#getComponentValue: error when fetching the value for %s", this), e);
		}
		return componentValue;
	}

	/**
	 * <p>Shows the text of the item matching the incoming value, or an empty text if the value is null.</p>
	 * @param newComponentValue The value to be shown.  
	 */
	@Override
	public void setComponentValue(Object newComponentValue) {
		// The shown text is the item label via IFComboBoxItem.toString. With strict metadata, an
		// unmatched value shows an empty text.
		Optional<IFComboBoxItem<T>> newValue = null;
		if(newComponentValue != null) {
			newValue = this.getItemByValue(newComponentValue);
			this.setText(newValue.map(Object::toString).orElse(""));
		}
		else {
			this.setText("");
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
	
	@Override
	public Locale getLocale() {
		return super.getLocale();
	}
	
	@Override
	public boolean isWithDefaultLabel() {
		return false;
	}

	@Override
	public void setDefaultLabel(String defaultLabel) {
		/** We do not set anything here since this component has no label. */
	}
	
	@Override
	public void update(ModelChange change) {
		try {
			// No options are cached here, so every lookup reads the metadata of the current
			// entity.
			this.modelEntity = (ModelEntity) change;
			this.setVisible(this.getModelEntity().isVisible());
			this.setEnabled(this.getModelEntity().isEnabled());
			this.setComponentValue(this.getModelEntity().getValue());
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#update: error updating component:%s", this.getClass().getSimpleName(), this), e);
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
		builder.append("IFComboBoxAsText [");
		builder.append("Model id=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.initialValueContext);
		builder.append(", valueContext=");
		builder.append(this.getValueContext());
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * <p>Cycles around the list of non-hidden options and tries to match the value passed as argument. If no option
	 * matches and the metadata is not strict, the value itself is used as item (or an empty item for a null value).</p>
	 * @param itemValue
	 * @return
	 */
	private final Optional<IFComboBoxItem<T>> getItemByValue(Object itemValue) {
		Optional<IFComboBoxItem<T>> selectedValue = Optional.empty();	
		try {
			ModelFieldMetadata fieldMetadata = ((ModelFieldMetadata) this.getModelEntity().getMetadata());
			List<ModelOption> options = fieldMetadata.getOptions();
			for(ModelOption option: options) {
				if(option.isHidden() == false && option.getValue().equals(itemValue)) {
					selectedValue = Optional.of(new IFComboBoxItem<T>(option.getValue(), option.getLabel()));
					break;
				}
			}
			// Non strict metadata shows an unmatched value as its String.valueOf text.
			if(selectedValue.isPresent() == false && fieldMetadata.isStrict() == false && itemValue != null) {
				return Optional.of(new IFComboBoxItem<T>(itemValue, String.valueOf(itemValue)));
			}
			if(selectedValue.isPresent() == false && fieldMetadata.isStrict() == false && itemValue == null) {
				// A null value becomes an empty item, because IFComboBoxItem rejects a null value
				// or text.
				return Optional.of(new IFComboBoxItem<T>("", ""));
			}
		}
		catch(Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#getItemByValue: could not match value:%s in the list of items provided by FK.", this.getClass().getSimpleName(), itemValue), e);
		}
		return selectedValue;
	}

	private final void connect(UI ui) {
		if(this.getEntityPresenter() == null) {
			this.entityPresenter = new ModelEntityPresenter(this);
		}
		// Runs the presenter as a command under this UI's session lock. Only this component is
		// registered on the event bus, not the presenter.
		ui.accessSynchronously(this.getEntityPresenter());
		/** Registers this component to receive model events. */
		ApplicationService.getCurrent().getEventBus().register(this);
	}

	private final void clean() {
		if(this.getEntityPresenter() != null) {
			// Throws if no UI is present. Callers only reach this while attached.
			this.getEntityPresenter().dispose(this.getUI().get().getUIId());
			this.entityPresenter = null;
		}
		try {
			// Guava's EventBus throws IllegalArgumentException for an object that is not
			// registered. That is logged as a warning.
			ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
		}
		catch (Exception e) {
			this.getLogger().log(Level.WARNING, "#clean:", e);
		}
	}
	
	private final ModelEntityPresenter getEntityPresenter() {
		return this.entityPresenter;
	}
	
	private final void setValueContextAttribute(String valueContext) {
		this.getElement().setAttribute("valueContext", valueContext);
	}

}
