package com.calbetra.fk.api.model;

import com.calbetra.fk.api.pdf.PdfGenerator;
import com.calbetra.fk.impl.model.FkMessageSource;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.model.help.HelpFacade;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * A model definition, read from the resource {@code fk/model/<name>.properties}:
 * <ul>
 * <li>{@code texts}: base name of the resource bundle of its texts (labels: the model id is the key);</li>
 * <li>{@code entities}: the model ids of the fields, with {@code entity.<id>.type} (string, text, integer,
 * float, date, boolean, enum), {@code .required}, {@code .maxLength}, {@code .min}, {@code .max}, {@code .options},
 * {@code .default}, {@code .visible}, {@code .enabled}, {@code .editable}, {@code .confirm} and {@code .info}
 * (alerts asking to confirm a change and informing of it);</li>
 * <li>{@code groups}: the repeating groups, with {@code group.<id>.entities}, {@code .min} and {@code .max} rows;</li>
 * <li>{@code alert.<id>.*}: alerts, see {@link com.calbetra.fk.impl.alert.AlertDescriptorFactory};</li>
 * <li>{@code message.<key>.params}: model ids filling the parameters of a text;</li>
 * <li>{@code <wizard name>.steps}: the steps of a wizard, e.g. {@code wizard.main.steps}; leaving a step forward
 * runs its {@code step.<id>.action} or asks its {@code step.<id>.proceed} alert first, see
 * {@link com.calbetra.fk.impl.controller.WizardControllerImpl};</li>
 * <li>{@code help.<id>.*} and {@code note.<dialogId>.*}: the help documents and notes, see
 * {@link com.calbetra.fk.model.help.HelpDocumentIndex} and {@link com.calbetra.core.NoteRepository}.</li>
 * </ul>
 */
public final class FkMetaModel implements Serializable {

	private static final long serialVersionUID = 1917254018536622471L;

	private final String name;
	private final Properties definition;

	public FkMetaModel(String name, Properties definition) {
		this.name = name;
		this.definition = definition;
	}

	public String getName() {
		return name;
	}

	public String getProperty(String key) {
		return definition.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return definition.getProperty(key, defaultValue);
	}

	/**
	 * @return the comma separated values of the key, or an empty list.
	 */
	public List<String> getList(String key) {
		final String value = definition.getProperty(key, "").trim();
		// The pattern also trims blanks around the commas, e.g. " a , b,c " gives [a, b, c]. Split
		// drops trailing empty entries, so "a," gives [a], while "a,,b" keeps an empty middle
		// entry. The empty result is List.of() and cannot be changed.
		return value.isEmpty() ? List.of() : Arrays.stream(value.split("\\s*,\\s*")).collect(Collectors.toList());
	}

	/**
	 * @return the group whose rows hold the entity, or null for an entity of the global context.
	 */
	public String getGroup(String modelId) {
		// Groups are searched in the order of "groups", so an entity listed in two groups belongs
		// to the first. The lists are parsed again on every call.
		return getList("groups").stream().filter(group -> getList(String.format("group.%s.entities", group)).contains(modelId))
				.findFirst().orElse(null);
	}

	/**
	 * @return a property of an entity: {@code entity.<id>.<attribute>}
	 */
	public String getEntityProperty(String modelId, String attribute) {
		// For example, ("kids", "max") reads "entity.kids.max".
		return definition.getProperty(String.format("entity.%s.%s", modelId, attribute));
	}

	public HelpFacade getHelpFacade() {
		// A new facade and message source on every call.
		return new HelpFacade(new FkMessageSource(this));
	}

	public FkModel newModel() {
		// Each call creates a new, independent model of this definition.
		return new FkModelImpl(this);
	}

	public PdfGenerator createPdfGenerator(Locale locale, int timeZoneOffset) {
		return new PdfGenerator(locale, timeZoneOffset);
	}
}
