package com.calbetra.notes;

import java.io.Serializable;

/**
 * Where the note of a dialog is kept: the text entity {@code getId()} in the value context of
 * {@code getValueContextSource()}.
 */
public final class NoteReferenceDescriptor implements Serializable {

	private static final long serialVersionUID = -2379155017712683180L;

	/**
	 * The source of the value context of a note.
	 */
	public static final class ValueContextSource implements Serializable {

		private static final long serialVersionUID = 3381404633958104047L;

		private final String value;

		/**
		 * Package-private, so outside this package a value context source comes only through the
		 * descriptor's constructor.
		 */
		ValueContextSource(String value) {
			this.value = value;
		}

		/**
		 * @return the value context.
		 */
		public String getValue() {
			return value;
		}
	}

	private final String id;
	private final ValueContextSource valueContextSource;

	public NoteReferenceDescriptor(String id, String valueContext) {
		this.id = id;
		// A null value context is wrapped too, so getValueContextSource never returns null.
		this.valueContextSource = new ValueContextSource(valueContext);
	}

	public String getId() {
		return id;
	}

	public ValueContextSource getValueContextSource() {
		return valueContextSource;
	}
}
