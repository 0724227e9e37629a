package com.calbetra.notes;

import java.io.Serializable;

/**
 * A note of a model definition: its name and the text key of its title.
 */
public final class NoteDefinition implements Serializable {

	private static final long serialVersionUID = -4411932186437211870L;

	/**
	 * The source of the title of a note.
	 */
	public static final class TitleSource implements Serializable {

		private static final long serialVersionUID = -7405116212931683564L;

		private final String textKey;

		/**
		 * Package-private, so outside this package a title source comes only from a
		 * NoteDefinition.
		 */
		TitleSource(String textKey) {
			this.textKey = textKey;
		}

		public String getTextKey() {
			return textKey;
		}
	}

	private final String name;
	private final TitleSource titleSource;

	public NoteDefinition(String name, String titleKey) {
		this.name = name;
		// Each definition gets its own TitleSource, even for a null key, so getTitleSource never
		// returns null.
		this.titleSource = new TitleSource(titleKey);
	}

	public String getName() {
		return name;
	}

	public TitleSource getTitleSource() {
		return titleSource;
	}
}
