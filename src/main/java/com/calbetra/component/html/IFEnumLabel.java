/*
 * Shows, as plain text, the label that belongs to the current value of an enum-typed model entity.
 * The constructor creates a ModelEntityPresenter and calls connect with the still-empty UI, which
 * executes the presenter directly; on attach connect runs it again through the UI and registers
 * the label on the application event bus. update casts the ModelChange to ModelEntity and picks
 * the text: empty for a null value, the enum type's label if it has one, otherwise the label of
 * the option matching the value. A Sentinel event reconnects, and detach disposes the presenter,
 * leaves the bus and restores the initial value context.
 */
package com.calbetra.component.html;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.help.HelpFacade;
import com.calbetra.fk.model.entity.EnumOption;
import com.calbetra.fk.model.entity.EnumSpec;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

public final class IFEnumLabel extends Span implements IFHasEntity, Loggable
{
	private static final long serialVersionUID = -7057695326862191062L;
	private String modelId;
	/**
	 * Null until the first successful update; the context and reference getters fall back to the
	 * presenter meanwhile.
	 */
	private ModelEntity modelEntity;
	/**
	 * Presenter default context captured at construction; onDetach resets valueContext to it.
	 */
	private final String initialValueContext;
	private String valueContext;
	private String valueContextOperation;
	/**
	 * Nulled by clean and recreated lazily by connect, so an attach after a detach works with a
	 * new presenter.
	 */
	private ModelEntityPresenter entityPresenter;
	
	public IFEnumLabel( String modelId )
	{
		 this.modelId = modelId;
		 this.setId( modelId );
		 this.entityPresenter = new ModelEntityPresenter( this );
		 this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		 this.setValueContext( this.initialValueContext );
		 // A component under construction has no UI yet, so this call takes the branch of connect
		 // that calls execute on the presenter directly.
		 this.connect( this.getUI() );
	}
	
	@Override
	public String getModelId()
	{
		return this.modelId;
	}

	@Override
	public ModelContext getCurrentModelContext()
	{
		return( this.modelEntity == null ? this.getEntityPresenter().getDefaultContext() : this.modelEntity.getReference().getContext() );
	}

	@Override
	public ModelReference getModelReference()
	{
		return( this.modelEntity == null ? this.getEntityPresenter().getModelReference( this.getModelId(), this.getCurrentModelContext() ) : this.modelEntity.getReference() );
	}

	@Override
	public void update( final ModelChange change )
	{
		try 
		{
			// The cast happens before the assignment, so a non-entity change is logged below and
			// the previous entity is kept.
			this.modelEntity = (ModelEntity) change;
			FilterSpec typeSpec = this.modelEntity.getFilterSpec();
			Object value = this.modelEntity.getValue();
			// A null value clears the text to an empty string without looking up any label.
			if( value == null )
				this.setDefaultLabel( "" );
			else if( typeSpec instanceof EnumSpec )
			{	
				// A label defined for the whole enum type takes precedence over the per-option
				// labels.
				String result = ((EnumSpec)typeSpec).getLabel( this.getLocale() );
				if( result == null )
				{
					// no label for the whole type: look up the label of the option matching the value
					HelpFacade enumHelpFacade = this.modelEntity.getDescriptor().getHelpFacade();
					// The first option whose value equals the entity's value is used; if none
					// matches, result stays null and is handed to setDefaultLabel as it is.
					for( EnumOption item : ((EnumSpec)typeSpec).getOptions() )
					{
						if( value.equals( item.getValue() ) )
						{
							result = enumHelpFacade.getOptionLabel( this.getLocale(), ((EnumSpec)typeSpec).getEnumKey(), item );
							break;
						}
					}
				}
				this.setDefaultLabel( result );
			}
			else 
				this.getLogger().log( Level.SEVERE, String.format( "Error: the entity:%s must be of type EntityTypeString instead of: %s ", this, this.modelEntity.getFilterSpec() ) );
			this.setVisible( this.getModelEntity().isVisible() );
			this.setEnabled( this.getModelEntity().isEnabled() );
		}
		catch( Exception e )
		{	this.getLogger().log( Level.SEVERE, String.format( "%s#update: error updating component:%s", this.getClass().getSimpleName(), this ), e ); }
	}

	@Override
	public String getValueContext()
	{
		return( this.valueContext );
	}

	@Override
	public void setValueContext( String valueContext )
	{
		this.valueContext = valueContext;
		this.setValueContextAttribute( this.valueContext );
	}
	
	@Override
	public String getValueContextOperation()
	{
		return( this.valueContextOperation );
	}

	@Override
	public void setValueContextOperation( String operation )
	{
		this.valueContextOperation = operation;
	}

	@Override
	public void setDefaultLabel( String label )
	{
		this.setText( label );
	}
	
	@Override
	public ModelEntity getModelEntity()
	{
		return(this.modelEntity);
	}
	
	@Override
	public Locale getLocale()
	{
		return(super.getLocale());
	}

	@Override
	public boolean isWithDefaultLabel()
	{
		// Returns false, whereas the entity label classes in this package return true.
		return( false );
	}
		
	@Subscribe
	public final void onModelReplacedEvent( Sentinel ignored )
	{
		this.reconnect();
	}
	
	@Override
	public final void reconnect()
	{
		this.clean();
		this.connect( this.getUI() );
	}
	
	@Override
	protected void onAttach( final AttachEvent attachEvent )
	{
		super.onAttach( attachEvent );
		// ofNullable wraps the event's UI into the Optional that connect expects.
		this.connect( Optional.ofNullable( attachEvent.getUI() ) );
	}
	
	@Override
	protected void onDetach( DetachEvent detachEvent )
	{
		this.clean();
		// Runs after clean, so the next attach starts from the default context again.
		this.setValueContext( this.initialValueContext );
		super.onDetach( detachEvent );
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append( "IFEnumLabel [modelId=" );
		builder.append( this.getModelId() );
		builder.append( ", Value=" );
		builder.append( this.getText() );
		builder.append( ", intialValueContext=" );
		builder.append( this.initialValueContext );
		builder.append( ", valueContext=" );
		builder.append(this.getValueContext());
		builder.append("]");
		return(builder.toString());
	}

	private final void connect( final Optional<UI> optionalUI )
	{
		if( this.entityPresenter == null )
			this.entityPresenter = new ModelEntityPresenter( this ); //new instance for re-using
		// With a UI the presenter runs under the session lock and the label joins the event bus;
		// without one only the presenter runs and no bus registration happens.
		if( optionalUI.isPresent() )
		{
			optionalUI.get().accessSynchronously( this.getEntityPresenter() );
			ApplicationService.getCurrent().getEventBus().register( this );
		}
		else 
			this.getEntityPresenter().execute(); // no UI available: run the presenter directly
	}
	
	private final void clean()
	{
		if( this.getEntityPresenter() != null )
		{
			// Disposal is keyed by the id of the current UI, which getUI().get() needs to be
			// present.
			this.getEntityPresenter().dispose( this.getUI().get().getUIId() );
			this.entityPresenter = null;
		}
		// Any exception raised while looking up the UI or unregistering from its bus is swallowed
		// without logging.
		try
		{	ApplicationService.getForUi( this.getUI().get().getUIId() ).getEventBus().unregister( this ); }
		catch( Exception ignored ) {}
	}
	
	private final ModelEntityPresenter getEntityPresenter()
	{ return( this.entityPresenter ); }
	
	private final void setValueContextAttribute( final String valueContext ) 
	{ this.getElement().setAttribute( "valueContext", valueContext ); }
}
