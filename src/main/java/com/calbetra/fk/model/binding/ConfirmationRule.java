package com.calbetra.fk.model.binding;

import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.impl.model.FkMessageSource;
import com.calbetra.fk.model.alert.AlertDescriptor;

import java.util.Locale;

/**
 * Rule of the model definition asking to confirm a change of an entity's value with an alert.
 */
public final class ConfirmationRule {

	private final ActionNotice notice;
	private final FkMessageSource messageSource;

	public ConfirmationRule(ActionNotice notice, FkMessageSource messageSource) {
		this.notice = notice;
		this.messageSource = messageSource;
	}

	/**
	 * Always true for every instance of this rule.
	 */
	public boolean requiresConfirmation() {
		return true;
	}

	public AlertDescriptor getAlertDescriptor(Locale locale) {
		// The alert texts are resolved in the given locale on each call.
		return AlertDescriptorFactory.create(notice, messageSource, locale);
	}

	/**
	 * @return the answer when nobody is asked: true if the alert's default button confirms.
	 */
	public Boolean getDefaultAnswer() {
		// A fixed locale makes the default answer the same for every user locale, as only the
		// button index decides it.
		final AlertDescriptor descriptor = getAlertDescriptor(Locale.ROOT);
		return descriptor.isConfirmButton(descriptor.getDefaultButtonIndex());
	}
}
