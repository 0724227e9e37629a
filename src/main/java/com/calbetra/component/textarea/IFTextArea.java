/*
 * A plain-text area whose model value and typed text both pass through the entity's field filter
 * and are trimmed, with empty results treated as no value. update adds a maximum length taken from
 * an EntityTypeText spec and then loads the model value into the field.
 */
package com.calbetra.component.textarea;

import com.calbetra.fk.model.entity.EntityTypeText;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;

import java.util.Objects;
import java.util.logging.Level;

public final class IFTextArea extends IFAbstractTextArea
{
	private static final long serialVersionUID = -4600018256532586191L;

	public IFTextArea(String modelId)
	{
		super(modelId);
	}

	public IFTextArea(String modelId, boolean withDefaultLabel)
	{
		super(modelId, withDefaultLabel);
	}

	@Override
	public Object getComponentValue()
	{
		return this.getValue();
	}

	@Override
	public void setComponentValue(Object object)
	{
		if(object == null)
		{
			// A null model value shows the field's empty value.
			this.setValue(this.getEmptyValue());
		} else
		{
			// applyFilters returns null for empty text, which Objects.toString turns into the
			// empty value.
			this.setValue(Objects.toString(applyFilters(object.toString()), this.getEmptyValue()));
		}
	}


	@Override
	protected void parseFieldText()
	{
		// The filtered text, or null when empty, becomes the value the base class posts on blur.
		this.setValueForModel(applyFilters(this.getValue()));
	}


	/* IFHasEntity implementation */

	@Override
	public void update(ModelChange change)
	{
		try
		{
			super.update(change);
			
			final FilterSpec filterSpec=((ModelEntity)change).getFilterSpec();
			
			// Only an EntityTypeText spec carries a maximum length; a null length leaves the
			// current limit in place.
			if(filterSpec instanceof EntityTypeText)
			{
				Integer maxLength=((EntityTypeText) filterSpec).getMaxLength();
				if(maxLength!=null)
				{
					super.setMaxlength(maxLength.intValue());
				}
				
			} else
			{
				this.getLogger().log(Level.SEVERE,
						String.format(
								"Error: trying to set maxLength to current component:%s from a model entity which is not of type EntityTypeText: %s",
								this, filterSpec));
			}
			// Runs last, so the filter just rebuilt by super.update applies to the value shown.
			this.setComponentValue(this.getModelEntity().getValue());
		} catch(Exception e)
		{
			this.getLogger().log(Level.SEVERE, String.format("Error updating component having modelId:%s", this.getModelId()),
					e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("IFTextArea [modelId=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.getInitialValueContext());
		builder.append(", valueContext=");
		builder.append(this.getValueContext());
		builder.append("]");
		return builder.toString();
	}
	


	/* private methods */

	private final String applyFilters(String rawTextValue)
	{
		String filteredTextValue = rawTextValue;
		int length = (filteredTextValue != null) ? filteredTextValue.length() : 0;
		if(this.getFilter() != null)
		{
			// The whole text is passed with the range 0 to its length; null text gives a length of
			// 0.
			filteredTextValue = getFilter().apply(filteredTextValue, filteredTextValue, 0, length);
		}
		// Emptiness is tested before trimming: "" gives null and " ab " gives "ab", but "   "
		// gives an empty string rather than null.
		return (filteredTextValue == null || filteredTextValue.isEmpty()) ? null : filteredTextValue.trim();
	}
}
