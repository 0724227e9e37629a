package com.calbetra.component.select;

import java.util.Objects;

/**
 * A wrapper around a custom value object and its textual representation.
 *
 */
public final class IFSelectItem<SI> {

    /**
     * IFSelectItem value
     */
    private final Object itemValue;

    /**
     * IFSelectItem label
     */
    private final String text;

    /**
     * Constructs a new instance with the specified item as view item and label
     * as view item label.
     *
     * @param pItemValue  the item value, not <code>null</code>
     * @param pViewLabel the item label that should be shown to the end-user, not <code>null</code>
     */
    public IFSelectItem(final Object pItemValue, final String pViewLabel) {
        super();
        // Both the value and the label are required. If either is null, IllegalArgumentException
        // is thrown.
        if (pItemValue != null && pViewLabel != null) {
            this.itemValue = pItemValue;
            this.text = pViewLabel;
        } else {
            throw new IllegalArgumentException(String.format(
                    "%s#(): when constructing an IFSelectItem, both arguments are mandatory.",
                    this.getClass().getSimpleName()));
        }
    }

    /**
     * Gets the item's value.
     *
     * @return the item value.
     */
    public final Object getItemValue() {
        return this.itemValue;
    }

    /**
     * Gets the text representation of this object
     *
     * @return the text to be shown on the view
     */
    public final String getText() {
        return this.text;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the value, so items with the same value but different labels
        // are equal. This lets a freshly built item match the loaded one in the select and compare
        // with the persisted value.
        return Objects.hash(this.itemValue);
    }

    @Override
    public boolean equals(final Object pObject) {
        if (this == pObject) {
            return true;
        }
        if (!(pObject instanceof IFSelectItem)) {
            return false;
        }
        final IFSelectItem<?> other = (IFSelectItem<?>) pObject;
        return Objects.equals(this.itemValue, other.itemValue);
    }

    @Override
    public String toString() {
        // Returns the label, which IFSelectAsText shows as its text.
        return this.getText();
    }
}
