package com.calbetra.component.button;

import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasKey;
import com.calbetra.component.server.DefaultModelKeyPresenter;
import com.calbetra.component.server.ModelKeyPresenter;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.api.controller.WizardController;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.fk.wizard.call.CallResult;
import com.calbetra.fk.wizard.call.CallToCancel;
import com.calbetra.fk.wizard.call.CommandExecuted;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.data.CurrentProduct;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.util.Optional;
import java.util.logging.Level;

/**
 * This is the base implementation of all buttons used in Wizards based on IFAbstractButton.
 *
 */
@NpmPackage(value = "@polymer/iron-icons", version = "3.0.1")
@JsModule("@polymer/iron-icons/iron-icons.js")
abstract class IFAbstractWizardButton extends IFAbstractButton implements IFHasKey {

	private static final long serialVersionUID = 8777311113988429450L;

	/**
	 * Also used as the component id.
	 */
	private final String key;
	private ModelKeyPresenter keyPresenter;
	private String wizardId;

	private final String initialValueContext;
	private String valueContext;
	private String valueContextOperation;
	
	protected IFAbstractWizardButton(final String key) {
		// A null wizard id falls back to "wizard.main".
		this(key, null);
	}

	protected IFAbstractWizardButton(final String key, final String wizardId) {
		// getCommand() and canProceed() are called from this constructor, before any subclass
		// fields are assigned, so implementations must not depend on them.
		super();
		this.key = key;
		this.setId(key);
		this.wizardId = wizardId != null ? wizardId : "wizard.main";
		/*
		 * Add ActionCommand after we're successfully initialized
		 */
		this.setAction(this.getCommand());
		
		/*
		 * Initial enabled state depends on whether the wizard can proceed
		 */
		this.resetUI(null);

		/*
		 * Prevent the button from being clicked twice
		 */
		this.setDisableOnClick(true);
		
		/*
		 * Create the key presenter used to resolve the model context
		 */
		this.keyPresenter = new DefaultModelKeyPresenter(this);
		
		// Kept so that onDetach can restore this context, and every reattach starts from it.
		this.initialValueContext = this.getPresenter().getDefaultContextAsString();	
		this.setValueContext(this.initialValueContext);
	}
	
	protected abstract Command getCommand();

	protected abstract boolean canProceed();

	/**
	 * @return the wizard controller of the current product, or null if there is no current product
	 */
	protected final WizardController getController() {
		// Returns null when there is no current product.
		WizardController wizardController = null;
		final Optional<CurrentProduct> currentProductOpt = ApplicationService.getCurrent().getCurrentProduct();
		if	(currentProductOpt.isPresent()) {
			wizardController = currentProductOpt.get().getWizardController(this.getWizardId());
		}
		return wizardController;
	}

	/**
	 * @return the wizardId
	 */
	public final String getWizardId() {
		return wizardId;
	}

	/**
	 * @see com.calbetra.component.IFHasKey#getKey()
	 */
	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public final String getValueContext() {
		return this.valueContext;
	}

	@Override
	public final void setValueContext(String valueContext) {
		this.valueContext = valueContext;
		// Mirrors the value into the element's "valueContext" attribute.
		this.setValueContextAttribute(valueContext);
	}

	/**
	 * @return the initialValueContext
	 */
	public final String getInitialValueContext() {
		return initialValueContext;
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
		ModelContext context = null;
		// Returns null while the presenter is released between detach and reattach, or when the
		// lookup fails; a failure is logged.
		try {
			if	(this.getPresenter() != null) {
				context = this.getPresenter().getModelContext(this.getValueContext(), this.getValueContextOperation());
			}
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#getCurrentModelContext: error obtaining model context for: ", this.getId()), e);
		}
		return context;
	}
	
	/**
	 * @see com.vaadin.flow.component.button.Button#setText(java.lang.String)
	 */
	@Override
	public void setText(String text) {
		/*
		 * Without a text, a placeholder built from the language and the key is shown
		 */
		String localText = String.format("!%s:%s!", this.getLocale().getLanguage(), this.getKey());
		// Null or empty text gives a placeholder of the form "!language:key!", e.g. "!de:next!"
		// for German and key "next".
		if	((text != null) && !text.isEmpty()) {
			localText = text;
		}
		super.setText(localText);
	}

	/**
	 * @see com.vaadin.flow.component.Component#onAttach(com.vaadin.flow.component.AttachEvent)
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
	 * @see com.vaadin.flow.component.Component#onDetach(com.vaadin.flow.component.DetachEvent)
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		/*
		 * Clean up the button + its resources
		 */
		this.clean();
		// clean() runs first because it needs the UI id and the presenter. The initial context is
		// then restored before the base detach.
		this.setValueContext(this.initialValueContext);
		super.onDetach(detachEvent);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFAbstractWizardButton [key=");
		builder.append(this.getKey());
		builder.append(", wizardId=");
		builder.append(this.getWizardId());
		builder.append("]");
		return builder.toString();
	}
	
	@Override
	public void reconnect() {
		// Does nothing while the button is detached.
		this.getUI().ifPresent(ui -> {
			this.clean();
			this.connect(ui);
		});
	}
	
	@Override
	protected void updateComponent(ComponentUpdateEvent event) {
		super.updateComponent(event);
		this.resetUI(null);
	}



	@Subscribe
	protected void resetUI(CommandExecuted event) {
		// The event may be null; the constructor and updateComponent call it that way.
		this.setEnabled(this.canProceed());
	}
	

	@Subscribe
	protected void onWizardStateChangeCanceled(CallToCancel event) {
		this.setEnabled(this.canProceed());
	}

	@Subscribe
	protected void onWizardCall(CallResult event) {
		// A CallResult disables the button unconditionally. It stays disabled until a
		// CommandExecuted or CallToCancel re-evaluates canProceed().
		this.setEnabled(false);
	}

	/**
	 * This private method is separate from the base class's connect. Both run on attach: first the
	 * base one through super.onAttach, then this one.
	 */
	private final void connect(final UI ui) {

		/*
		 * The presenter released by clean() is recreated here.
		 */
		if	(this.getPresenter() == null) {
			this.keyPresenter = new DefaultModelKeyPresenter(this);
		}
		/*
		 * Pass the key presenter into the UI context first...
		 */
		ui.accessSynchronously(this.keyPresenter);
		
		/*
		 * Then connect this button to the eventbus
		 */
		ApplicationService.getCurrent().getEventBus().register(this);
	}

	private final void clean() {
		/*
		 * Clean up the model presenter together with any listeners.
		 */
		if	(this.getPresenter() != null) {
			// Dispose needs the UI id, so this must run while still attached. Clearing the field
			// makes connect() create a new presenter on reattach.
			this.getPresenter().dispose(this.getUI().get().getUIId());
			this.keyPresenter = null;
		}

		try {
			final ApplicationService applicationService = ApplicationService.getForUi(this.getUI().get().getUIId());
			if	(applicationService != null) {
				applicationService.getEventBus().unregister(this);
			}
		} catch	(Exception e)	{
			// NOP
		}	
	}

	private final ModelKeyPresenter getPresenter() {
		return this.keyPresenter;
	}


	private final void setValueContextAttribute(final String newContextName) {
		this.getElement().setAttribute("valueContext", newContextName);
	}

	

}
