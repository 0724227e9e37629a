package com.calbetra.fk.model.help;

import com.calbetra.fk.impl.model.FkMessageSource;
import com.calbetra.fk.model.entity.EnumOption;
import com.calbetra.fk.model.entity.ModelEntity;

import java.io.Serializable;
import java.util.Locale;

/**
 * The labels a model definition gives its entities and options.
 */
public final class HelpFacade implements Serializable {

	private static final long serialVersionUID = -2704521395417780212L;

	private final FkMessageSource messageSource;

	public HelpFacade(FkMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public String getEntityLabel(Locale locale, ModelEntity entity) {
		// How the label is made is left entirely to the message source.
		return messageSource.renderLabel(locale, entity);
	}

	/**
	 * @return the label of an option: the text of {@code <enumKey>.<value>}.
	 */
	public String getOptionLabel(Locale locale, String enumKey, EnumOption option) {
		// Example: enumKey "color" and value "red" read the text "color.red". Nothing is caught
		// here, so failures of getText reach the caller.
		return messageSource.getText(locale, String.format("%s.%s", enumKey, option.getValue()));
	}
}
