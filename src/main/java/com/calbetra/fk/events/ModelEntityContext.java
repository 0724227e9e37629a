/*
 * Immutable holder with the same three parts as ModelEntityBinding: a ModelValue, a list of model
 * contexts and a Vaadin ValueContext. The list is stored as given and not copied, so changes made
 * by the caller show through getContexts.
 */
package com.calbetra.fk.events;

import com.vaadin.flow.data.binder.ValueContext;

import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.api.value.ModelValue;

import java.io.Serializable;
import java.util.List;

public final class ModelEntityContext implements Serializable
{
	private static final long serialVersionUID = 3783995804538721389L;
	private final ModelValue entity;
	private final List<ModelContext> contexts;


	private final ValueContext valueContext;

	public ModelEntityContext(final ModelValue entity, final List<ModelContext> contexts, final ValueContext valueContext)
	{
		super();
		this.entity = entity;
		this.contexts = contexts;
		this.valueContext = valueContext;
	}

	public final ModelValue getEntity()
	{
		return this.entity;
	}

	public final List<ModelContext> getContexts()
	{
		return this.contexts;
	}

	public final ValueContext getValueContext()
	{
		return this.valueContext;
	}
}
