package com.calbetra.component.button;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasAction;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;
import java.util.logging.Level;

/**
 * This is the base implementation of all buttons used in the GUI.
 *
 */
abstract class IFAbstractButton extends Button implements IFHasAction, Loggable {

	private static final long serialVersionUID = -980962566844006340L;
	private Command action;
	private ShortcutRegistration shortcut;
	
	private Registration defaultClickListener;
	
	protected IFAbstractButton() {
		// NOP
	}

	protected IFAbstractButton(String text) {
		super(text);
	}

	protected IFAbstractButton(Component icon) {
		super(icon);
	}

	protected IFAbstractButton(String text,
			Component icon) {
		super(text, icon);
	}

	protected IFAbstractButton(String text,
			ComponentEventListener<ClickEvent<Button>> clickListener) {
		super(text, clickListener);
	}

	protected IFAbstractButton(Component icon,
			ComponentEventListener<ClickEvent<Button>> clickListener) {
		super(icon, clickListener);
	}
	
	
	/**
	 * @see IFHasAction#setAction(Command)
	 */
	@Override
	public void setAction(final Command action) {
		this.action = action;
	}

	/**
	 * @see IFHasAction#getAction()
	 */
	@Override
	public Command getAction() {
		return action;
	}
	
	@Override
	public Locale getLocale() {
		return super.getLocale();
	}

	@Override
	public ShortcutRegistration addClickShortcut(Key key, KeyModifier... modifiers) {
		// Only one click shortcut is kept per button, so registering a new key removes the
		// previous one first.
		if	(this.shortcut != null)
			this.shortcut.remove();
		this.shortcut = super.addClickShortcut(key, modifiers);
		// Ties the shortcut to this button's attach state, so it is inactive while the button is
		// detached.
		this.shortcut.bindLifecycleTo(this);
		return this.shortcut;
	}

	/**
	 * Once the button is registered on the event bus, this runs for each posted
	 * ComponentUpdateEvent. Subclasses override it to refresh their state.
	 */
	@Subscribe
	protected void updateComponent(final ComponentUpdateEvent event) {
		// NOP
	}
	
	/**
	 * Method invoked just before the internal action is executed giving the possibility of undertaking custom actions specific to each button.
	 * 
	 * This may be used by derived classes to set appropriate context information on each button.
	 */
	protected void preActionExecution() {
		// NOP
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
		// clean() runs before the base detach because it reads this.getUI() to find the
		// UI-specific event bus.
		super.onDetach(detachEvent);
	}

	/**
	 * Runs on every attach, so each attach adds a new default click listener. clean() removes it
	 * on detach; otherwise a reattached button would run its action once per earlier attach.
	 */
	private final void connect(final UI ui) {
		
		// Without a UI the button is not registered on the event bus, but the click listener is
		// still added, so the action still runs.
		if	(ui != null) {
			/*
			 * Connect this button to the eventbus
			 */
			ApplicationService.getForUi(ui.getUIId()).getEventBus().register(this);
		} else
		{
			this.getLogger().log(Level.WARNING, String.format("%s#connect: cannot connect component as no UI is present", this.getClass().getSimpleName()));
		}
		
		/*
		 * Set up the default ClickListener that will trigger the associated action (if any).
		 */
		this.defaultClickListener = this.addClickListener(event -> {
			// The hook runs before the action is read, and the action is read at click time, so
			// setAction calls made after attach still take effect.
			this.preActionExecution();
			final Command command = this.getAction();
			if	(command != null) {
				command.execute();
			}
		});
	}

	private final void clean() {
		/*
		 * Release the event listeners for this button
		 */
		if	(this.defaultClickListener != null)
			this.defaultClickListener.remove();
		
		// getUI().get() throws when no UI is present. Any failure is swallowed so that detaching
		// always completes.
		try {
			final ApplicationService applicationService = ApplicationService.getForUi(this.getUI().get().getUIId());
			if	(applicationService != null) {
				applicationService.getEventBus().unregister(this);
			}
		} catch	(Exception e)	{
			// NOP
		}	
	}

	

}
