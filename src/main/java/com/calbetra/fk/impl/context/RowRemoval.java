/*
 * Removes one row of a repeating group after the alert in its ActionNotice confirms it. The caller
 * shows the alert from getAlertDescriptor first, then calls getActionResult with the row's
 * context. That call removes the row from the group's list in the global context and returns a
 * result that names the removed-row message, or none.
 */
package com.calbetra.fk.impl.context;

import com.calbetra.fk.api.action.ActionResult;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.api.value.ModelValue;
import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.model.action.ActionMessage;
import com.calbetra.fk.model.action.AlertActionType;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.binding.ActionNotice;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;

import java.util.Locale;

/**
 * The removal of a row of a repeating group whose definition asks to confirm it with an alert
 * ({@code group.<id>.removeAlert}).
 */
public final class RowRemoval implements ModelValue {

	private static final long serialVersionUID = -2962580315003150874L;

	private final ActionNotice notice;

	private final String group;
	private final String removedAlertId;

	/**
	 * ContextListImpl.getRemovalValue calls this with a null removedAlertId when
	 * group.<id>.removedAlert is absent.
	 */
	RowRemoval(String group, String alertId, String removedAlertId) {
		this.group = group;
		this.notice = new ActionNotice(alertId);
		this.removedAlertId = removedAlertId;
	}

	@Override
	public AlertDescriptor getAlertDescriptor(ActiveModel model, ModelContext context, Locale locale) {
		return AlertDescriptorFactory.create(notice, model.getMessageSource(), locale);
	}

	@Override
	public ActionNotice getActionNotice(ActiveModel model, ModelContext context) {
		return notice;
	}

	/**
	 * Removes the row of the context.
	 *
	 * @return the result, whose type gives the message {@code group.<id>.removedAlert}, if defined
	 */
	@Override
	public ActionResult getActionResult(ActiveModel model, ModelContext context, Locale locale) {
		try {
			final ContextList rows = (ContextList) model.getEntity(model.getReference(group, ModelContexts.GLOBAL));
			// indexOf gives -1 for a context that is not in the list. With ContextListImpl,
			// canRemoveRow then fails and removeRow throws IllegalStateException, as it also does
			// at the group's min row count or when the group is not editable.
			rows.removeRow(rows.indexOf(context));
		} catch (ModelContextException e) {
			throw new IllegalStateException(String.format("%s#getActionResult: no rows of %s", getClass().getSimpleName(), group), e);
		}
		// The type is computed once, so every call on the returned result gives the same value:
		// null when no removedAlert is defined.
		final AlertActionType type = removedAlertId == null ? null : new AlertActionType(new ActionMessage(removedAlertId));
		return () -> type;
	}
}
