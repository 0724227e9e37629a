/*
 * Holds one model's state in memory and is the path for every change to it. Values are kept by
 * entity reference and context, each repeating group keeps an ordered list of row contexts
 * registered by identifier, and wizard steps are kept by name. propagateValue converts, checks and
 * stores one value, while addRow, removeRow and moveRow reshape a group; each of these ends in
 * fire, which marks the change tracker and then tells the listener's observers. validate checks
 * stored values against the definition's required, maxLength, option and min/max attributes, and
 * createAlertDescriptor turns a failure into alert text. save and load write and read the state as
 * Java properties, and prepare fills defaults and minimum rows.
 */
package com.calbetra.fk.impl.model;

import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.message.MessageCounter;
import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.api.model.FkModel;
import com.calbetra.fk.api.wizard.Wizard;
import com.calbetra.fk.impl.context.ContextKey;
import com.calbetra.fk.impl.context.ContextListImpl;
import com.calbetra.fk.impl.context.ModelContexts;
import com.calbetra.fk.impl.entity.ModelEntityImpl;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.fk.impl.observer.ModelListener;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.alert.AlertType;
import com.calbetra.fk.model.alert.message.Message;
import com.calbetra.fk.model.alert.message.ValidationMessage;
import com.calbetra.fk.api.alert.content.DescriptorElement;
import com.calbetra.fk.api.alert.content.DescriptorElementType;
import com.calbetra.fk.model.binding.ActionNotice;
import com.calbetra.fk.model.binding.ConfirmationRule;
import com.calbetra.fk.model.binding.InfoRule;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelFieldMetadata;
import com.calbetra.fk.model.entity.ModelOption;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.help.HelpDocumentIndex;
import com.calbetra.core.NoteRepository;
import com.calbetra.fk.model.validation.FailedValidation;
import com.calbetra.fk.model.validation.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * The model of a definition, in memory: the values of the entities in the global context and in the rows of
 * the repeating groups.
 */
public class FkModelImpl implements FkModel, FkModelInternals, Serializable {

	private static final long serialVersionUID = -6937062290575633093L;

	private final FkMetaModel metaModel;
	private final FkMessageSource messageSource;
	/**
	 * Every known context by identifier, the global one first; getContext and getEntity refuse any
	 * context not in here, so row contexts are added and removed together with their rows.
	 */
	private final Map<String, ModelContext> contexts = new LinkedHashMap<>();
	/**
	 * The row contexts of each group in display order; clear gives every group of the definition a
	 * list, so a null list means the id is no group.
	 */
	private final Map<String, List<ModelContext>> rows = new HashMap<>();
	/**
	 * The last number handed out for a row of each group; it only grows while the model lives, and
	 * load sets it from the saved state.
	 */
	private final Map<String, Integer> rowNumbers = new HashMap<>();
	/**
	 * putValue never stores null, so an absent key means the entity has no value.
	 */
	private final Map<ModelReference, Object> values = new HashMap<>();
	/**
	 * The value each reference had before its last propagateValue call, read by getOldValue; it
	 * may hold null.
	 */
	private final Map<ModelReference, Object> oldValues = new HashMap<>();
	private final Map<String, Integer> wizardSteps = new HashMap<>();
	private final ChangeTracker changeTracker = new ChangeTracker();
	/**
	 * Not final because setListener swaps it; observers registered on the replaced registry get no
	 * later events.
	 */
	private ModelListener listener = new ModelListener();

	public FkModelImpl(FkMetaModel metaModel) {
		this.metaModel = metaModel;
		this.messageSource = new FkMessageSource(metaModel);
		// Registers the global context and an empty row list for each group before any lookup can
		// happen.
		clear();
	}

	/* *********************************************************
	 * Model access
	 * *********************************************************/

	@Override
	public FkMessageSource getTextProvider() {
		// The four text accessors all return the same source instance.
		return messageSource;
	}

	@Override
	public FkMessageSource getRenderer() {
		return messageSource;
	}

	@Override
	public FkMessageSource getMessageSource() {
		return messageSource;
	}

	@Override
	public FkMessageSource getFormatter() {
		return messageSource;
	}

	@Override
	public HelpDocumentIndex getHelpDocumentIndex() {
		// The help index, validator and note repository are built anew on each call.
		return new HelpDocumentIndex(messageSource);
	}

	@Override
	public Validator getValidator() {
		return new Validator(this);
	}

	public NoteRepository getNoteRepository() {
		return new NoteRepository(metaModel);
	}

	/**
	 * @return null: the kernel keeps no user, the notes of a model are shared by its users.
	 */
	public Object getUser() {
		return null;
	}

	@Override
	public FkMetaModel getMetaModel() {
		return metaModel;
	}

	@Override
	public ModelContext getContext() {
		// Both this and getRootContext answer the global context.
		return ModelContexts.GLOBAL;
	}

	@Override
	public ModelContext getRootContext() {
		return ModelContexts.GLOBAL;
	}

	@Override
	public ModelContext getContext(String identifier) throws ModelContextException {
		final ModelContext context = contexts.get(identifier);
		if (context == null) {
			throw new ModelContextException(String.format("%s#getContext: no context %s", getClass().getSimpleName(), identifier));
		}
		return context;
	}

	@Override
	public ModelContext getSubContext(ModelContext context, String operation) throws ModelContextException {
		// A null operation keeps the given context; otherwise the operation is taken as a context
		// identifier and must be registered.
		return operation == null ? context : getContext(operation);
	}

	@Override
	public ModelReference getReference(String modelId, ModelContext context) {
		// Only ids listed as entities or groups are accepted; the context itself is not checked
		// here.
		if (!metaModel.getList("entities").contains(modelId) && !metaModel.getList("groups").contains(modelId)) {
			throw new IllegalArgumentException(String.format("%s#getReference: %s is not defined", getClass().getSimpleName(), modelId));
		}
		return new ModelReference(modelId, context);
	}

	@Override
	public ModelEntity getEntity(ModelReference reference) throws ModelContextException {
		final String modelId = reference.getModelId();
		// Called only for its check: it throws ModelContextException when the reference's context
		// is not registered, for example a row that was removed.
		getContext(reference.getContext().getIdentifier());
		// A group id yields the list of its rows, always taken at the global context.
		if (rows.containsKey(modelId)) {
			return new ContextListImpl(this, getReference(modelId, ModelContexts.GLOBAL));
		}
		final String group = metaModel.getGroup(modelId);
		if (group == null) {
			// a global entity is the same from every context
			return new ModelEntityImpl(this, getReference(modelId, ModelContexts.GLOBAL));
		}
		// A field of a group is valid at the global context or at one of that group's own rows; a
		// row of another group is refused.
		if (!ModelContexts.GLOBAL.equals(reference.getContext()) && !rows.get(group).contains(reference.getContext())) {
			throw new IllegalArgumentException(String.format("%s#getEntity: %s is not in context %s", getClass().getSimpleName(),
					modelId, reference.getContext()));
		}
		// at the global context, a group's field gives its definition and no value
		return new ModelEntityImpl(this, getReference(modelId, reference.getContext()));
	}

	@Override
	public Object lookup(ContextKey key) throws ModelContextException {
		// The key's name must be a group of the definition.
		if (!rows.containsKey(key.getName())) {
			throw new ModelContextException(String.format("%s#lookup: no context list %s", getClass().getSimpleName(), key.getName()));
		}
		return new ContextListImpl(this, getReference(key.getName(), ModelContexts.GLOBAL));
	}

	public ModelListener getObserverRegistry() {
		return listener;
	}

	public void setListener(ModelListener listener) {
		this.listener = listener;
	}

	@Override
	public ChangeTracker getChangeTracker() {
		return changeTracker;
	}

	/* *********************************************************
	 * Values
	 * *********************************************************/

	public Object getValue(ModelReference reference) throws ModelContextException {
		// Checks that the context is registered; an entity without a value gives null.
		getContext(reference.getContext().getIdentifier());
		return values.get(reference);
	}

	public Object getOldValue(ModelReference reference) throws ModelContextException {
		getContext(reference.getContext().getIdentifier());
		// containsKey is used rather than get, so a recorded old value of null is returned as null
		// instead of falling back to the current value.
		return oldValues.containsKey(reference) ? oldValues.get(reference) : values.get(reference);
	}

	public ConfirmationRule checkConfirmation(ModelReference reference, Object value) {
		// Only entities with a confirm attribute ask for confirmation, and only when the converted
		// value differs from the stored one; an integer entity holding 5L and given the text "5"
		// converts it to 5L and needs none.
		final String alert = metaModel.getEntityProperty(reference.getModelId(), "confirm");
		if (alert == null) {
			return null;
		}
		try {
			return Objects.equals(convert(reference, value), values.get(reference)) ? null
					: new ConfirmationRule(new ActionNotice(alert), messageSource);
		} catch (ValidationException e) {
			// the value is refused when it is propagated
			return null;
		}
	}

	/**
	 * Converts, validates and stores a value; the observers are told of a change.
	 */
	public InfoRule propagateValue(ModelReference reference, Object value) throws ValidationException {
		final Object previous = values.get(reference);
		// The previous value is recorded as old before the read-only and type checks, so even a
		// refused call updates what getOldValue returns.
		oldValues.put(reference, previous);
		// editable and enabled count as set unless the definition says false.
		if (!isFlagged(reference.getModelId(), "editable") || !isFlagged(reference.getModelId(), "enabled")) {
			throw new ValidationException(reference, "validation.readOnly", false);
		}
		final Object converted = convert(reference, value);
		validate(reference, converted);
		// An unchanged value stores nothing, fires nothing and gives no info rule, so observers
		// and the change tracker see only real changes.
		if (Objects.equals(previous, converted)) {
			return null;
		}
		// The value is stored before fire, so observers reading the model during the event see the
		// new value.
		putValue(reference, converted);
		fire(List.of(reference));
		final String alert = metaModel.getEntityProperty(reference.getModelId(), "info");
		return alert == null ? null : new InfoRule(new ActionNotice(alert), messageSource);
	}

	/**
	 * @return the value of a definition attribute that is true unless it is "false".
	 */
	public boolean isFlagged(String modelId, String attribute) {
		// A missing attribute counts as true: only the exact text false turns it off.
		return !"false".equals(metaModel.getEntityProperty(modelId, attribute));
	}

	/**
	 * Tells the observers that the entities of the references changed.
	 */
	public void fire(Collection<ModelReference> references) {
		// The tracker is marked first, so an observer checking hasChanges during the event already
		// sees true.
		changeTracker.record();
		listener.fire(new ComponentUpdateEvent(references));
	}

	private void putValue(ModelReference reference, Object value) {
		// Null is stored as absence, keeping values free of null entries, which toText in save
		// relies on.
		if (value == null) {
			values.remove(reference);
		} else {
			values.put(reference, value);
		}
	}

	/*
	 * converts a value to the entity's type: String (string, text), Long (integer), Double (float),
	 * LocalDate (date), Boolean (boolean)
	 */
	private Object convert(ModelReference reference, Object value) throws ValidationException {
		// Null and blank text both mean no value, so validate then applies only the required
		// check.
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
			return null;
		}
		// The type attribute defaults to string, which keeps the value's toString.
		final String type = metaModel.getProperty(String.format("entity.%s.type", reference.getModelId()), "string");
		try {
			switch (type) {
			case "integer":
				// A whole number of any Number type is accepted, so 2.0 becomes 2L, while 2.5 is
				// refused as validation.integer.
				if (value instanceof Number) {
					final double number = ((Number) value).doubleValue();
					if (number != Math.rint(number)) {
						throw new ValidationException(reference, "validation.integer", true, value);
					}
					return Long.valueOf(((Number) value).longValue());
				}
				// Text must be a plain whole number; "4.2" fails Long.valueOf and ends as
				// validation.type.
				return Long.valueOf(value.toString().trim());
			case "float":
				return Double.valueOf(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
			case "date":
				// Dates are stored as a Calendar at the start of that day in the system zone; a
				// Calendar is first read as a date in its own zone, a Date in the system zone, and
				// text as an ISO local date.
				if (value instanceof Calendar) {
					return toCalendar(toLocalDate((Calendar) value));
				}
				if (value instanceof Date) {
					return toCalendar(LocalDate.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault()));
				}
				return toCalendar(value instanceof LocalDate ? (LocalDate) value : LocalDate.parse(value.toString().trim()));
			case "boolean":
				// Any text other than true, ignoring case, becomes false rather than being
				// refused.
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
			default:
				return value.toString();
			}
		} catch (RuntimeException e) {
			throw new ValidationException(reference, "validation.type", true, value);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void validate(ModelReference reference, Object value) throws ValidationException {
		final String modelId = reference.getModelId();
		if (value == null) {
			// required must be exactly true here, unlike the attributes read through isFlagged.
			if ("true".equals(metaModel.getEntityProperty(modelId, "required"))) {
				throw new ValidationException(reference, "validation.required", true);
			}
			return;
		}
		final String maxLength = metaModel.getEntityProperty(modelId, "maxLength");
		// Length is measured on toString, so for a number it counts its characters; 12345L against
		// a maxLength of 4 is refused.
		if (maxLength != null && value.toString().length() > Integer.parseInt(maxLength)) {
			throw new ValidationException(reference, "validation.maxLength", true, Integer.valueOf(maxLength));
		}
		final List<String> options = metaModel.getList(String.format("entity.%s.options", modelId));
		// Options are compared as text, with dates in ISO form, and only when the entity is
		// strict, which it is unless strict is false.
		if (!options.isEmpty() && isFlagged(modelId, "strict") && !options.contains(toText(value))) {
			throw new ValidationException(reference, "validation.option", true, value);
		}
		for (String limit : List.of("min", "max")) {
			final String bound = metaModel.getEntityProperty(modelId, limit);
			// Bounds are parsed with the entity's own type and compared only for Comparable
			// values; with min 0 on an integer entity, -1L compares below 0L and fails with 0L as
			// the argument.
			if (bound != null && value instanceof Comparable) {
				final int comparison = ((Comparable) value).compareTo(parse(modelId, bound));
				if ("min".equals(limit) ? comparison < 0 : comparison > 0) {
					throw new ValidationException(reference, "validation." + limit, true, parse(modelId, bound));
				}
			}
		}
	}

	/**
	 * @return the validations that fail on the values of every context.
	 */
	public List<FailedValidation> validate() {
		final List<ModelReference> references = new ArrayList<>();
		// Entities inside a group are skipped here and reached through their group's reference
		// instead.
		metaModel.getList("entities").stream().filter(modelId -> metaModel.getGroup(modelId) == null)
				.forEach(modelId -> references.add(new ModelReference(modelId, ModelContexts.GLOBAL)));
		metaModel.getList("groups").forEach(group -> references.add(new ModelReference(group, ModelContexts.GLOBAL)));
		return validate(references);
	}

	/**
	 * @param references the entities to validate; the reference of a repeating group stands for the entities of all
	 *                   its rows
	 * @return the validations that fail.
	 */
	public List<FailedValidation> validate(List<ModelReference> references) {
		final List<FailedValidation> result = new ArrayList<>();
		for (ModelReference reference : references) {
			final List<ModelReference> entities = new ArrayList<>();
			// A group reference expands to every row times every entity listed in
			// group.<id>.entities, so 2 rows of 3 fields give 6 references.
			if (rows.containsKey(reference.getModelId())) {
				rows.get(reference.getModelId()).forEach(row -> metaModel.getList(String.format("group.%s.entities", reference.getModelId()))
						.forEach(modelId -> entities.add(new ModelReference(modelId, row))));
			} else {
				entities.add(reference);
			}
			for (ModelReference entity : entities) {
				try {
					// Values are read directly, without the context check of getValue; each
					// reference adds at most one failure, from the first check that fails.
					validate(entity, values.get(entity));
				} catch (ValidationException e) {
					result.add(new FailedValidation(e));
				}
			}
		}
		return result;
	}

	@Override
	public MessageCounter getMessageCounter() {
		return new MessageCounter(new ArrayList<DialogMessage>(validate()));
	}

	@Override
	public AlertDescriptor createAlertDescriptor(ValidationException exception, Locale locale) {
		// Calendar arguments are shown as medium localized dates; other arguments go to
		// MessageFormat unchanged.
		final Object[] arguments = Arrays.stream(exception.getArguments())
				.map(argument -> argument instanceof Calendar ? toLocalDate((Calendar) argument)
						.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)) : argument)
				.toArray();
		// The exception's message is used as a text key, looked up in the definition's bundle
		// before the kernel's.
		final String text = new MessageFormat(messageSource.getText(locale, exception.getMessage()), locale).format(arguments);
		final Message message = new Message(List.of(new DescriptorElement(text, DescriptorElementType.PARAGRAPH)));
		// Builds an error alert with the default title and one OK button at index 0, which is both
		// the default and the confirming button.
		return new AlertDescriptor(AlertType.ERROR, null, message, new String[] { messageSource.getText(locale, "alert.button.ok") },
				0, Set.of(0), new ValidationMessage(List.of(message)));
	}

	/* *********************************************************
	 * Repeating groups
	 * *********************************************************/

	public List<ModelContext> getRows(String group) {
		// The list held by the model itself, not a copy; null for an id that is no group.
		return rows.get(group);
	}

	/**
	 * Adds a row to a group at a position.
	 */
	public void addRow(String group, int position) {
		// newRow does not fire, so prepare and load can add rows silently, while addRow fires once
		// for the group.
		newRow(group, position);
		fire(List.of(getReference(group, ModelContexts.GLOBAL)));
	}

	private void newRow(String group, int position) {
		// merge adds 1 and returns the new count, so a group's first row gets number 1, the next
		// 2, and so on.
		final ModelContext row = ModelContexts.row(group, rowNumbers.merge(group, 1, Integer::sum));
		// position may range from 0 to the row count; a larger one throws
		// IndexOutOfBoundsException before the context is registered.
		rows.get(group).add(position, row);
		contexts.put(row.getIdentifier(), row);
	}

	/**
	 * Removes the row at a position of a group, with its values.
	 */
	public void removeRow(String group, int position) {
		final ModelContext row = rows.get(group).remove(position);
		contexts.remove(row.getIdentifier());
		// The row's values and old values are dropped along with it; its row number is not reused.
		values.keySet().removeIf(reference -> row.equals(reference.getContext()));
		oldValues.keySet().removeIf(reference -> row.equals(reference.getContext()));
		fire(List.of(getReference(group, ModelContexts.GLOBAL)));
	}

	public void moveRow(String group, int from, int to) {
		final List<ModelContext> groupRows = rows.get(group);
		// to indexes the list after the removal, so rows [a, b, c] moved from 0 to 2 give [b, c,
		// a].
		groupRows.add(to, groupRows.remove(from));
		fire(List.of(getReference(group, ModelContexts.GLOBAL)));
	}

	/* *********************************************************
	 * Wizards
	 * *********************************************************/

	@Override
	public Wizard getWizard(String name, ModelContext context) {
		final List<String> steps = metaModel.getList(name + ".steps");
		// A wizard is defined by a <name>.steps list; an empty list means there is no wizard.
		return steps.isEmpty() ? null : new Wizard(name, steps);
	}

	/**
	 * @return the index of the current step of a wizard, or -1 if it has not started.
	 */
	public int getWizardStep(String wizard) {
		return wizardSteps.getOrDefault(wizard, -1);
	}

	public void setWizardStep(String wizard, int step) {
		wizardSteps.put(wizard, step);
	}

	/* *********************************************************
	 * Persistence
	 * *********************************************************/

	@Override
	public void prepare() {
		// Defaults apply only to entities outside groups and overwrite any value already stored;
		// nothing is fired or tracked.
		for (String modelId : metaModel.getList("entities")) {
			final String value = metaModel.getEntityProperty(modelId, "default");
			if (value != null && metaModel.getGroup(modelId) == null) {
				putValue(new ModelReference(modelId, ModelContexts.GLOBAL), parse(modelId, value));
			}
		}
		for (String group : metaModel.getList("groups")) {
			// Adds rows until the group has group.<id>.min rows, default 0; groups already at or
			// above that count are left alone.
			final int min = Integer.parseInt(metaModel.getProperty(String.format("group.%s.min", group), "0"));
			for (int i = rows.get(group).size(); i < min; i++) {
				newRow(group, i);
			}
		}
	}

	@Override
	public void save(OutputStream out) throws IOException {
		final Properties properties = new Properties();
		// Row order and the last row number are kept so that load can rebuild the same contexts
		// and continue numbering where it stopped.
		rows.forEach((group, groupRows) -> {
			properties.setProperty("rows." + group, String.join(",", groupRows.stream().map(ModelContext::getIdentifier).toArray(String[]::new)));
			properties.setProperty("rowNumber." + group, String.valueOf(rowNumbers.get(group)));
		});
		// Each value key joins the context identifier and the model id with a bar; load splits at
		// the first bar.
		values.forEach((reference, value) -> properties.setProperty(
				String.format("value.%s|%s", reference.getContext().getIdentifier(), reference.getModelId()), toText(value)));
		wizardSteps.forEach((wizard, step) -> properties.setProperty("wizard." + wizard, String.valueOf(step)));
		// Only a pending change is written, so a reloaded model keeps reporting it; saving does
		// not itself reset the tracker.
		if (changeTracker.hasChanges()) {
			properties.setProperty("changes", "true");
		}
		// Properties.store writes the definition's name as the header comment.
		properties.store(out, metaModel.getName());
	}

	@Override
	public void write(OutputStream out) throws IOException {
		save(out);
	}

	@Override
	public void read(InputStream in) throws IOException {
		load(in, null);
	}

	@Override
	public void load(InputStream in, ModelContext context) throws IOException {
		final Properties properties = new Properties();
		properties.load(in);
		// A null context restores the whole state; a given context only reloads values whose
		// context is that one, leaving rows and wizards as they are.
		if (context == null) {
			clear();
			// setTracking(false) forgets earlier changes, so only the saved flag decides
			// hasChanges after the load.
			changeTracker.setTracking(false);
			if (properties.containsKey("changes")) {
				changeTracker.record();
			}
			for (String group : metaModel.getList("groups")) {
				// Read per group of the current definition, so saved groups that it no longer
				// lists are ignored.
				rowNumbers.put(group, Integer.valueOf(properties.getProperty("rowNumber." + group, "0")));
				// An empty or missing list splits into one empty string, which the isEmpty check
				// skips.
				for (String row : properties.getProperty("rows." + group, "").split(",")) {
					if (!row.isEmpty()) {
						// The number is cut out of the identifier by dropping the group name, the
						// character after it and the last character, so this depends on the
						// identifier shape that ModelContexts.row produces.
						final ModelContext rowContext = ModelContexts.row(group, Integer.parseInt(row.substring(group.length() + 1, row.length() - 1)));
						rows.get(group).add(rowContext);
						contexts.put(rowContext.getIdentifier(), rowContext);
					}
				}
			}
			properties.stringPropertyNames().stream().filter(key -> key.startsWith("wizard."))
					.forEach(key -> wizardSteps.put(key.substring("wizard.".length()), Integer.valueOf(properties.getProperty(key))));
		}
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("value.")) {
				final String[] parts = key.substring("value.".length()).split("\\|", 2);
				final ModelContext valueContext = contexts.get(parts[0]);
				// Values of unknown contexts are skipped; in a partial load, values already held
				// for the context but absent from the stream remain.
				if (valueContext != null && (context == null || context.equals(valueContext))) {
					// Saved text is converted but not validated, and text that does not convert
					// throws IllegalArgumentException from parse.
					putValue(new ModelReference(parts[1], valueContext), parse(parts[1], properties.getProperty(key)));
				}
			}
		}
	}

	private void clear() {
		contexts.clear();
		rows.clear();
		values.clear();
		oldValues.clear();
		wizardSteps.clear();
		// The global context is registered first, so it comes first in the insertion-ordered map.
		contexts.put(ModelContexts.GLOBAL.getIdentifier(), ModelContexts.GLOBAL);
		metaModel.getList("groups").forEach(group -> {
			rows.put(group, new ArrayList<>());
			// putIfAbsent keeps existing counters, so clearing does not restart row numbering;
			// load then overwrites them from the saved state.
			rowNumbers.putIfAbsent(group, 0);
		});
	}

	/**
	 * @return the value of a text of the definition or of the saved values, or null for null.
	 */
	public Object parse(String modelId, String text) {
		try {
			// Converts only, with no validation, using a global reference just to carry the model
			// id.
			return convert(new ModelReference(modelId, ModelContexts.GLOBAL), text);
		} catch (ValidationException e) {
			throw new IllegalArgumentException(String.format("%s#parse: %s is no value of %s", getClass().getSimpleName(), text, modelId), e);
		}
	}

	private static String toText(Object value) {
		// Dates become ISO local dates, matching what convert parses back; the value must not be
		// null.
		return value instanceof Calendar ? toLocalDate((Calendar) value).toString() : value.toString();
	}

	/**
	 * @return the date of a calendar in its time zone.
	 */
	public static LocalDate toLocalDate(Calendar calendar) {
		// Uses the calendar's own zone, which reverses toCalendar for calendars it built.
		return calendar.toInstant().atZone(calendar.getTimeZone().toZoneId()).toLocalDate();
	}

	private static Calendar toCalendar(LocalDate date) {
		return GregorianCalendar.from(date.atStartOfDay(ZoneId.systemDefault()));
	}

	/**
	 * @return the locale of the definition ({@code locale}, default en), in which the option labels are given.
	 */
	public Locale getDefaultLocale() {
		return Locale.forLanguageTag(metaModel.getProperty("locale", "en"));
	}

	/**
	 * @return the options of an entity; an entity is strict unless {@code entity.<id>.strict} is false.
	 */
	public ModelFieldMetadata getOptions(String modelId) {
		final List<String> hidden = metaModel.getList(String.format("entity.%s.hidden", modelId));
		final List<ModelOption> options = new ArrayList<>();
		for (String option : metaModel.getList(String.format("entity.%s.options", modelId))) {
			String label;
			try {
				// Labels come from the key <modelId>.<option> in the definition's locale; a
				// missing key shows the option text itself.
				label = messageSource.getText(getDefaultLocale(), String.format("%s.%s", modelId, option));
			} catch (MissingResourceException e) {
				label = option;
			}
			// Option values are converted to the entity's type, and options listed in
			// entity.<id>.hidden are marked hidden.
			options.add(new ModelOption(parse(modelId, option), label, hidden.contains(option)));
		}
		return new ModelFieldMetadata(options, isFlagged(modelId, "strict"));
	}
}
