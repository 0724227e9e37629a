/*
 * Text-backed decimal field: it starts with two fraction digits on the grouped format of its base
 * class and, on each model update, takes its grouping and fraction-digit limits from the entity's
 * float settings before showing the value again.
 */
package com.calbetra.component.textfield;

import com.calbetra.fk.model.rules.settings.FloatSettings;
import com.calbetra.fk.model.rules.EntityTypeFloat;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.impl.context.ModelContexts;

import java.util.logging.Level;

public final class IFFloatFieldAsText extends IFNumberFieldAsText {
	private static final long serialVersionUID = -8404472994719164761L;
	
	
	public IFFloatFieldAsText(String modelId) {
		// Without a context argument the field uses the global context identifier.
		this(modelId, ModelContexts.GLOBAL.getIdentifier());
	}

	public IFFloatFieldAsText(String modelId, String valueContext) {
		super(modelId, valueContext);
		// Together with the grouping the base class turns on, 1234.5 is shown as 1,234.50 in an
		// English locale.
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
	}


	@Override
	public void update(ModelChange modelChange) {
		try {
			super.update(modelChange);
			FilterSpec filterSpec = ((ModelEntity)modelChange).getFilterSpec();
			if (filterSpec instanceof EntityTypeFloat) {
				FloatSettings settings = ((EntityTypeFloat)filterSpec).getSettings();
				getNumberFormat().setGroupingUsed(settings.isGroupingUsed());
				getNumberFormat().setMinimumFractionDigits(settings.getMinFractionDigits());
				// The maximum is set last, so it wins when the settings give a minimum above it.
				getNumberFormat().setMaximumFractionDigits(settings.getMaxFractionDigits());
			} else {
				getLogger().log(Level.SEVERE, String.format("%s#update: error trying to set grouping to current component:%s from a model entity which is not of type EntityTypeFloat: %s", 
						this.getClass().getSimpleName(), this, filterSpec));
			}
			
			// updates field's value
			setComponentValue(getModelEntity().getValue());
		} catch(Exception ex) {
			// Errors from the superclass update end up here too; earlier steps stay applied and
			// the error is logged instead of thrown.
			getLogger().log(Level.SEVERE, String.format("%s#update: error updating component having modelId:%s", this.getClass().getSimpleName(), getModelId()), ex);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFFloatFieldAsText [modelId=");
		builder.append(getModelId());
		builder.append(", initialValueContext=");
		builder.append(getInitialValueContext());
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}

}
