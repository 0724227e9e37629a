package com.calbetra.component.datepicker;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.model.filter.FieldFilter;
import com.calbetra.fk.model.filter.FilterFactory;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Read-only text rendering of a date, bound to a {@link Calendar} value of a
 * model entity.
 * <p>
 * Instances are <u>not</u> thread safe.
 * </p>
 */
public final class IFDatePickerAsText extends Span implements IFHasEntity, IFHasValue, Loggable {
	private static final long serialVersionUID = -9144813224026076573L;
		
	/**
	 * The model id this date picker is bound to.
	 */
	private final String modelId;
	/**
	 * The initial value context of this component, restored when detached.
	 */
	private final String initialValueContext;
	/**
	 * The current value context.
	 */
	private String valueContext;
	/**
	 * The value context operation applied to the value context.
	 */
	private String valueContextOperation;
	/**
	 * The actual entity of the model.
	 */
	private ModelEntity modelEntity;
	/**
	 * Filtering information taken from the model entity.
	 */
	private FieldFilter filter;
	
	/**
	 * The value for the model, in a transient attribute.
	 */
	private transient Calendar valueForModel;
	/**
	 * <b>Does not have a default label.</b>
	 */
	private final boolean withDefaultLabel;
	/**
	 * The Entity Presenter, in charge of requesting entities and disposing of
	 * them on reconnection or when detached from the page.
	 */
	private ModelEntityPresenter entityPresenter;
	/**
	 * Short localized date format, using the locale at instantiation time.
	 */
	private final DateTimeFormatter dateFormatter;
	
	/**
	 * Builds a date text, given its model id, matching the model id
	 * with the id of the element.
	 * @param modelId The model id corresponding to this date picker's id.
	 */
	public IFDatePickerAsText(String modelId) {
		this(modelId, null);
	}
	
	/**
	 * Builds a date text, given its model id and value context, matching
	 * the model id with the id of the element.
	 * @param modelId
	 *            The model id corresponding to this date picker's id.
	 * @param valueContext The value context of this date field; when null,
	 *            the default context is used.
	 */
	public IFDatePickerAsText(String modelId, String valueContext) {
		super();
		this.withDefaultLabel = false;
		this.modelId = modelId;
		setId(modelId);
		// The locale is read once, here, so the short format stays fixed for this instance. With
		// Locale.US, for example, a date shows as month/day/two-digit year.
		this.dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(getLocale());
		// The presenter must exist before the next line, which reads the default context from it.
		this.entityPresenter = new ModelEntityPresenter(this);
		this.initialValueContext = getEntityPresenter().getDefaultContextAsString();
		// A null context falls back to the default, so the element attribute is always set from
		// one of the two.
		if (valueContext != null) {
			setValueContext(valueContext);
		}
		else {
			setValueContext(initialValueContext);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasValue#getValueForModel()
	 */
	@Override
	public Object getValueForModel() {
		return valueForModel;
	}
	
	/**
	 * Gets the component's value from the model entity.
	 * @return The value as a {@link LocalDate}, or null if it cannot be obtained.
	 * @see #getModelEntity()
	 */
	@Override
	public Object getComponentValue() {
		LocalDate date = null;
		try {
			// A missing entity or a value that is not a Calendar throws here; either way the error
			// is logged and null is returned.
			Calendar dateToConvert = (Calendar) getModelEntity().getValue();
			date = IFComponentUtil.calendarToLocalDate(dateToConvert);
		}
		catch (Exception ex) {
			getLogger().log(Level.SEVERE, String.format("#getComponentValue: error when fetching the value for %s", this), ex);
		}
		
		return date;
	}
	
	/**
	 * Shows the given value as formatted text.
	 * @param value The {@link Calendar} value to show. If null the text is emptied.
	 */
	@Override
	public void setComponentValue(Object value) {
		// Null clears the text. Any other value must be a Calendar, or the cast throws.
		if (value == null) {
			setText("");
		}
		else {
			LocalDate date = IFComponentUtil.calendarToLocalDate((Calendar) value);
			setText(date.format(dateFormatter));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasModel#getModelId()
	 */
	@Override
	public String getModelId() {
		return modelId;
	}
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasEntity#getCurrentModelContext()
	 */
	@Override
	public ModelContext getCurrentModelContext() {
		// Before the first update there is no entity, so the presenter's default context is used.
		return (modelEntity == null) ?
				getEntityPresenter().getDefaultContext() :
				modelEntity.getReference().getContext();
	}
	
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasEntity#getModelReference()
	 */
	@Override
	public ModelReference getModelReference() {
		// Before the first update the reference is built from the model id and the current
		// context.
		return (modelEntity == null) ?
				getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext()) :
				modelEntity.getReference();
	}
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFIndependentIdentifiable#getValueContext()
	 */
	@Override
	public String getValueContext() {
		return valueContext;
	}

	@Override
	public void setValueContext(String newValueContext) {
		// The field and the element attribute are kept in step on every change.
		this.valueContext = newValueContext;
		setValueContextAttribute(this.valueContext);
	}

	@Override
	public String getValueContextOperation() {
		return valueContextOperation;
	}

	@Override
	public void setValueContextOperation(String operation) {
		this.valueContextOperation = operation;
	}	
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasModelEntity#getModelEntity()
	 */
	@Override
	public ModelEntity getModelEntity() {
		return modelEntity;
	}
		
	/* (non-Javadoc)
	 * @see com.vaadin.flow.component.HasElement#getLocale()
	 */
	@Override
	public Locale getLocale() {
		return super.getLocale();
	}

	/**
	 * Obtains the filter for this component.
	 * @return the filter taken from the model entity.
	 */
	public FieldFilter getFilter() {
		return filter;
	}

	/**
	 * Sets the required filter for this component.
	 * @param filterSpec
	 *            The filter specification of the model entity.
	 */
	protected void setFilter(FilterSpec filterSpec) {
		// The filter is built with the locale current at the time of this call.
		filter = FilterFactory.getInstance().createFilter(filterSpec, getLocale());
	}		
	
	/**
	 * A Date Picker has <u>no</u> default label: does nothing.
	 */
	@Override
	public void setDefaultLabel(String defaultLabel) {
	}

	@Override
	public boolean isWithDefaultLabel() {
		return withDefaultLabel;
	}
	
	@Override
	public void update(ModelChange modelChange) {
		try {
			// The entity is stored first because the following steps read it back through
			// getModelEntity(). A change that is not a ModelEntity fails the cast; it is logged
			// and nothing else is updated.
			this.modelEntity = (ModelEntity) modelChange;
			setFilter(getModelEntity().getFilterSpec());
			
			setVisible(getModelEntity().isVisible());
			setEnabled(getModelEntity().isEnabled());
			setComponentValue(getModelEntity().getValue());
		}
		catch(Exception ex) {
			getLogger().log(Level.SEVERE, String.format("%s#update: error updating component:%s", this.getClass().getSimpleName(), this), ex);
		}
	}
	
	/**
	 * Delivered through the event bus this component registers with in connect().
	 */
	@Subscribe
	public final void onModelReplacedEvent(Sentinel event) {
		reconnect();
	}	
	
	/**
	 * Reconnects the component to the model when it is attached to a UI:
	 * cleans up and connects again.
	 */
	@Override
	public final void reconnect() {
		// When not attached there is no UI to clean or connect with, so nothing happens.
		if (getUI().isPresent()) {
			// The old presenter is disposed and the bus registration dropped before a new
			// presenter is created and registered.
			clean();
			connect(getUI().get());
		}
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		connect(attachEvent.getUI());
	}
	
	/**
	 * Components must clean up after themselves: the entity presenter is
	 * disposed and the initial value context restored when being detached.
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// clean() reads the UI id, so it runs before super.onDetach(), while getUI() still returns
		// the UI.
		clean();
		// This restores the default context read at construction, not a context passed to the
		// constructor.
		setValueContext(initialValueContext);
		super.onDetach(detachEvent);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFDatePickerAsText [modelId=");
		builder.append(getModelId());
		builder.append(", initialValueContext=");
		builder.append(initialValueContext);
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Done on <code>onAttach</code> and when the model is replaced.
	 * <p>
	 * <code><b>{ModelEntityPresenter}</b></code> is instantiated if needed and run.
	 * <p>
	 * <code><b>{EventBus}</b></code> is registered to be notified of
	 * Sentinels.
	 * 
	 * @param ui   The UI in charge of this component.
	 * @see #onAttach(AttachEvent)
	 */
	private final void connect(UI ui) {
		// After clean() the presenter is null, so a fresh one is created on every reconnect or
		// reattach.
		if (getEntityPresenter() == null) {
			this.entityPresenter = new ModelEntityPresenter(this);
		}
		// The presenter runs while holding the UI's session lock and finishes before this method
		// goes on.
		ui.accessSynchronously(getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(this);
	}
	
	/**
	 * Occurs when being {@link #onDetach(DetachEvent)}, or before being {@link #reconnect()}ed.
	 * <p>
	 * Entity Presenter is disposed. UI Event Bus unregistered.
	 */
	private final void clean() {
		if (getEntityPresenter() != null) {
			// The presenter is disposed for this UI's id while the UI is still reachable.
			getEntityPresenter().dispose(getUI().get().getUIId());
			// Null marks the component as cleaned, so connect() builds a new presenter.
			entityPresenter = null;
		}
		// Guava throws if the object was not registered; such failures are only logged as
		// warnings.
		try {
			ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(this);
		}
		catch (Exception ex) {
			getLogger().log(Level.WARNING, "#clean:", ex);
		}
	}	
	
	/**
	 * Obtains the entity presenter of this component.
	 * @return The entity presenter, or null if cleaned.
	 */
	private final ModelEntityPresenter getEntityPresenter() {
		return entityPresenter;
	}
	
	/**
	 * Set the value-context attribute to the given value.
	 * 
	 * @param valueContext
	 */
	private final void setValueContextAttribute(String valueContext) {
		getElement().setAttribute("valueContext", valueContext);
	}
}
