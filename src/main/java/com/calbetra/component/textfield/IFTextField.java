package com.calbetra.component.textfield;

import com.calbetra.fk.model.rules.EntityTypeString;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;

import java.util.Objects;
import java.util.logging.Level;

/**
 * TextField component bound to a model entity, keeping track of an initial
 * value context and a value context.
 */
public final class IFTextField extends IFAbstractTextField {

	private static final long serialVersionUID = 591817600562270238L;

	/**
	 * Creates a TextField bound to the given model id.
	 */
	public IFTextField(String modelId) {
		super(modelId);
	}

	/**
	 * Creates a TextField bound to the given model id.
	 */
	public IFTextField(String modelId, boolean withDefaultLabel) {
		super(modelId, withDefaultLabel);
	}

	@Override
	public Object getComponentValue() {
		return getValue();
	}

	@Override
	public void setComponentValue(Object componentValue) {
		String value = null;
		if (componentValue == null) {
			value = getEmptyValue();
		} else {
			// applyFilters returns null for null, empty or filtered-out text, so this falls back
			// to the empty value. Text of only spaces trims to "" and is kept as "".
			value = Objects.toString(applyFilters(componentValue.toString()), getEmptyValue());
		}
		// Value and persisted value are always set to the same string, so a model update never
		// leaves the field marked as changed.
		setValue(value);
		setPersistedValue(value);
	}

	// pass the filtered text to the model
	@Override
	protected void parseFieldText() {
		setValueForModel(applyFilters(getValue()));
	}

	@Override
	public void update(final ModelChange event) {
		try {
			super.update(event);
			// A non-ModelEntity event throws ClassCastException here, which the catch below logs
			// instead of rethrowing.
			FilterSpec filterSpec = ((ModelEntity) event).getFilterSpec();
			// from the model entity takes maxlength and set it as component
			// maxlength
			if (filterSpec instanceof EntityTypeString) {
				// Only a non-null maxLength is applied; otherwise the current maxlength stays.
				Integer maxLength = (((EntityTypeString) filterSpec).getMaxLength());
				if (maxLength != null) {
					setMaxlength(maxLength);
				}
			} else {
				getLogger().log(Level.SEVERE,
						String.format(
								"Error: trying to set maxLength to current component:%s from a model entity which is not of type EntityTypeString: %s",
								this, filterSpec));
			}
			setComponentValue(getModelEntity().getValue());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					String.format("Error updating component having modelId:%s",
							getModelId()),
					e);
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("IFTextField [modelId=");
		builder.append(getModelId());
		builder.append(", initialValueContext=");
		builder.append(getInitialValueContext());
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Runs the filter over the whole text, passing the value as both source and destination with
	 * range 0..length. A null or empty result becomes null. The emptiness check runs before trim,
	 * so "  " yields "".
	 */
	private final String applyFilters(final String value) {
		String fValue = null;
		int len = 0;
		if (null != value) {
			len = value.length();
		}
		if (null != getFilter()) {
			fValue = getFilter().apply(value, value, 0, len);
		} else {
			fValue = value;
		}
		return ((null != fValue) && !fValue.isEmpty()) ? fValue.trim() : null;
	}

}
