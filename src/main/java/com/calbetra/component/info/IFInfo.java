package com.calbetra.component.info;

import com.calbetra.component.IFHasAriaLabel;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.dialog.IFConfirmDialogVariant;
import com.calbetra.component.dialog.IFInfoConfirmDialog;
import com.calbetra.component.html.IFHtmlKeyText;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;

import java.util.Locale;
import java.util.logging.Level;

/**
 * This is the main UI element representing support for a component info. An info has an id,
 * a dialogId, and the (message) key from which to obtain text
 * representing an info.
 */
public final class IFInfo extends Div implements Loggable, HasTheme, IFHasAriaLabel, IFHasValueContext {

	/**
	 * Lifecycle: construction creates a presenter and fixes the initial value context. Each attach
	 * recreates the presenter if needed and rebuilds the viewer dialog. Each detach drops the
	 * presenter and restores the initial value context.
	 */
	private static final long serialVersionUID = 7387339936857952291L;

	/*
	 * Identifies the set of possible dialogs accessible to this info -- typically used for confirmation.
	 */
	private final String dialogId;
	
	/*
	 * The key from which to retrieve the text associated with the info.
	 */
	private final String key;
	
	/*
	 * The value context associated with the info and parent dialog.
	 */
	private final String initialValueContext;
	
	/*
	 * The value context associated with the info.  As dialogs and entail operations are outfitted with view
	 * elements, and moved around, this entity holds the current associated value in the model.
	 */
	private String valueContext;
	
	/*
	 * An entail operation describes how to navigate/locate a particular model context from within a model.
	 */
	private String valueContextOperation;
	
	/*
	 * The presenter resolving the model context associated with this info.
	 */
	private IFInfoPresenter presenter;
	
	/*
	 * A dialog containing the information associated with the component's context.
	 */
	private IFInfoConfirmDialog infoDialog;
	
	/**
	 * Constructs a new info for a parent dialog ID and a text key from which the info dialog's text is derived.
	 * The component's text is rendered.
	 * 
	 * @param dialogId The parent dialog ID.
	 * @param key The text key.
	 */
	public IFInfo(final String dialogId, final String key) {
		 this(dialogId, key, true);
	}
	
	/**
	 * Constructs a new info for a parent dialog ID and a text key, possibly rendering the component's text.
	 * 
	 * @param dialogId The parent dialog ID.
	 * @param key The text key.
	 * @param renderText A flag that indicates whether the component's text is rendered.
	 */
	public IFInfo(final String dialogId, final String key, final boolean renderText) {
		super();
		// Both are required because update() concatenates them into the element id on attach, and
		// the presenter's equality is based on them.
		if (dialogId == null || key == null) {
			throw new IllegalArgumentException(String.format("%s#new: dialogId and messageKey should not be null",
					getClass().getSimpleName()));
		}
		this.dialogId = dialogId;
		this.key = key;
		if (renderText) {
			// This goes through the overridden setText, so the translated text also becomes the
			// aria label.
			setText(getTranslation("info.component.text"));
		}
		// The presenter must exist before the initial value context can be read from its default
		// context.
		presenter = new IFInfoPresenter(this);
		initialValueContext = presenter.getDefaultContextAsString();
		// This writes both the field and the element's valueContext attribute, so the two start
		// out in step.
		setValueContext(initialValueContext);
	}
	
	/**
	 * @return info's parent dialog ID
	 */
	public final String getDialogId() {
		return dialogId;
	}
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasValueContext#getValueContext()
	 */
	@Override
	public final String getValueContext() {
		return valueContext;
	}
	
	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasValueContext#setValueContext(java.lang.String)
	 */
	@Override
	public final void setValueContext(final String valueContext) {
		this.valueContext = valueContext;
		setValueContextAttribute(valueContext);
	}
	
	/**
	 * @return the initial value context.
	 */
	public final String getInitialValueContext() {
		return initialValueContext;		
	}
	
	/** 
	 * @return the entail operation.  
	 */
	@Override
	public String getValueContextOperation() {
		return valueContextOperation;
	}

	/* (non-Javadoc)
	 * @see com.calbetra.component.IFHasValueContext#setValueContextOperation(java.lang.String)
	 */
	@Override
	public void setValueContextOperation(String valueContextOperation) {
		this.valueContextOperation = valueContextOperation;
	}

	/**
	 * @return this info's current model context
	 */
	@Override
	public ModelContext getCurrentModelContext() {
		ModelContext result = null;
		try {
			// After detach the presenter is null until the next attach. The resulting exception is
			// caught here like any lookup failure, and null is returned.
			result = getPresenter().getModelContext(getValueContext(), getValueContextOperation());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#getCurrentModelContext: error obtaining model context for: ", getId()), e);
		}
		return result;
	}
	
	/**
	 * Opens the info viewer dialog.
	 */
	public final void openViewer() {
		// The viewer dialog is only built on attach, so before the first attach this does nothing.
		if (getInfoViewer() != null) {
			getInfoViewer().open();
		}
	}
	
	/**
	 * @return the locale corresponding to this info's context.
	 */
	@Override
	public final Locale getLocale() {
		return super.getLocale();
	}
	
	/* (non-Javadoc)
	 * @see com.vaadin.flow.component.HasText#setText(java.lang.String)
	 */
	@Override
	public void setText(String text) {
		// Keeps the aria label equal to the visible text for assistive technology.
		super.setText(text);
		setAriaLabel(text);
	}
	
	/**
	 * @return the text key from which this controls text is rendered.
	 */
	public final String getKey() {
		return key;
	}
	
	/* (non-Javadoc)
	 * @see com.vaadin.flow.component.Component#onAttach(com.vaadin.flow.component.AttachEvent)
	 */
	@Override
	protected void onAttach(final AttachEvent event) {
		super.onAttach(event);
		connect(event.getUI());
	}
	
	/* (non-Javadoc)
	 * @see com.vaadin.flow.component.Component#onDetach(com.vaadin.flow.component.DetachEvent)
	 */
	@Override
	protected void onDetach(final DetachEvent event) {
		// The presenter is dropped first and then the value context is reset, so a reattached info
		// starts from its initial context rather than one set while attached.
		clean();
		setValueContext(initialValueContext);
		super.onDetach(event);
	}
	
	/*
	 * Connect the presenter, creating it if needed, and update the component.
	 * 
	 * @param ui
	 */
	private final void connect(final UI ui) {
		if (presenter == null) {
			presenter = new IFInfoPresenter(this);
		}
		update();
	}
	
	/*
	 * Update the info and configure
	 * according to the info source. 
	 */
	private final void update() {
		setVisible(true);
		// The id is the dialog id followed by the key; for example, "d1" and "help" give "d1help".
		setId(getDialogId().concat(getKey()));
		// A new dialog is built on every attach, replacing any previous one.
		infoDialog = new IFInfoConfirmDialog(getDialogId());
		infoDialog.addThemeName(IFConfirmDialogVariant.WIDTH_SMALL.getVariantName());
		IFHtmlKeyText text = new IFHtmlKeyText(getKey());
		infoDialog.setText(text);
	}
	
	/*
	 * Clean the presenter.
	 */
	private final void clean() {
		if (getPresenter() != null) {
			presenter = null;
		}
	}
	
	/*
	 * @return the presenter
	 */
	private final IFInfoPresenter getPresenter() {
		return presenter;
	}
	
	/*
	 * @return the info dialog used to view the text associated with this info.
	 */
	private final IFInfoConfirmDialog getInfoViewer() {
		return infoDialog;
	}
	
	/*
	 * Set the value context attribute for this component.
	 */
	private final void setValueContextAttribute(final String value) {
		getElement().setAttribute("valueContext", value);
	}
	
}
