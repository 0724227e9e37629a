package com.calbetra.core;

import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.impl.context.ContextKey;
import com.calbetra.notes.NoteDefinition;
import com.calbetra.notes.NoteReferenceDescriptor;

import java.io.Serializable;

/**
 * The notes of a model definition: {@code notes} lists the dialogs with a note, {@code note.<dialogId>} names the
 * text entity holding the note of a dialog,
 * kept in the value context {@code note.<dialogId>.context} (default: the context asked for), titled by the text
 * {@code note.<dialogId>.title}. The notes are part of the model, shared by its users.
 */
public final class NoteRepository implements Serializable {

	private static final long serialVersionUID = 6187390219934517321L;

	private final FkMetaModel definition;

	public NoteRepository(FkMetaModel definition) {
		this.definition = definition;
	}

	/**
	 * @param user the user asking: the notes of a model are shared by its users
	 * @return where the note of the dialog is kept, or null if the dialog has none.
	 */
	public NoteReferenceDescriptor findNoteReferenceDescriptor(Object user, ContextKey contextKey, String dialogId) {
		// Without "note.<dialogId>.context", the note lives in the context named by the given key.
		// For example, "note.main=remark" yields entity remark in contextKey.getName().
		final String entity = definition.getProperty("note." + dialogId);
		return entity == null ? null
				: new NoteReferenceDescriptor(entity, definition.getProperty(String.format("note.%s.context", dialogId), contextKey.getName()));
	}

	/**
	 * @param id the text entity of a note
	 */
	public NoteDefinition getNoteDefinition(String id) {
		// Reverse lookup over the dialogs listed in "notes" only. If two dialogs name the same
		// entity, the first one listed wins. id must not be null.
		return definition.getList("notes").stream().filter(dialogId -> id.equals(definition.getProperty("note." + dialogId)))
				.findFirst().map(dialogId -> new NoteDefinition(dialogId, definition.getProperty(String.format("note.%s.title", dialogId))))
				.orElse(null);
	}
}
