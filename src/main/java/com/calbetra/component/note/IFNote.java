package com.calbetra.component.note;

import com.calbetra.component.IFHasAriaLabel;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.dialog.IFConfirmDialogVariant;
import com.calbetra.component.dialog.IFContextConfirmDialog;
import com.calbetra.component.textarea.IFTextArea;
import com.calbetra.component.textarea.IFTextAreaVariant;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

/**
 * This is the main UI control representing a note. A note is presented in a dialog associated with the control.
 * A note has an identifier, a dialog identifier, and optional text.
 */
public final class IFNote extends Div implements Loggable, HasTheme, IFHasAriaLabel, IFHasValueContext {

	/**
	 * Lifecycle: construction resolves the note reference through a new presenter and hides the
	 * note if none is found. Each attach recreates the presenter, so the reference is looked up
	 * again, and rebuilds the editor when one exists. Each detach drops the presenter and restores
	 * the initial value context.
	 */
	private static final long serialVersionUID = -3772188758887680717L;
	
	/*
	 * ID associated with the dialog for this note.
	 */
	private final String dialogId;
	
	/*
	 * The value context associated with the note and parent dialog.
	 */
	private final String initialValueContext;

	/*
	 * The value context associated with the note.  As dialogs and entail operations are outfitted with view
	 * elements, and moved around, this entity holds the current associated value in the model.
	 */
	private String valueContext;
	
	/*
	 * An entail operation describes how to navigate/locate a particular model context from within a model.
	 */
	private String valueContextOperation;
	
	/*
	 * The presenter resolving the note reference, title and model context associated with this note.
	 */
	private IFNotePresenter presenter;
	
	/*
	 * A note dialog containing the input associated with the component's context.
	 */
	private IFContextConfirmDialog contextDialog;
	
	/**
	 * Constructs a new note for a parent dialog ID. Constructor renders the text defining the note within the
	 * DOM.
	 * 
	 * @param dialogId The parent dialog ID.
	 */
	public IFNote(final String dialogId) {
		this(dialogId, true);
	}

	/**
	 * Constructs a new note for a parent dialog ID. Constructor possibly renders the text defining the note within the
	 * DOM.
	 * 
	 * @param dialogId The parent dialog ID.
	 * @param renderText A flag that indicates whether the component's text is rendered.
	 */
	public IFNote(final String dialogId, final boolean renderText) {
		super();
		// The dialog id is the lookup key for the note reference and, on attach, part of the
		// element id.
		this.dialogId = dialogId;
		if (renderText) {
			setText(getTranslation("note.component.text"));
		}
		presenter = new IFNotePresenter(this);
		// valueContext itself is not set here. It stays null until an attach finds a note
		// reference or a detach resets it to this initial value.
		initialValueContext = presenter.getDefaultContextAsString();
		// The presenter resolved the reference during its construction; without one the note stays
		// hidden.
		if (!presenter.getNoteReferenceDescriptor().isPresent()) {
			setVisible(false);
		}
	}

	/**
	 * @return the dialog ID associated with this note.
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
	 * @return this note's current model context
	 */
	@Override
	public ModelContext getCurrentModelContext() {
		ModelContext result = null;
		try {
			// After detach the presenter is null until the next attach. That exception is caught
			// here too, and null is returned.
			result = getPresenter().getModelContext(getValueContext(), getValueContextOperation());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#getCurrentModelContext: error obtaining model context for: ", getId()), e);
		}
		return result;
	}
	
	/**
	 * Opens the note editor dialog.
	 */
	public final void openEditor() {
		// The editor exists only after an attach that found a note reference.
		if (getNoteEditor() != null) {
			getNoteEditor().open();
		}
	}
	
	/**
	 * @return the locale corresponding to this note's context.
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
		super.setText(text);
		setAriaLabel(text);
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
		// The presenter is dropped first, and then the value context is reset to the initial one,
		// overwriting the value taken from the note reference on attach.
		clean();
		setValueContext(initialValueContext);
		super.onDetach(event);
	}

	/*
	 * Connect the presenter, creating it if needed, and update the component.
	 * 
	 * @param ui The UI containing the component.
	 */
	private final void connect(final UI ui) {
		// A fresh presenter repeats the note lookup against the current model.
		if (presenter == null) {
			presenter = new IFNotePresenter(this);
		}
		update();
	}

	/*
	 * Update the note and configure the associated editor
	 * according to the note source. 
	 */
	private final void update() {
		// With no reference nothing is changed, so visibility, id and any earlier editor stay as
		// they were.
		if (getPresenter().getNoteReferenceDescriptor().isPresent()) {
			String refId = getPresenter().getNoteReferenceDescriptor().get().getId();	
			Optional<String> title = getPresenter().getNoteTitle(); 
			setVisible(true);
			// The id is the reference id followed by the dialog id; for example, "n7" and "d1"
			// give "n7d1".
			setId(refId.concat(getDialogId()));
			// -- the value context for a note is taken from the note reference's value context source.
			setValueContext(getPresenter().getNoteReferenceDescriptor().get().getValueContextSource().getValue());
			contextDialog = new IFContextConfirmDialog(getDialogId());
			// This must follow the setValueContext above so the dialog receives the reference's
			// value context.
			contextDialog.setValueContext(getValueContext());
			contextDialog.addThemeName(IFConfirmDialogVariant.WIDTH_NOTE.getVariantName());
			IFTextArea noteText = new IFTextArea(refId, false);
			noteText.setAutofocus(true);
			noteText.setClearButtonVisible(true);
			noteText.addThemeNames(IFTextAreaVariant.NOTE_WIDTH.getVariantName(), 
					IFTextAreaVariant.NOTE_HEIGHT.getVariantName());
			// The title is empty when no definition or text could be resolved, and the text area
			// then has no label.
			if (title.isPresent()) {
				noteText.setLabel(title.get());
			}
			contextDialog.setText(noteText);
		}
	}

	/*
	 * Clean the presenter.
	 */
	private final void clean() {
		presenter = null;
	}

	/*
	 * @return the presenter
	 */
	private final IFNotePresenter getPresenter() {
		return presenter;
	}
	
	/*
	 * @return the dialog used to edit the note.
	 */
	private final IFContextConfirmDialog getNoteEditor() {
		return contextDialog;
	}

	/*
	 * Set the value context attribute for this component.
	 */
	private final void setValueContextAttribute(final String value) {
		getElement().setAttribute("valueContext", value);
	}

}
