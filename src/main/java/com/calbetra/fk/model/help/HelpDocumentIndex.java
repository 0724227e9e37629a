package com.calbetra.fk.model.help;

import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.impl.model.FkMessageSource;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * The help documents of a model definition, by the id of the dialog or component they help with:
 * {@code help.<id>.document} (a PDF under the configured {@code help.path}; {@code help.<id>.document.<language>}
 * for a language of its own), {@code help.<id>.destination} (its named destination) and {@code help.<id>.title}
 * (the text key of its title).
 */
public final class HelpDocumentIndex implements Serializable {

	private static final long serialVersionUID = -5532604658420219716L;

	private final FkMessageSource messageSource;

	public HelpDocumentIndex(FkMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	private FkMetaModel getDefinition() {
		return messageSource.getMetaModel();
	}

	/**
	 * @return the file name of the help document, or null if there is none.
	 */
	public String findDocumentName(String id, Locale locale) {
		final String name = String.format("help.%s.document", id);
		// The language key wins and the plain key is the fallback. Example: id "start", locale de
		// reads help.start.document.de, else help.start.document.
		return getDefinition().getProperty(name + "." + locale.getLanguage(), getDefinition().getProperty(name));
	}

	/**
	 * @return the named destination in the help document, or null.
	 */
	public String findNamedDestination(String id, Locale locale) {
		// The locale is not used, so one destination serves every language.
		return getDefinition().getProperty(String.format("help.%s.destination", id));
	}

	/**
	 * @return the title of the help document, or null.
	 */
	public String findDocumentTitle(String id, Locale locale) {
		// The property holds a text key, not the title itself.
		final String key = getDefinition().getProperty(String.format("help.%s.title", id));
		try {
			// A title key missing from the message source gives null instead of an exception.
			return key == null ? null : messageSource.getText(locale, key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
