package com.calbetra.component.combobox;

import java.util.Objects;

/**
 * <p>An item of the IF combo boxes: a value coming from the model together with the text shown for it.</p>
 */
public final class IFComboBoxItem<T> {

	/** The non filtered raw value coming from model's field. */
	private final Object itemValue;
	
	/** The value as text of the current item value. */
	private final String text;
	
	/**
	 * Both arguments must be non null. Callers turn a null value into an empty item or a cleared
	 * selection instead.
	 */
	public IFComboBoxItem(Object itemValue, String text) {
		if(itemValue != null && text != null) {
			this.itemValue = itemValue;
			this.text = text;
		}
		else {
			throw new IllegalArgumentException(String.format("%s#(): when constructing an IFComboBoxItem, both arguments are mandatory.", this.getClass().getSimpleName()));
		}
	}

	public final Object getItemValue() {
		return this.itemValue;
	}

	public final String getText() {
		return this.text;
	}

	@Override
	public int hashCode() {
		// Hashes only the value, matching equals. Items with equal values and different text are
		// equal.
		return Objects.hash(itemValue);
	}
	
	/**
	 * <p>Equality based in the value since it is that what matters when comparing against the model value and not the text.</p>
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IFComboBoxItem<?>)) {
			return false;
		}
		@SuppressWarnings("unchecked")
		IFComboBoxItem<T> other = (IFComboBoxItem<T>) obj;
		return Objects.equals(itemValue, other.itemValue);
	}

	@Override
	public String toString() {
		// The text is what IFComboBoxAsText shows.
		return this.getText();
	}

}
