/*
 * Reads labels and values of model entities out of an ActiveModel by model id, for subclasses that
 * need model data. A context string is first resolved: one containing "+" is turned into a
 * neighbouring entry of the default context's scope list. The result becomes a ModelContext and
 * then a ModelReference, and the referenced ModelEntity is either rendered as a label or asked for
 * its value. Failures along this path are logged through the Loggable logger and end in a
 * placeholder or null rather than an exception. The class keeps no state, so each call depends
 * only on the model passed in.
 */
package com.calbetra.fk.events;

import com.calbetra.common.Scope;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.impl.context.ContextKey;
import com.calbetra.fk.impl.context.ModelContexts;
import com.calbetra.services.core.Loggable;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.logging.Level;

public abstract class AbstractModelAccessor implements Loggable
{
	protected AbstractModelAccessor()
	{
		super();
	}

	/**
	 * Final, so subclasses cannot change it; every fallback in this class ends at the global
	 * context constant.
	 */
	public final ModelContext getDefaultContext()
	{
		return ModelContexts.GLOBAL;
	}

	public final String getDefaultContextAsString()
	{
		return getDefaultContext().getIdentifier();
	}

	public ModelContext getModelContext(final ActiveModel model, final String componentContext, final String valueContext)
			throws ModelContextException
	{
		return getModelContext(model, getDefaultContext(), componentContext, valueContext);
	}

	/**
	 * The context strings are resolved before the model is asked for a reference, so an invalid
	 * context surfaces as ModelContextException and no reference is requested.
	 */
	public ModelReference getModelReference(final ActiveModel model, final String modelId, final String componentContext,
			final String valueContext) throws ModelContextException
	{
		return getModelReference(model, modelId, getModelContext(model, componentContext, valueContext));
	}

	public ModelReference getModelReference(final ActiveModel model, final String modelId, final ModelContext context)
	{

		return model.getReference(modelId, context);
	}

	public String getEntityLabel(final ActiveModel model, final String modelId, final String valueContext, final Locale locale)
			throws ModelContextException, MissingResourceException
	{
		// A null or empty id leaves this null; otherwise the placeholder built next, for example
		// "!en:total!" for language en and id total, is what the caller gets whenever no label can
		// be rendered.
		String result = null;

		if ((modelId != null) && (!modelId.isEmpty()))
		{

			result = String.format("!%s:%s!", locale.getLanguage(), modelId);

			String context = valueContext;

			try
			{
				context = getComponentContext(model, context);

				ModelReference ref = null;

				// A non-empty context takes the component-context branch of getModelContext, which
				// runs getComponentContext once more on the already resolved string; a null or
				// empty one uses the default context directly.
				if ((context != null) && (!context.isEmpty()))
				{
					ref = getModelReference(model, modelId, context, null);
				}
				else
				{
					ref = getModelReference(model, modelId, getDefaultContext());
				}
				if (ref != null)
				{
					final ModelEntity entity = getModelEntity(model, ref);
					if (entity != null)
					{
						result = model.getRenderer().renderLabel(locale, entity);
					}
					else
					{
						getLogger().log(Level.SEVERE, String.format(
								"%s#getEntityLabel: cannot set label as model entity is null for modelId:%s", getClass().getSimpleName(), modelId));
					}
				}
				else
				{
					getLogger().log(Level.SEVERE, String.format(
							"%s#getEntityLabel: cannot set label as model reference is null for modelId:%s", getClass().getSimpleName(), modelId));
				}
			}
			catch (final ModelContextException e)
			{
				getLogger().log(Level.SEVERE,
						String.format("%s#getEntityLabel: invalid context for modelId:%s", getClass().getSimpleName(), modelId));
			}
			catch (final IllegalArgumentException e)
			{
				getLogger().log(Level.SEVERE, String.format("%s#getEntityLabel: error connecting %s with value context %s.",
						getClass().getSimpleName(), modelId, context));
			}
		}

		return result;
	}

	public final Object getModelValue(final ActiveModel model, final String modelId)
	{
		return getModelValue(model, modelId, getDefaultContextAsString());
	}

	public final Object getModelValue(final ActiveModel model, final String modelId, final String valueContext)
	{
		// Stays null when the id is null or empty, when no reference or entity is found, and when
		// the context is invalid; only ModelContextException is caught, so any other exception
		// reaches the caller.
		Object result = null;

		if ((modelId != null) && (!modelId.isEmpty()))
		{

			String context = valueContext;

			try
			{
				context = getComponentContext(model, context);

				ModelReference ref = null;

				if ((context != null) && (!context.isEmpty()))
				{
					ref = getModelReference(model, modelId, context, null);
				}
				else
				{
					ref = getModelReference(model, modelId, getDefaultContext());
				}

				if (ref != null)
				{
					final ModelEntity entity = getModelEntity(model, ref);
					if (entity != null)
					{
						result = entity.getValue();
					}
					else
					{
						getLogger().log(Level.SEVERE, String.format(
								"%s#getModelValue: cannot get value as model entity is null for modelId:%s", getClass().getSimpleName(), modelId));
					}
				}
				else
				{
					getLogger().log(Level.SEVERE, String.format(
							"%s#getModelValue: cannot get value as model reference is null for modelId:%s", getClass().getSimpleName(), modelId));
				}
			}
			catch (final ModelContextException e)
			{
				getLogger().log(Level.SEVERE,
						String.format("%s#getModelValue: invalid context for modelId:%s", getClass().getSimpleName(), modelId));
			}
		}

		return result;
	}

	protected String getComponentContext(final ActiveModel model, final String componentContext) throws ModelContextException
	{
		String result = componentContext;

		// a context containing "+" is an offset relative to the default context in its scope list
		if ((componentContext != null) && (componentContext.contains("+")))
		{
			try
			{
				final String context = getDefaultContextAsString();
				// The scope name is the part of the default context identifier that starts at
				// character 2 and stops before the character that precedes its last colon.
				final String scopeName = context.substring(2, context.lastIndexOf(":") - 1);
				final ContextList list = (ContextList) model
						.lookup(new ContextKey(Scope.GLOBAL, scopeName));
				// The offset is what remains of the input after dropping its first two characters
				// and its last one; a non-numeric remainder throws NumberFormatException, which
				// the catch below does not handle.
				final int delta = Integer.valueOf(componentContext.substring(2, componentContext.length() - 1));
				final int index = list.indexOf(getDefaultContext());
				// Example: with the default context at index 1 of a four-entry list, offset 2
				// gives 4 - 3 = 1 > 0 and selects index 3, while offset 3 gives 0 and falls back
				// to the global scope name.
				if (list.size() - (index + delta) > 0)
				{
					result = list.get(index + delta).getIdentifier();
				}
				else
				{
					result = Scope.GLOBAL.getName();
				}
			}
			catch (final ModelContextException e)
			{
				getLogger().log(Level.INFO, String.format("%s#getComponentContext: invalid context", getClass().getSimpleName()), e);
			}
		}

		return result;
	}

	/**
	 * Returns null for a null model; IllegalArgumentException and ClassCastException thrown by the
	 * lookup are logged with the reference and also yield null.
	 */
	protected ModelEntity getModelEntity(final ActiveModel model, final ModelReference ref) throws ModelContextException
	{
		ModelEntity result = null;

		try
		{
			if (model != null)
			{
				result = model.getEntity(ref);
			}
		}
		catch (final IllegalArgumentException e)
		{
			getLogger().log(Level.SEVERE, String.format(
					"%s#getModelEntity: error in obtaining model entity based on reference:%s", getClass().getSimpleName(), ref), e);
		}
		catch (final ClassCastException e)
		{
			getLogger().log(Level.SEVERE, String.format(
					"%s#getModelEntity: error in obtaining model entity based on reference:%s", getClass().getSimpleName(), ref), e);
		}

		return result;
	}

	/**
	 * With no component context, the given context is narrowed by valueContext when one is
	 * present; otherwise the component context is resolved and looked up on its own, and both
	 * context and valueContext are ignored.
	 */
	protected ModelContext getModelContext(final ActiveModel model, final ModelContext context, final String componentContext,
			final String valueContext) throws ModelContextException
	{
		ModelContext result = null;

		if (componentContext == null)
		{
			result = context;

			if (valueContext != null)
			{
				result = model.getSubContext(result, valueContext);
			}

		}
		else
		{
			result = model.getContext(getComponentContext(model, componentContext));
		}

		return result;
	}
}
