/*
 * Binds a button to a model entity by id. A ModelEntityPresenter, handed to the UI on attach,
 * drives update(), which stores the received ModelEntity and copies its visibility and enabled
 * state onto the button. A value context is mirrored into the element's valueContext attribute,
 * pushed to the current UI just before each click action runs, and reset to its initial value on
 * detach. Attach creates the presenter if needed and registers on the event bus; detach and
 * reconnect dispose of it first, and a Sentinel event on the bus triggers reconnect.
 */
package com.calbetra.component.button;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;

import java.util.logging.Level;

public final class IFEntityButton extends IFAbstractButton implements IFHasEntity {

	private static final long serialVersionUID = 3892789360951617039L;


	/**
	 * Set only by the constructors, which also use it as the component id.
	 */
	private String modelId;
	/**
	 * Null until the first successful update(); while it is null, the context and the reference
	 * come from the presenter.
	 */
	private ModelEntity modelEntity;
	private final boolean withDefaultLabel;
	/**
	 * Null between clean() and the next connect(), which recreates it.
	 */
	private ModelEntityPresenter entityPresenter;

	/**
	 * Written back into valueContext on every detach.
	 */
	private final String initialValueContext;
	private String valueContext;
	/**
	 * Null unless a caller sets it; this class only stores and returns it.
	 */
	private String valueContextOperation;

	/**
	 * @param modelId
	 */
	public IFEntityButton(final String modelId) {
		// Passing an empty context makes the main constructor use the presenter's default context.
		this(modelId, "", true);
	}


	/**
	 * @param modelId
	 * @param withDefaultLabel
	 */
	public IFEntityButton(final String modelId, final boolean withDefaultLabel) {
		this(modelId, "", withDefaultLabel);
	}

	/**
	 * @param modelId
	 * @param valueContext
	 * @param withDefaultLabel
	 */
	public IFEntityButton(final String modelId, final String valueContext, final boolean withDefaultLabel) {
		this.withDefaultLabel = withDefaultLabel;
		this.modelId = modelId;
		this.setId(modelId);
		this.entityPresenter = new ModelEntityPresenter(this);
		// A null or empty context falls back to the presenter's default, as with "" from the
		// one-argument form; any other string is kept as given.
		this.initialValueContext = ((valueContext == null) || valueContext.isEmpty()) ? this.getEntityPresenter().getDefaultContextAsString() : valueContext;
		this.setValueContext(this.initialValueContext);
	}

	/**
	 * @param modelId
	 * @param clickListener
	 */
	public IFEntityButton(final String modelId, final ComponentEventListener<ClickEvent<Button>> clickListener) {
		this(modelId);
		// This listener is added alongside the default listener that attach installs to run the
		// action.
		this.addClickListener(clickListener);
	}

	/**
	 * @param modelId
	 * @param icon
	 */
	public IFEntityButton(final String modelId, final Component icon) {
		// The icon form always sets the default-label flag to true and always takes the
		// presenter's default context.
		super(icon);
		this.withDefaultLabel = true;
		this.modelId = modelId;
		this.setId(modelId);
		this.entityPresenter = new ModelEntityPresenter(this);
		this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();	
		this.setValueContext(this.initialValueContext);
	}
	
	/**
	 * @see com.calbetra.component.IFHasEntity#getModelId()
	 */
	@Override
	public String getModelId() {
		return this.modelId;
	}

	@Override
	public ModelContext getCurrentModelContext() {
		// Before any update this is the presenter's default context; afterwards it is the context
		// of the entity's reference.
		return (this.modelEntity == null) ? this.getEntityPresenter().getDefaultContext() : this.modelEntity.getReference().getContext();
	}

	@Override
	public ModelReference getModelReference() {
		// Without an entity, the presenter builds a reference from the model id and the default
		// context.
		return (this.modelEntity == null) ? 
				this.getEntityPresenter().getModelReference(this.getModelId(), this.getCurrentModelContext()) : 
					this.modelEntity.getReference();
	}
	
	@Override
	public String getValueContext() {
		return this.valueContext;
	}

	@Override
	public void setValueContext(final String valueContext) {
		this.valueContext = valueContext;
		// The attribute copy exposes the same value on the client element.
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

	/**
	 * @see com.calbetra.component.IFHasEntity#setDefaultLabel(java.lang.String)
	 */
	@Override
	public void setDefaultLabel(final String defaultLabel) {
		// The label is plain button text, so it replaces any earlier text.
		this.setText(defaultLabel);
	}
	
	/**
	 * @see com.calbetra.component.IFHasEntity#getModelEntity()
	 */
	@Override
	public ModelEntity getModelEntity() {
		return this.modelEntity;
	}

	/**
	 * @see com.calbetra.component.IFHasEntity#isWithDefaultLabel()
	 */
	@Override
	public boolean isWithDefaultLabel() {
		return this.withDefaultLabel;
	}

	@Override
	public void update(final ModelChange event) {
		// The cast happens before the assignment, so an event that is not a ModelEntity leaves the
		// previous entity in place and is only logged.
		try {
			/*
			 * Update the model entity
			 */
			this.modelEntity = (ModelEntity)event;
			
			this.setVisible(this.getModelEntity().isVisible());
			this.setEnabled(this.getModelEntity().isEnabled());
		} catch	(Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("Error updating field:%s", this.getModelId()), e);
		}
	} 

	/**
	 * Reconnects the button when the backing model is replaced.
	 * 
	 * @param reason
	 */
	@Subscribe
	public final void onModelReplacedEvent(Sentinel reason) {
		// Any Sentinel posted on a bus this button is registered on rebinds the presenter.
		this.reconnect();
	}
		
	/** 
	 * This connects the entity to its corresponding presenter. Necessary when the backing model 
	 * is dynamically swapped.
	 */
	@Override
	public final void reconnect() {
		// A detached button has no UI to bind to, so nothing happens; onAttach connects it later.
		if (this.getUI().isPresent()) {
			this.clean();
			this.connect(this.getUI().get());
		}
	}
	
	
	/**
	 * @see com.calbetra.component.button.IFAbstractButton#onAttach(com.vaadin.flow.component.AttachEvent)
	 */
	@Override
	protected void onAttach(final AttachEvent attachEvent) {
		// Initialisation code when attached to the UI goes here.
		super.onAttach(attachEvent);
		/*
		 * Connect to the eventbus
		 */
		this.connect(attachEvent.getUI());
		
	}


	/**
	 * Releases the presenter and restores the initial value context.
	 * 
	 * @see com.vaadin.flow.component.Component#onDetach(com.vaadin.flow.component.DetachEvent)
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		/*
		 * Unregister the entity + its presenter on the server side
		 */
		this.clean();
		/*
		 * Restore the initial value context
		 */
		this.setValueContext(this.initialValueContext);
		// The superclass detach, which removes the default click listener, runs only after this
		// class's cleanup and reset.
		super.onDetach(detachEvent);
		
	}

	/**
	 * @see com.calbetra.component.button.IFAbstractButton#preActionExecution()
	 */
	@Override
	protected void preActionExecution() {
		super.preActionExecution();
		// The superclass click listener calls this before the action, so the action runs with this
		// button's value context set on the UI.
		IFComponentUtil.setValueContextOnCurrentUI(UI.getCurrent(), this.getValueContext());

	}

	@Override
	public String toString() {
		// Reads the fields directly: modelId "m1" with context "c" gives IFEntityButton
		// [modelId=m1, valueContext=c].
		StringBuilder builder = new StringBuilder();
		builder.append("IFEntityButton [modelId=");
		builder.append(modelId);
		builder.append(", valueContext=");
		builder.append(valueContext);
		builder.append("]");
		return builder.toString();
	}

	private final void connect(final UI ui) {

		/*
		 * The presenter released by clean() is recreated here.
		 */
		if	(this.getEntityPresenter() == null) {
			this.entityPresenter = new ModelEntityPresenter(this);
		}
		/*
		 * Pass the entity presenter into the UI context first, then connect to the eventbus to listen for internal events
		 */
		ui.accessSynchronously(this.getEntityPresenter());
		// The superclass attach has already run its own wiring by the time this registration
		// happens.
		ApplicationService.getCurrent().getEventBus().register(this);

	}

	private final void clean() {
		/*
		 * Clean up the entity presenter together with any listeners.
		 */
		if	(this.getEntityPresenter() != null) {
			// Needs an attached UI for getUI().get(); disposing of the presenter with the UI id
			// and then nulling the field lets connect() build a new one.
			this.getEntityPresenter().dispose(this.getUI().get().getUIId());
			this.entityPresenter = null;
		}

		try {
			final ApplicationService applicationService = ApplicationService.getForUi(this.getUI().get().getUIId());
			if	(applicationService != null) {
				applicationService.getEventBus().unregister(this);
			}
		} catch	(Exception e)	{
			// Unregister failures are logged as warnings, not rethrown, so detach and reconnect
			// still complete.
			this.getLogger().log(Level.WARNING, "#clean:", e);
		}
	}

	/**
	 * @return the entityPresenter
	 */
	private final ModelEntityPresenter getEntityPresenter() {
		return this.entityPresenter;
	}

	private final void setValueContextAttribute(final String newContextName) {
		this.getElement().setAttribute("valueContext", newContextName);
	}

}
