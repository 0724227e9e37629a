package com.calbetra.component.note;

import com.calbetra.core.NoteRepository;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.events.AbstractModelAccessor;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.impl.context.ModelContexts;
import com.calbetra.notes.NoteDefinition;
import com.calbetra.notes.NoteReferenceDescriptor;
import com.calbetra.services.ApplicationService;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Provides control for the note UI element.
 * 
 */
public final class IFNotePresenter extends AbstractModelAccessor {

	/*
	 * The parent component
	 */
	private final IFNote noteComponent;
	
	/*
	 * The resolved note reference.
	 */
	private Optional<NoteReferenceDescriptor> noteReferenceDescriptor;
	
	/*
	 * The localized title derived from the note's definition and owning model's localization.
	 */
	private Optional<String> noteTitle;
	
	/*
	 * Constructs
	 */
	IFNotePresenter(final IFNote noteComponent) {
		// Resolution happens here, once per presenter, so the note component recreates the
		// presenter to refresh it.
		super();
		this.noteComponent = noteComponent;
		// Both start empty before the lookup, so a failure part-way through leaves empty values,
		// never null.
		noteReferenceDescriptor = Optional.empty();
		noteTitle = Optional.empty();
		connectComponent();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the class, dialog id and mutable value context take part, so the hash changes
		// whenever the value context does.
		return Objects.hash(getNoteComponent().getClass().getName(), getNoteComponent().getDialogId(),
				getNoteComponent().getValueContext());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IFNotePresenter other = (IFNotePresenter) obj;
		return Objects.equals(getNoteComponent().getClass().getName(), other.getNoteComponent().getClass().getName()) && 
			Objects.equals(getNoteComponent().getDialogId(), other.getNoteComponent().getDialogId()) &&
				Objects.equals(getNoteComponent().getValueContext(), other.getNoteComponent().getValueContext());
	}

	
	/*
	 * @return the note reference resolved for the component's dialog id, or Optional.empty if not
	 * found.
	 */
	final Optional<NoteReferenceDescriptor> getNoteReferenceDescriptor() {
		return noteReferenceDescriptor;
	}

	/*
	 * @return the localized note's title as derived from its definition, or Optional.empty is not determined. 
	 */
	final Optional<String> getNoteTitle() {
		return noteTitle;
	}
	
	/*
	 * @return the component managed by this presenter.
	 */
	private final IFNote getNoteComponent() {
		return noteComponent;
	}

	/*
	 * Specifies the note reference descriptor.
	 * @param descriptor If null, clears the reference.
	 */
	private final void setNoteReferenceDescriptor(final NoteReferenceDescriptor descriptor) {
		noteReferenceDescriptor = Optional.ofNullable(descriptor);
	}
	
	/*
	 * Specifies the note title derived from a note's definition and current locale.
	 * @param title If null, define noteTitle as empty.
	 */
	private final void setNoteTitle(final String title) {
		noteTitle = Optional.ofNullable(title);
	}
	
	/*
	 * Resolves the note reference for the user, default context key and dialog id,
	 * and updates presenter state with it and its localized title.
	 */
	private final void connectComponent() {
		try {
			// Any failure here, including either cast, is logged below and leaves the reference,
			// the title or both empty.
			FkModelImpl activeModel = (FkModelImpl) ApplicationService.getCurrent().getCurrentModel();
			NoteRepository noteRepository = activeModel.getNoteRepository();
			NoteReferenceDescriptor descriptor = noteRepository.findNoteReferenceDescriptor(activeModel.getUser(),
					((ModelContexts)getDefaultContext()).getContextKey(), getNoteComponent().getDialogId());
			// The reference is stored before the title lookup, so a failure fetching the
			// definition still leaves it set with an empty title.
			setNoteReferenceDescriptor(descriptor);
			if (descriptor != null) {
				// getNoteTitle returns null on failure, which setNoteTitle turns into an empty
				// title.
				setNoteTitle(getNoteTitle(noteRepository.getNoteDefinition(descriptor.getId()), activeModel, getNoteComponent().getLocale()));
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#connectComponent: failed to connect note for dialogId:%s",
					getClass().getSimpleName(), getNoteComponent().getDialogId()), e);
		}
	}

	/*
	 * @return the localized title for the specified note and locale derived from the provided
	 * active model, or null if it cannot be obtained.
	 */
	private final String getNoteTitle(final NoteDefinition noteDefinition, final ActiveModel activeModel, final Locale locale) {
		String result = null;
		try {
			// The text key comes from the definition's title source and is localized with the note
			// component's locale.
			result = activeModel.getTextProvider().getText(locale, noteDefinition.getTitleSource().getTextKey());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#getNoteTitle: could not obtain title for note:%s",
					getClass().getSimpleName(), noteDefinition.getName()), e);
		}
		return result;
	}

	/*
	 * @return the model context as defined by this presenter's parent and entail.
	 * 
	 * @param valueContext The value context string.
	 * @param operation The operation as a string.
	 * @return the model context obtained.
	 * @throws ModelContextException thrown if the context cannot be obtained.
	 */
	final ModelContext getModelContext(final String valueContext, final String operation) 
			throws ModelContextException {
		// Resolves against whatever model ApplicationService reports as current at call time.
		return getModelContext(ApplicationService.getCurrent().getCurrentModel(), valueContext, operation);
	}
	
}
