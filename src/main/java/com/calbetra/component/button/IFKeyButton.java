/*
 * Keeps a button bound to a text key and a value context, and lets it resolve a model context
 * through a ModelKeyPresenter. The constructor creates a DefaultModelKeyPresenter, takes its
 * default context string as the initial value context, and copies that string into the element's
 * "valueContext" attribute. On attach, connect recreates the presenter if it was dropped and runs
 * it synchronously against the UI. On detach, clean disposes the presenter for the UI id and drops
 * it, and the value context goes back to the initial one, so the next attach starts from the same
 * state.
 */
package com.calbetra.component.button;

import com.calbetra.component.IFHasKey;
import com.calbetra.component.server.DefaultModelKeyPresenter;
import com.calbetra.component.server.ModelKeyPresenter;
import com.calbetra.fk.model.entity.ModelContext;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;

import java.util.logging.Level;

public final class IFKeyButton extends IFAbstractButton implements IFHasKey {


	private static final long serialVersionUID = 7242277903929722004L;

	private final String key;
	
	/**
	 * Null between a detach (or the clean step of reconnect) and the next connect; while it is
	 * null, getCurrentModelContext returns null.
	 */
	private ModelKeyPresenter keyPresenter;
	
	/**
	 * Invariant.
	 * 
	 */
	private final String initialValueContext;
	
	/**
	 * Changed only through setValueContext, which also keeps the element attribute in step with
	 * it.
	 */
	private String valueContext;
	
	private String valueContextOperation;

	
	
	/**
	 * Constructor.
	 *
	 * @param key the key
	 */
	public IFKeyButton(String key) {
		super();
		this.key = key;
		setId(key);
		keyPresenter = new DefaultModelKeyPresenter(this);
		// The presenter must exist before this line, because the initial context comes from it.
		initialValueContext = keyPresenter.getDefaultContextAsString();
		setValueContext(initialValueContext);	
	}

	
	/**
	 * Constructor.
	 *
	 * @param key the key
	 * @param icon the component
	 */
	public IFKeyButton(String key, Component icon) {
		super(icon);
		this.key= key;
		setId(key);
		keyPresenter = new DefaultModelKeyPresenter(this);
		initialValueContext = keyPresenter.getDefaultContextAsString();
		setValueContext(initialValueContext);
	}




	@Override
	public String getKey() {
		return key;
	}


	@Override
	public final String getValueContext() {
		return valueContext;
	}

	@Override
	public final void setValueContext(String valueContext) {
		this.valueContext = valueContext;
		setValueContextAttribute(valueContext); 
	}
	
	public final String getInitialValueContext() {
		return initialValueContext;
	}


	@Override
	public String getValueContextOperation() {
		return valueContextOperation;
	}

	@Override
	public void setValueContextOperation(String op) {
		this.valueContextOperation = op;

	}

	@Override
	public ModelContext getCurrentModelContext() {
		// Stays null when there is no presenter or when the lookup throws; any exception is logged
		// at SEVERE level and is not rethrown.
		ModelContext ret = null;
		try {
			if (getPresenter()!= null) {
				ret = getPresenter().getModelContext(getValueContext(), getValueContextOperation());
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#getCurrentModelContext: error obtaining model context for: ", getId()), e);
		}
		return ret;
	}
	
	@Override
	public void setText(String text) {
		// Placeholder used when the text is null or empty; for locale language "en" and key "save"
		// it becomes "!en:save!".
		String res = String.format("!%s:%s!",getLocale().getLanguage(), getKey());
		if (text != null && !text.isEmpty()) {
			res = text;
		}
		super.setText(res);
	}


	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The presenter is connected only after the superclass attach has run.
		connect(attachEvent.getUI());
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// clean reads the UI id through getUI().get(), so it runs here while the component still
		// reports its UI, before the superclass detach.
		clean();
		setValueContext(initialValueContext);
		super.onDetach(detachEvent);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFKeyButton [key=");
		builder.append(key);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Connect.
	 *
	 * @param ui the ui
	 */
	private final void connect(UI ui) {
		if (getPresenter() == null) {
			keyPresenter = new DefaultModelKeyPresenter(this);
		}
		// The presenter is handed to the UI as a command and runs at once under the session lock.
		ui.accessSynchronously(getPresenter());
		
	}

	/**
	 * Clear component resources.
	 */
	private final void clean() {
		if (getPresenter() != null) {
			// getUI().get() needs an attached UI; reconnect calls clean only inside ifPresent, and
			// onDetach calls it before the superclass detach.
			int uiId = getUI().get().getUIId();
			getPresenter().dispose(uiId);
			keyPresenter = null;
		}
	}
	
	
	
	@Override
	public final void reconnect() {
		// Does nothing when the component is not attached to a UI.
		getUI().ifPresent(ui -> {
			clean();
			connect(ui);
		});
	}
	
	
	/**
	 * Gets the presenter.
	 *
	 * @return the presenter
	 */
	private final ModelKeyPresenter getPresenter() {
		return keyPresenter;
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
