package com.calbetra.fk.model.entity;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.api.model.ValueEntity;
import com.calbetra.fk.model.binding.ConfirmationRule;
import com.calbetra.fk.model.binding.InfoRule;
import com.calbetra.fk.model.validation.ValidationException;

/**
 * One field of the model in one context: its value, flags and type.
 */
public interface ModelEntity extends ModelChange, ValueEntity {

	/**
	 * Fails with ModelContextException when the entity's context no longer exists, for example a
	 * removed row of a repeating group.
	 */
	@Override
	Object getValue() throws ModelContextException;

	/**
	 * @return the value before the last value was propagated.
	 */
	Object getOldValue() throws ModelContextException;

	boolean isVisible();

	boolean isEnabled();

	boolean isEditable();

	boolean isRequired();

	boolean isOverridden();

	/**
	 * The type the entity's field filters are made from; FilterFactory limits the length only for
	 * EntityTypeString.
	 */
	FilterSpec getFilterSpec();

	/**
	 * @return the definition of the model of the entity.
	 */
	FkMetaModel getDescriptor();

	/**
	 * @return the model of the entity.
	 */
	ActiveModel getActiveModel();

	/**
	 * @return the options of the entity, as a combo box shows them.
	 */
	ModelFieldMetadata getMetadata();

	/**
	 * @return the options of the entity, as a select shows them.
	 */
	ModelSelect getModel();

	/**
	 * @param value a value to be propagated
	 * @return the rule asking to confirm the change, or null
	 */
	ConfirmationRule checkConfirmation(Object value);

	/**
	 * Converts, validates and stores the value; the model's observers are told of the change.
	 *
	 * @param value the new value (converted to the entity's type)
	 * @return the rule informing of the change, or null
	 * @throws ValidationException if the value is not valid for this entity
	 */
	InfoRule propagateValue(Object value) throws ValidationException;
}
