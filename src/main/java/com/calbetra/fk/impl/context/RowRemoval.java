package com.calbetra.fk.impl.context;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.value.ModelValue;
import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.binding.ActionNotice;
import com.calbetra.fk.model.entity.ModelContext;

import java.util.Locale;

/**
 * The removal of a row of a repeating group whose definition asks to confirm it with an alert
 * ({@code group.<id>.removeAlert}).
 */
public final class RowRemoval implements ModelValue {

	private static final long serialVersionUID = -2962580315003150874L;

	private final ActionNotice notice;

	RowRemoval(String alertId) {
		this.notice = new ActionNotice(alertId);
	}

	@Override
	public AlertDescriptor getAlertDescriptor(ActiveModel model, ModelContext context, Locale locale) {
		return AlertDescriptorFactory.create(notice, model.getMessageSource(), locale);
	}

	@Override
	public ActionNotice getActionNotice(ActiveModel model, ModelContext context) {
		return notice;
	}
}
