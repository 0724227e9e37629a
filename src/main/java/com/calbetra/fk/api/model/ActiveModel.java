package com.calbetra.fk.api.model;

import com.calbetra.fk.api.message.MessageCounter;
import com.calbetra.fk.base.model.Model;
import com.calbetra.fk.impl.context.ContextKey;
import com.calbetra.fk.impl.model.FkMessageSource;
import com.calbetra.fk.impl.model.Validator;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.help.HelpDocumentIndex;
import com.calbetra.fk.model.validation.ValidationException;

import java.util.Locale;

/**
 * The runtime model: its contexts, entities and texts.
 */
public interface ActiveModel extends Model {

	/**
	 * @throws IllegalArgumentException if the model id is not defined
	 */
	ModelReference getReference(String modelId, ModelContext context);

	/**
	 * @return the entity of the reference; for a repeating group, its {@link ContextList}.
	 * @throws ModelContextException if the context does not exist
	 * @throws IllegalArgumentException if the entity does not live in the context
	 */
	ModelEntity getEntity(ModelReference reference) throws ModelContextException;

	ModelContext getContext(String identifier) throws ModelContextException;

	ModelContext getSubContext(ModelContext context, String operation) throws ModelContextException;

	ModelContext getRootContext();

	/**
	 * @return the context list (repeating group) of the key.
	 */
	Object lookup(ContextKey key) throws ModelContextException;

	FkMessageSource getRenderer();

	FkMessageSource getMessageSource();

	MessageCounter getMessageCounter();

	FkMetaModel getMetaModel();

	AlertDescriptor createAlertDescriptor(ValidationException exception, Locale locale);

	HelpDocumentIndex getHelpDocumentIndex();

	Validator getValidator();

	FkMessageSource getFormatter();
}
