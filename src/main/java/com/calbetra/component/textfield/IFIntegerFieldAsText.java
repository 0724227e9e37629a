/*
 * Text-backed field for whole values: it shows no fraction digits and, on each model update, takes
 * only its grouping setting from the entity's integer settings before showing the value again.
 */
package com.calbetra.component.textfield;

import com.calbetra.fk.model.rules.settings.IntegerSettings;
import com.calbetra.fk.model.rules.EntityTypeInteger;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.impl.context.ModelContexts;

import java.util.logging.Level;

public final class IFIntegerFieldAsText extends IFNumberFieldAsText {
	private static final long serialVersionUID = -8404472994719164761L;

	
	public IFIntegerFieldAsText(String modelId) {
		// Without a context argument the field uses the global context identifier.
		this(modelId, ModelContexts.GLOBAL.getIdentifier());
	}
	
	public IFIntegerFieldAsText(String modelId, String valueContext) {
		super(modelId, valueContext);
		init();
	}

	@Override
	public void update(ModelChange modelChange) {
		try {
			super.update(modelChange);
			FilterSpec filterSpec = ((ModelEntity)modelChange).getFilterSpec();
			if (filterSpec instanceof EntityTypeInteger) {
				IntegerSettings settings = ((EntityTypeInteger)filterSpec).getSettings();
				// Only grouping comes from the settings; fraction digits stay at zero.
				getNumberFormat().setGroupingUsed(settings.isGroupingUsed());
			} else {
				getLogger().log(Level.SEVERE, String.format("%s#update: error trying to set grouping to current component:%s from a model entity which is not of type EntityTypeInteger: %s", 
						this.getClass().getSimpleName(), this, filterSpec));
			}
			
			// updates field's value
			setComponentValue(getModelEntity().getValue());
		
		} catch(Exception ex) {
			getLogger().log(Level.SEVERE, String.format("%s#update: error updating component having modelId:%s", this.getClass().getSimpleName(), getModelId()), ex);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFIntegerFieldAsText [modelId=");
		builder.append(getModelId());
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}

	private void init() {
		// With zero decimals, 1234.6 is shown as 1,235 in an English locale with grouping on.
		numberFormat.setMaximumFractionDigits(0);
	}

}
