/*
 * A tab bound to one model entity named by its model id. A ModelEntityPresenter is built in the
 * constructor, and connect builds a new one after clean has dropped it. Attaching runs the
 * presenter under the UI lock and registers the tab on the application event bus; detaching
 * disposes the presenter, unregisters the tab and restores the initial value context. The entity
 * arrives through update, which copies its visible and enabled flags, and a Sentinel event on the
 * bus triggers a clean followed by a connect. Every setVisible call fires a
 * TabVisibilityChangedEvent so a surrounding IFPaginatedTabs can refresh its overflow.
 */
package com.calbetra.component.tabs;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.tabs.Tab;

import java.util.Locale;
import java.util.logging.Level;

public final class IFEntityTab extends Tab implements IFHasEntity, Loggable, ClickNotifier<Tab>
{
	private static final long serialVersionUID = 8625434305971312131L;
	private String modelId;
	private ModelEntity modelEntity;
	private final String initialValueContext;
	private String valueContext;
	private String valueContextOperation;
	private final boolean withDefaultLabel;
	
	private ModelEntityPresenter entityPresenter;

	public IFEntityTab(String modelId)
	{
		this(modelId, true);
	}
	
	/**
	 * The presenter is built before anything reads the value context, because the initial context
	 * is taken from it.
	 */
	protected IFEntityTab(String modelId, boolean withDefaultLabel)
	{
		super();
		this.withDefaultLabel=withDefaultLabel;
		this.modelId = modelId;
		this.setId(modelId);

		this.entityPresenter=new ModelEntityPresenter(this);

		// Kept final so onDetach can restore the context to this default after any setValueContext
		// calls made while attached.
		this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		// Goes through setValueContext so the value is also written to the element's valueContext
		// attribute.
		this.setValueContext(this.initialValueContext);
	}
	
	public IFEntityTab(String modelId, Component... components)
	{
		this(modelId, true, components);
	}	

	/**
	 * Same setup as the two-argument constructor, with the given components handed to Tab as its
	 * content.
	 */
	public IFEntityTab(String modelId, boolean withDefaultLabel, Component... components)
	{
		super(components);
		this.withDefaultLabel=withDefaultLabel;
		this.modelId = modelId;
		this.setId(modelId);

		this.entityPresenter=new ModelEntityPresenter(this);

		this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		this.setValueContext(this.initialValueContext);
	}

	/* IFHasEntity implementation */

	@Override
	public String getModelId()
	{
		return this.modelId;
	}

	@Override
	public ModelContext getCurrentModelContext()
	{
		// Until the first update delivers an entity, the presenter's default context stands in for
		// the entity's own.
		return (this.modelEntity == null) ? this.getEntityPresenter().getDefaultContext()
				: this.modelEntity.getReference().getContext();
	}

	@Override
	public ModelReference getModelReference()
	{
		// Without an entity, the presenter builds the reference from the model id and the context
		// chosen by getCurrentModelContext.
		return (this.modelEntity == null)
				? this.getEntityPresenter().getModelReference(this.getModelId(), this.getCurrentModelContext())
				: this.modelEntity.getReference();
	}
	
	@Override
	public void update(ModelChange change)
	{
		try
		{
			// A change that is not a ModelEntity throws here and is logged, leaving the previous
			// entity in place.
			this.modelEntity = (ModelEntity) change;
			// Goes through the overridden setVisible, so every update fires a visibility event
			// even when the flag is unchanged.
			this.setVisible(this.getModelEntity().isVisible());
			this.setEnabled(this.getModelEntity().isEnabled());

		} catch(Exception e)
		{
			this.getLogger().log(Level.SEVERE,
					String.format("%s#update: error updating component:%s", this.getClass().getSimpleName(), this), e);
		}
	}

	@Override
	public String getValueContext()
	{
		return valueContext;
	}

	@Override
	public void setValueContext(String valueContext)
	{
		this.valueContext = valueContext;
		setValueContextAttribute(valueContext);
	}

	@Override
	public String getValueContextOperation()
	{
		return valueContextOperation;
	}

	@Override
	public void setValueContextOperation(String valueContextOperation)
	{
		this.valueContextOperation = valueContextOperation;
	}
	
	@Override
	public boolean isWithDefaultLabel()
	{
		return this.withDefaultLabel;
	}
	
	@Override
	public void setDefaultLabel(String label)
	{
		super.setLabel(label);
	}
	
	@Override
	public ModelEntity getModelEntity()
	{
		return this.modelEntity;
	}
	
	@Override
	public Locale getLocale()
	{
		return super.getLocale();
	}

	/* model events handlers */

	@Subscribe
	public final void onModelReplacedEvent(Sentinel sentinel)
	{
		this.reconnect();
	}
	
	@Override
	public final void reconnect()
	{
		// Only acts while attached; a detached tab connects again on its next attach anyway.
		if(this.getUI().isPresent())
		{
			// Clean nulls the presenter, so connect builds a fresh one instead of reusing the
			// disposed instance.
			this.clean();
			this.connect(this.getUI().get());
		}
	}


	/* component lifecycle events */

	@Override
	protected void onAttach(AttachEvent event)
	{
		super.onAttach(event);
		this.connect(event.getUI());
	}
	
	@Override
	protected void onDetach(DetachEvent event)
	{
		// Cleanup runs before super.onDetach, while getUI still yields the UI whose id clean
		// needs.
		this.clean();
		
		// Restored so a re-attached tab starts again from the default context.
		this.setValueContext(this.initialValueContext);

		super.onDetach(event);
	}

	@Override
	public void setVisible(boolean visible)
	{
		super
		.setVisible(visible);
		// Fired after the state change so listeners, such as the one IFPaginatedTabs adds for each
		// tab, see the new visibility.
		this.getEventBus().fireEvent(new TabVisibilityChangedEvent(this));
	}
	
	/* private methods */
	
	@Override
	public String toString()
	{
		StringBuilder builder=new StringBuilder();
		builder.append("IFEntityTab [Model id=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.initialValueContext);
		builder.append(", valueContext=");
		builder.append(this.getValueContext());
		builder.append("]");
		return builder.toString();
	}
	
	private final void connect(UI ui)
	{
		// Null only after clean; the first attach reuses the presenter made in the constructor.
		if(this.getEntityPresenter() == null)
		{
			this.entityPresenter=new ModelEntityPresenter(this);
		}
		
		// The presenter is run as a command while this UI's session lock is held.
		ui.accessSynchronously(this.getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(this);
	}
	
	private final void clean()
	{
		if(this.getEntityPresenter()!=null)
		{
			// Dispose needs the UI id, so this must run while the tab is still attached.
			this.getEntityPresenter().dispose(this.getUI().get().getUIId());
			this.entityPresenter=null;
		}
		
		try
		{
			// Guava's EventBus throws when asked to unregister an object it does not hold; that is
			// logged as a warning instead of interrupting detach.
			ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
		} catch(Exception e)
		{
			this.getLogger().log(Level.WARNING, "#clean:", e);
		}
	}
	
	private final ModelEntityPresenter getEntityPresenter()
	{
		return entityPresenter;
	}
	
	private final void setValueContextAttribute(String value)
	{
		// Copies the context onto the DOM element so the current value is present on the client
		// side as well.
		this.getElement().setAttribute("valueContext", value);
	}
}
