/*
 * Shows the help facade's label for one model entity as HTML, placed in a child span whose
 * innerHTML is replaced on each update. A ModelEntityPresenter created in the constructor is run
 * through the UI's accessSynchronously on attach, when the label also registers on the application
 * event bus. update casts the ModelChange to ModelEntity and applies the label text, visibility
 * and enabled state. A Sentinel event disposes the presenter and connects a fresh one; detach
 * disposes it, unregisters from the bus and restores the initial value context.
 */
package com.calbetra.component.html;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.server.ModelEntityPresenter;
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
import java.util.logging.Level;

/**
 * A readonly field whose default label rendering is based on the text from the applicable help facade. It 
 * uses the information from a model's entity to decide how the value
 * should be presented in the field. The label is rendered as HTML.
 * */
public final class IFHtmlEntityLabel extends Span implements IFHasEntity, Loggable
{
	private static final long serialVersionUID = -7615576098258050341L;
	private String modelId;
	/**
	 * Null until the first successful update; the context and reference getters fall back to the
	 * presenter meanwhile.
	 */
	private ModelEntity modelEntity;
	/**
	 * Always the presenter's default context, even when the constructor is given another value
	 * context.
	 */
	private final String initialValueContext;
	private String valueContext;
	private String valueContextOperation;
	/**
	 * Nulled by clean and recreated lazily by connect, so each attach after a detach runs a new
	 * presenter.
	 */
	private ModelEntityPresenter entityPresenter;
	
	
	public IFHtmlEntityLabel( String modelId )
	{
		// A null value context selects the presenter's default context in the constructor below.
		this( modelId, null );
	}
	
	public IFHtmlEntityLabel( String modelId, String valueContext )
	{
		 this.modelId = modelId;
		 this.setId( modelId );
		 this.entityPresenter = new ModelEntityPresenter( this );
		 this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		 // A non-null argument only overrides the current context: initialValueContext keeps the
		 // presenter default, so onDetach resets to that default rather than to this argument.
		 if(valueContext != null)
			 this.setValueContext( valueContext );
		 else
			 this.setValueContext( this.initialValueContext );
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
		// Before any update the reference is built by the presenter from the model id and the
		// current context; afterwards the entity's own reference is returned.
		return( this.modelEntity == null ? this.getEntityPresenter().getModelReference( this.getModelId(), this.getCurrentModelContext() ) : this.modelEntity.getReference() );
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
        // Removing the children first keeps a single HTML span; without it every update would
        // append another copy of the label.
        removeAll();
        Span layoutWithHtml = new Span();
        // Setting the innerHTML property makes the browser render markup in the label string
        // instead of showing it as literal text.
        layoutWithHtml.getElement().setProperty("innerHTML", label);
        add(layoutWithHtml);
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
		return( true );
	}
		
	@Subscribe
	public final void onModelReplacedEvent( Sentinel ignored )
	{
		this.reconnect();
	}
	
	@Override
	public final void reconnect()
	{
		// A Sentinel event received while detached is ignored, because there is no UI to run the
		// presenter on.
		if( this.getUI().isPresent() )
		{
			this.clean();
			this.connect( this.getUI().get() );
		}
	}

	@Override
	protected void onAttach( final AttachEvent attachEvent )
	{
		super.onAttach( attachEvent );
		this.connect( attachEvent.getUI() );
	}

	@Override
	protected void onDetach( DetachEvent detachEvent )
	{
		this.clean();
		// Runs after clean, so a later attach starts from the default context instead of one set
		// while attached.
		this.setValueContext( this.initialValueContext );
		super.onDetach( detachEvent );
	}
	
	@Override
	public void update( final ModelChange change )
	{
		try 
		{
			// The cast runs before the assignment, so a change that is not a ModelEntity is logged
			// below and the previous entity stays.
			this.modelEntity = (ModelEntity) change;
			this.setDefaultLabel( this.getModelEntity().getDescriptor().getHelpFacade().getEntityLabel( this.getLocale(), this.getModelEntity() ) );
			this.setVisible( this.getModelEntity().isVisible() );
			this.setEnabled( this.getModelEntity().isEnabled() );
		}
		catch( Exception e )
		{
			this.getLogger().log( Level.SEVERE, String.format( "%s#update: error updating component:%s", this.getClass().getSimpleName(), this ), e );
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("IFHtmlEntityLabel [modelId=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.initialValueContext);
		builder.append(", valueContext=");
		builder.append(this.getValueContext());
		builder.append(", text=");
		builder.append(this.getText());
		builder.append(", entityPresenter=");
		// Prints null after clean has released the presenter.
		builder.append(this.getEntityPresenter());
		builder.append("]");
		return(builder.toString());
	}
	
	/*internal methods*/
	private final void connect( UI ui )
	{
		if( this.getEntityPresenter() == null )
			this.entityPresenter = new ModelEntityPresenter( this ); //new instance for re-using
		// accessSynchronously locks the session and runs the presenter immediately on the calling
		// thread.
		ui.accessSynchronously( this.getEntityPresenter() );
		// Registration on the current application's bus is what delivers Sentinel events to
		// onModelReplacedEvent.
		ApplicationService.getCurrent().getEventBus().register( this );
	}
	
	private final void clean()
	{
		if( this.getEntityPresenter() != null )
		{
			// Disposal is keyed by the id of the UI the label is in; getUI().get() needs that UI
			// to still be present.
			this.getEntityPresenter().dispose( this.getUI().get().getUIId() );
			this.entityPresenter = null;
		}
		// A failure to unregister from the UI's bus is logged as a warning so that detach still
		// completes.
		try
		{	ApplicationService.getForUi( this.getUI().get().getUIId() ).getEventBus().unregister( this ); }
		catch( Exception e ) { this.getLogger().log( Level.WARNING, "#clean:", e ); }
	}
	
	private final ModelEntityPresenter getEntityPresenter()
	{ return( this.entityPresenter ); }

	private final void setValueContextAttribute( final String valueContext ) 
	{ this.getElement().setAttribute( "valueContext", valueContext ); }

}
