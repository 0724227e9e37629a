/*
 * Reads and writes one entity of an FkModelImpl through its reference. Values, old values,
 * confirmation checks and propagation go to the model with the whole reference. The visible,
 * enabled, editable and grouping flags are looked up by the reference's model id only. Static
 * settings come from the meta model's entity properties for that id, and getFilterSpec turns the
 * type attribute into a filter spec. Subclasses such as ContextListImpl reach the model through
 * getFkModel and the properties through getAttribute.
 */
package com.calbetra.fk.impl.entity;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.core.model.DateFilterSpec;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.model.binding.ConfirmationRule;
import com.calbetra.fk.model.binding.InfoRule;
import com.calbetra.fk.model.entity.EntityTypeText;
import com.calbetra.fk.model.entity.EnumSpec;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelFieldMetadata;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelSelect;
import com.calbetra.fk.model.rules.EntityTypeFloat;
import com.calbetra.fk.model.rules.EntityTypeInteger;
import com.calbetra.fk.model.rules.EntityTypeString;
import com.calbetra.fk.model.rules.settings.FloatSettings;
import com.calbetra.fk.model.rules.settings.IntegerSettings;
import com.calbetra.fk.model.validation.ValidationException;

import java.util.Calendar;

/**
 * An entity of a model: a view of the model at a reference.
 */
public class ModelEntityImpl implements ModelEntity {

	private static final long serialVersionUID = -3262744904018371694L;

	private final FkModelImpl model;
	private final ModelReference reference;

	public ModelEntityImpl(FkModelImpl model, ModelReference reference) {
		this.model = model;
		this.reference = reference;
	}

	protected final FkModelImpl getFkModel() {
		return model;
	}

	@Override
	public final ModelReference getReference() {
		return reference;
	}

	@Override
	public Object getValue() throws ModelContextException {
		return model.getValue(reference);
	}

	@Override
	public Object getOldValue() throws ModelContextException {
		return model.getOldValue(reference);
	}

	@Override
	public boolean isVisible() {
		return model.isFlagged(reference.getModelId(), "visible");
	}

	@Override
	public boolean isEnabled() {
		return model.isFlagged(reference.getModelId(), "enabled");
	}

	@Override
	public boolean isEditable() {
		return model.isFlagged(reference.getModelId(), "editable");
	}

	@Override
	public boolean isRequired() {
		// Only the exact string "true" counts, so a missing attribute or "TRUE" gives false.
		return "true".equals(getAttribute("required"));
	}

	@Override
	public boolean isOverridden() {
		return "true".equals(getAttribute("overridden"));
	}

	@Override
	public FilterSpec getFilterSpec() {
		// maxLength stays null when it is not defined, and only the string and text types use it.
		final Integer maxLength = getIntegerAttribute("maxLength", null);
		final boolean grouping = model.isFlagged(reference.getModelId(), "grouping");
		// A missing type attribute falls back to string, and an unknown type returns null.
		switch (getAttribute("type") == null ? "string" : getAttribute("type")) {
		case "string":
			return new EntityTypeString(maxLength);
		case "text":
			return new EntityTypeText(maxLength);
		case "integer":
			return new EntityTypeInteger(new IntegerSettings(grouping));
		case "float":
			// Each fraction-digit bound defaults to 2; for example, minFractionDigits=0 with no
			// max gives the settings 0 and 2.
			return new EntityTypeFloat(new FloatSettings(grouping, getIntegerAttribute("minFractionDigits", 2),
					getIntegerAttribute("maxFractionDigits", 2)));
		case "date":
			// The min and max attribute strings are parsed by the model for this entity and cast
			// to Calendar, so for a date entity the parse must give a Calendar or null.
			return new DateFilterSpec(getIntegerAttribute("defaultYear", null), getIntegerAttribute("yearToTakeover", null),
					(Calendar) model.parse(reference.getModelId(), getAttribute("min")),
					(Calendar) model.parse(reference.getModelId(), getAttribute("max")));
		case "enum":
			// The options come from the list entity.<id>.options in the meta model.
			return new EnumSpec(reference.getModelId(), model.getMetaModel().getList(String.format("entity.%s.options", reference.getModelId())));
		default:
			return null;
		}
	}

	@Override
	public FkMetaModel getDescriptor() {
		return model.getMetaModel();
	}

	@Override
	public ActiveModel getActiveModel() {
		return model;
	}

	@Override
	public ModelFieldMetadata getMetadata() {
		return model.getOptions(reference.getModelId());
	}

	@Override
	public ModelSelect getModel() {
		// Builds a new ModelSelect from the current metadata on each call.
		return new ModelSelect(getMetadata());
	}

	@Override
	public ConfirmationRule checkConfirmation(Object value) {
		return model.checkConfirmation(reference, value);
	}

	@Override
	public InfoRule propagateValue(Object value) throws ValidationException {
		return model.propagateValue(reference, value);
	}

	protected final String getAttribute(String attribute) {
		return model.getMetaModel().getEntityProperty(reference.getModelId(), attribute);
	}

	private Integer getIntegerAttribute(String attribute, Integer defaultValue) {
		final String value = getAttribute(attribute);
		// A non-numeric value makes Integer.valueOf throw NumberFormatException.
		return value == null ? defaultValue : Integer.valueOf(value);
	}

	@Override
	public String toString() {
		// Shows the simple class name with the reference, as ModelEntityImpl[<reference>] or
		// ContextListImpl[<reference>].
		return String.format("%s[%s]", getClass().getSimpleName(), reference);
	}
}
