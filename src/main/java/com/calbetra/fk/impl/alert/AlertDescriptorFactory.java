package com.calbetra.fk.impl.alert;

import com.calbetra.fk.api.alert.content.DescriptorElement;
import com.calbetra.fk.api.alert.content.DescriptorElementType;
import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.impl.model.FkMessageSource;
import com.calbetra.fk.model.action.ActionMessage;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.alert.AlertType;
import com.calbetra.fk.model.alert.message.Message;
import com.calbetra.fk.model.binding.ActionNotice;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Makes the alert descriptors of the model definition in a locale.
 * <p>
 * An alert {@code <id>} is defined by {@code alert.<id>.type} (an {@link AlertType}), {@code .title} (a text key),
 * {@code .message} (text keys, one per paragraph; a key starting with "-" is a list item), {@code .buttons}
 * (text keys), {@code .confirm} (indexes of the confirming buttons, default 0) and {@code .default}
 * (index of the default button, default 0).
 */
public final class AlertDescriptorFactory {

	private AlertDescriptorFactory() {
	}

	/**
	 * @return the alert of the message, in the locale.
	 */
	public static AlertDescriptor create(ActionMessage message, FkMetaModel definition, Locale locale) {
		// Builds a new message source over the definition and delegates to the notice form.
		return create(new ActionNotice(message.getAlertId()), new FkMessageSource(definition), locale);
	}

	public static AlertDescriptor create(ActionNotice notice, FkMessageSource messageSource, Locale locale) {
		final FkMetaModel definition = messageSource.getMetaModel();
		// Every key of the alert starts with this prefix, e.g. "alert.removeRow.title" for the id
		// removeRow.
		final String prefix = String.format("alert.%s.", notice.getAlertId());
		// A missing title key gives a null title, not an exception.
		final String titleKey = definition.getProperty(prefix + "title");

		// The "-" only marks a list item and is stripped before the lookup: "-item.a" looks up
		// "item.a".
		final List<DescriptorElement> elements = definition.getList(prefix + "message").stream()
				.map(key -> key.startsWith("-")
						? new DescriptorElement(messageSource.getText(locale, key.substring(1)), DescriptorElementType.LIST_ITEM)
						: new DescriptorElement(messageSource.getText(locale, key), DescriptorElementType.PARAGRAPH))
				.collect(Collectors.toList());
		final List<String> buttons = definition.getList(prefix + "buttons");
		// Each confirm entry must be an integer or NumberFormatException is thrown; duplicate
		// indexes collapse in the set.
		final Set<Integer> confirmButtons = definition.getList(prefix + "confirm").stream().map(Integer::valueOf)
				.collect(Collectors.toSet());

		// Defaults: type INFO, one OK button, default button 0, and button 0 as the only
		// confirming one. An unknown type name throws IllegalArgumentException.
		return new AlertDescriptor(AlertType.valueOf(definition.getProperty(prefix + "type", AlertType.INFO.name())),
				titleKey == null ? null : messageSource.getText(locale, titleKey), new Message(elements),
				(buttons.isEmpty() ? List.of("alert.button.ok") : buttons).stream()
						.map(key -> messageSource.getText(locale, key)).toArray(String[]::new),
				Integer.valueOf(definition.getProperty(prefix + "default", "0")),
				confirmButtons.isEmpty() ? Set.of(0) : confirmButtons, null);
	}
}
