package com.calbetra.component.checkbox;

import com.calbetra.component.IFHasKey;
import com.calbetra.component.server.DefaultModelKeyPresenter;
import com.calbetra.component.server.ModelKeyPresenter;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;

import java.util.Locale;
import java.util.logging.Level;

/**
 * <p>Custom Vaadin Checkbox whose label is bound to an I18N key.</p>
 */
public final class IFKeyCheckbox extends Checkbox implements IFHasKey, Loggable {

	private static final long serialVersionUID = -7080032495383964501L;
	
	/** The I18N key for this checkbox. If no text is provided the label falls back to a marker built from the key. */
	private final String key;
	
	/** Handles all the code necessary to pass messages relevant to our model entity to FK. */
	private ModelKeyPresenter keyPresenter;
	
	/** The value context set on construction; it is restored when the component is detached. */
	private final String initialValueContext;
	
	/** The current value context for this checkbox, once the component is detached from the DOM, this value will be reset to its initial value context. */
	private String valueContext;
	
	/** The operation used together with the value context when resolving the model context. */
	private String valueContextOperation;
	
	/**
	 * The key is also the element id. The presenter is created here only to read its default
	 * context, which becomes the context restored on every detach.
	 */
	public IFKeyCheckbox(String key) {
		super();
		this.key = key;
		this.setId(key);
		keyPresenter = new DefaultModelKeyPresenter(this);
		initialValueContext = keyPresenter.getDefaultContextAsString();
		this.setValueContext(initialValueContext);
	}
	
	@Override
	public final String getKey() {
		return this.key;
	}

	@Override
	public final String getValueContext() {
		return this.valueContext;
	}

	@Override
	public final void setValueContext(String valueContext) {
		this.valueContext = valueContext;
		this.setValueContextAttribute(valueContext);
	}
	
	public final String getInitialValueContext() {
		return this.initialValueContext;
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
		// Returns null when no presenter is present, which is the case between detach and the next
		// attach, or when resolving fails. Errors are logged, not thrown.
		ModelContext modelContext = null;
		try {
			if(this.getPresenter() != null) {
				modelContext = this.getPresenter().getModelContext(this.getValueContext(), this.getValueContextOperation());
			}
		}
		catch (Exception e) {
			this.getLogger().log(Level.SEVERE, String.format("%s#getCurrentModelContext: error obtaining model context for: ", this.getId()), e);
		}		
		return modelContext;
	}
	
	/**
	 * <p>Sets the given text as the HTML label of this checkbox. If the text is null or empty, a fallback of the form
	 * <code>!language:key!</code> built from the current locale and the key is used instead.</p>
	 * @param text The text to be used as label.
	 */
	@Override
	public void setText(String text) {
		// Fallback label when no text is given, e.g. language "en" and key "save" give
		// "!en:save!". The label is set as HTML, so markup in the text is rendered.
		String label= String.format("!%s:%s!", this.getLocale().getLanguage(), this.getKey());
		if(text != null && !text.isEmpty()) {
			label = text;
		}
		this.setLabelAsHtml(label);
	}
	
	@Override
	public Locale getLocale() {
		return super.getLocale();
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		this.connect(attachEvent.getUI());
	}
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// clean() reads the UI id through getUI().get(), so it runs first, while the component
		// still reports its UI.
		this.clean();
		this.setValueContext(this.initialValueContext);
		super.onDetach(detachEvent);
	}
	
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFKeyCheckbox [key=");
		builder.append(this.getKey());
		builder.append("]");
		return builder.toString();
	}
	
	private final void connect(UI ui) {
		// A presenter dropped by clean() is replaced with a fresh one, so every attach works with
		// its own presenter.
		if(this.getPresenter() == null) {
			this.keyPresenter = new DefaultModelKeyPresenter(this);
		}
		// Runs the presenter as a command while holding this UI's session lock.
		ui.accessSynchronously(this.getPresenter());		
	}
	
	private final void clean() {
		if(this.getPresenter() != null) {
			// Throws if the component has no UI. Only onDetach() and reconnect() call this, and
			// both run while a UI is present.
			this.getPresenter().dispose(this.getUI().get().getUIId());
			this.keyPresenter = null;
		}
	}
	
	@Override
	public final void reconnect() {
		// Does nothing while the component is not attached.
		this.getUI().ifPresent(ui -> {
			this.clean();
			this.connect(ui);
		});
	}

	private final ModelKeyPresenter getPresenter() {
		return this.keyPresenter;
	}
	
	private final void setValueContextAttribute(String valueContext) {
		this.getElement().setAttribute("valueContext", valueContext);
	}
	
}
