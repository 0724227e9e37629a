package com.calbetra.component.radiobutton;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.model.entity.ModelContext;

import java.util.Locale;
import java.util.Objects;

/**
 * Base item that wraps a value and an i18n key. Two items are equal when their values are equal,
 * whatever their keys or subclasses. This lets a group select an option through a new instance
 * with an empty key.
 */
public abstract class IFRadioButton<T> {

    private final T itemValue;

    private final String key;

    protected IFRadioButton(final T itemValue, final String key) {
        super();

        // A null value or key is rejected; an empty key is accepted.
        if (itemValue != null && key != null) {

            this.itemValue = itemValue;
            this.key = key;
        } else {
            throw new IllegalArgumentException(String.format(
                    "%s#: when constructing an IFRadioButton, both arguments are mandatory.",
                    this.getClass().getSimpleName()));
        }
    }

    /**
     * The value item in the RadioButtonGroup. Changing the value and setting it
     * as data, giving the instance a meaningful value to be shown as a label
     * will cause the component to not work properly.
     * 
     * @return The value item in the RadioButtonGroup.
     */
    public final T getItemValue() {
        return itemValue;
    }

    /**
     * The id to be used with any I18n mechanism.
     * 
     * @return The id to be used with any internationalization mechanism.
     */
    public final String getKey() {
        return key;
    }
    
    /**
     * Returns an i18n'ed translation for the object key under the specified
     *  locale and current active model.
     * 
     * @param locale The language in which the scalar object key must be returned.
     * @param activeModel The model that represents the context in which the extraction must be 
     *                  performed.
     * @param modelContext returns a translation for the scalar key, assuming the passed object is in that context.
     *                      It is spurious if it is active or propper. it is only used as a hint.
     *                      Can be null.
     * 
     * @return The i18n'ed translation for the specified label in the provided model under
     * the given locale.
     */
    public abstract String getLabel(final Locale locale, final ActiveModel activeModel, final ModelContext modelContext);

    @Override
    public int hashCode() {
        // Matches equals: both use only itemValue.
        return Objects.hash(itemValue);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        // Any IFRadioButton subclass may compare equal; only the wrapped values decide.
        if (!(obj instanceof IFRadioButton)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        IFRadioButton<T> other = (IFRadioButton<T>) obj;

        return Objects.equals(itemValue, other.itemValue);

    }
    
    @Override
    public String toString() {
        // itemValue is never null, so this cannot throw.
        return this.getItemValue().toString();
    }

}
