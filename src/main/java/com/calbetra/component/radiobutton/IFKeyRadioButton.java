/*
 * Produces a radio option's label by looking up its key in the active model's message source,
 * trying a context-aware text first and then a plain text. If both fail, it returns a bracketed
 * placeholder. Subclasses only fix the value type, and the base class rejects a null value or key.
 */
package com.calbetra.component.radiobutton;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.logging.Level;

/**
 * IFKeyRadioButton passes to the underlying RadioButton instance a via i18n
 * extracted label, based on the provided key.
 * 
 * @param <T> the underlying value type wrapped by the radio button.
 */
public abstract class IFKeyRadioButton<T> extends IFRadioButton<T>
        implements Loggable {

    protected IFKeyRadioButton(final T itemValue, final String key) {
        super(itemValue, key);
    }

    @Override
    public String getLabel(final Locale locale, final ActiveModel activeModel,
            final ModelContext modelContext) {

        String translatedText;

        if (locale != null && activeModel != null) {

            // The placeholder is returned if every lookup fails. For example, an English locale
            // and the key "yes" give "!en:yes!".
            translatedText = String.format("!%s:%s!", locale.getLanguage(),
                    getKey());

            try {
                // The model context is passed as a lookup hint and may be null.
                translatedText = activeModel.getMessageSource().getContextText(locale, getKey(),
                        activeModel, modelContext);
            } catch (final MissingResourceException mre) {
                // A MissingResourceException from the context-aware lookup falls back to the plain
                // lookup for the same locale and key.
                try {
                    translatedText = activeModel.getMessageSource().getText(locale, getKey());
                } catch (final Exception e) {
                    // If the plain lookup also fails, the error is logged at SEVERE level and the
                    // placeholder is kept rather than thrown.
                    getLogger().log(Level.SEVERE,
                            String.format(
                                    "%s#getLabel: no translation found for language and key:!%s:%s!",
                                    this.getClass().getSimpleName(),
                                    locale.getLanguage(), getKey()),
                            e);
                }
            } catch (final Exception generalException) {

                getLogger().log(Level.SEVERE,
                        String.format(
                                "%s#getLabel: error when trying to get translation for language and key:!%s:%s!",
                                this.getClass().getSimpleName(),
                                locale.getLanguage(), getKey()),
                        generalException);
            }
        } else {
            // A null locale or a null model is treated as a caller error, and no placeholder is
            // built.
            throw new IllegalArgumentException(String.format(
                    "%s#getLabel: both locale and model must not be null in order to extract the translated text for the specified key",
                    this.getClass().getSimpleName()));
        }
        
        return translatedText;
    }

}
