/*
 * Builds a button that carries an IFNote element as its child and opens that note's editor when
 * clicked. In embedded mode the note is built with IFNote(noteId). Otherwise it is built with
 * IFNote(noteId, false), and the button gets a notebook icon and the icon-only theme variant. The
 * button's visibility is copied from the note once, in the constructor. The click action is
 * installed again on every attach.
 */
package com.calbetra.component.button;

import com.calbetra.component.note.IFNote;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * Button that opens the IFNote component for editing.
 */
public final class IFNoteButton extends IFAbstractButton {

	private static final long serialVersionUID = -4741384551060030632L;
	
	
	private final IFNote noteComponent;

	
	/**
	 * Constructor.
	 *
	 * @param noteId the note id
	 */
	public IFNoteButton(String noteId) {
		this(noteId, false);
	}
	
	/**
	 * Constructor.
	 *
	 * @param noteId the note id
	 * @param embedded if false, the button shows a notebook icon
	 */
	public IFNoteButton(String noteId, boolean embedded) {
		super();
		// The id is prefixed so it stays distinct from the note's own id; note id "n7" gives
		// "note-button-n7".
		setId("note-button-".concat(noteId));
				getElement().setAttribute("title", getTranslation("note.button.title"));
		if (embedded) {
			noteComponent = new IFNote(noteId);
		} else {
			noteComponent = new IFNote(noteId, false);
			setIcon(VaadinIcon.NOTEBOOK.create());
			addThemeVariants(ButtonVariant.LUMO_ICON);
		}
		// The note's element becomes a child of the button element, so the note is attached and
		// detached together with the button.
		getElement().appendChild(noteComponent.getElement());
		// Visibility is read from the note only here; later changes to the note's visibility are
		// not copied.
		setVisible(noteComponent.isVisible());
	}

	

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The action is set on each attach, after the superclass attach, and calls openEditor on
		// the same IFNote created in the constructor.
		setAction(() -> {
			noteComponent.openEditor();
		});
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}
	
	

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFNoteButton [id=");
		builder.append(getId());
		builder.append("]");
		return builder.toString();
	}
	

}
