package com.calbetra.component.textfield;

import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.impl.context.ModelContexts;

import java.util.logging.Level;

/**
 * TextField component bound to a model entity, keeping track of an initial
 * value context and a value context.
 * 
 * This class represents a textfield without edition capabilities, only showing
 * the text.
 */
public final class IFTextFieldAsText
		extends IFAbstractTextFieldAsText {

	private static final long serialVersionUID = 9114950040223576787L;

	/**
	 * Creates a TextField bound to the given model id, using the global
	 * default context.
	 */
	public IFTextFieldAsText(String modelId) {
		// Binds to the GLOBAL model context.
		this(modelId, ModelContexts.GLOBAL.getIdentifier());
	}

	/**
	 * Creates a TextField bound to the given model id.
	 */
	public IFTextFieldAsText(String modelId, String valueContext) {
		super(modelId, valueContext);
	}

	@Override
	public Object getComponentValue() {
		return getText();
	}

	@Override
	public void setComponentValue(final Object componentValue) {
		if (componentValue == null) {
			// Null input shows an empty string directly.
			setText("");
		} else {
			// applyFilters may return null here, for empty or filtered-out text, and that null is
			// passed to setText as is.
			setText(applyFilters(componentValue.toString()));
		}
	}

	@Override
	public void update(final ModelChange event) {
		try {
			super.update(event);
			// Any failure, including from super.update, is logged and not rethrown.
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
		builder.append("IFTextFieldAsText [modelId=");
		builder.append(getModelId());
		builder.append(", initialValueContext=");
		builder.append(getInitialValueContext());
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Same filtering as IFTextField: null or empty results become null, and other text is trimmed
	 * after filtering.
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
