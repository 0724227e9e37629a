package com.calbetra.fk.model.binding;

import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.impl.model.FkMessageSource;
import com.calbetra.fk.model.alert.AlertDescriptor;

import java.util.Locale;

/**
 * Rule of the model definition informing with an alert that an entity's value changed.
 */
public final class InfoRule {

	private final ActionNotice notice;
	private final FkMessageSource messageSource;

	public InfoRule(ActionNotice notice, FkMessageSource messageSource) {
		this.notice = notice;
		this.messageSource = messageSource;
	}

	/**
	 * Always true for every instance of this rule.
	 */
	public boolean isApplicable() {
		return true;
	}

	/**
	 * The descriptor is made from the notice on each call, with texts in the given locale.
	 */
	public AlertDescriptor getAlertDescriptor(Locale locale) {
		return AlertDescriptorFactory.create(notice, messageSource, locale);
	}
}
