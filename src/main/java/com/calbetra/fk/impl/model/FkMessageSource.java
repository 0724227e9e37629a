package com.calbetra.fk.impl.model;

import com.calbetra.core.MessageLibrary;
import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.base.model.Model;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.validation.FailedValidation;
import com.calbetra.fk.model.validation.ValidationException;
import com.calbetra.message.dynamicmappings.jaxb.DynamicMessageMapping;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of a model: from the resource bundle of its definition, else from the kernel's own
 * ({@code com.calbetra.fk.messages}).
 */
public final class FkMessageSource implements Serializable {

	private static final long serialVersionUID = -4419513407432567095L;

	private static final String KERNEL_MESSAGES = "com.calbetra.fk.messages";

	private final FkMetaModel metaModel;
	private final MessageLibrary messageLibrary;

	public FkMessageSource(FkMetaModel metaModel) {
		this.metaModel = metaModel;
		this.messageLibrary = new MessageLibrary(metaModel);
	}

	public FkMetaModel getMetaModel() {
		return metaModel;
	}

	public MessageLibrary getMessageLibrary() {
		return messageLibrary;
	}

	/**
	 * @throws MissingResourceException if no bundle has the key
	 */
	public String getText(Locale locale, String key) {
		// A definition without a texts property reads every key from the kernel bundle only.
		final String texts = metaModel.getProperty("texts");
		if (texts != null) {
			final ResourceBundle bundle = ResourceBundle.getBundle(texts, locale);
			// The definition's bundle wins only for the keys it holds. Other keys fall through to
			// the kernel bundle, which throws MissingResourceException if it lacks them too.
			if (bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		}
		return ResourceBundle.getBundle(KERNEL_MESSAGES, locale).getString(key);
	}

	/**
	 * @return the text of the key whose parameters are filled with the values of its mapped model ids in the context.
	 * @throws MissingResourceException if no bundle has the key
	 */
	public String getContextText(Locale locale, String key, ActiveModel model, ModelContext context) {
		final String text = getText(locale, key);
		final DynamicMessageMapping mapping = messageLibrary.getMapping(key);
		// A key without a mapping is returned as written and never goes through MessageFormat, so
		// its braces and quotes are not interpreted.
		if (mapping == null) {
			return text;
		}
		final List<Object> values = new ArrayList<>();
		for (String modelId : mapping.getParams()) {
			try {
				final Object value = model.getEntity(model.getReference(modelId, context)).getValue();
				// A Calendar is turned into a Date because the date formats of MessageFormat take
				// a Date, not a Calendar.
				values.add(value instanceof Calendar ? ((Calendar) value).getTime() : value);
			} catch (ModelContextException e) {
				// An unresolvable parameter still takes its slot, so later placeholders keep their
				// index; MessageFormat prints it as null.
				values.add(null);
			}
		}
		// Parameters are passed in mapping order, so placeholder {0} is the first mapped model id.
		return new MessageFormat(text, locale).format(values.toArray());
	}

	/**
	 * The text of a key for a model in a context, see {@link #getContextText(Locale, String, ActiveModel, ModelContext)}.
	 */
	public String getText(Locale locale, String key, Model model, ModelContext context) {
		// The model must be an ActiveModel, else the cast throws ClassCastException.
		return getContextText(locale, key, (ActiveModel) model, context);
	}

	/**
	 * @return the text of a message: for a failed validation, the label of its entity and the validation's text.
	 */
	public String format(Locale locale, ActiveModel model, DialogMessage message) {
		if (!(message instanceof FailedValidation)) {
			return message.toString();
		}
		final ValidationException exception = ((FailedValidation) message).getException();
		// Only the first text of the descriptor's validation message is used; the prefix is the
		// label of the failing entity.
		return String.format("%s: %s", getText(locale, exception.getReference().getModelId()),
				model.createAlertDescriptor(exception, locale).getValidationMessage().getMessages().get(0).getText());
	}

	/**
	 * @return the label of the entity: the text of its model id.
	 */
	public String renderLabel(Locale locale, ModelEntity entity) {
		return getText(locale, entity.getReference().getModelId());
	}
}
