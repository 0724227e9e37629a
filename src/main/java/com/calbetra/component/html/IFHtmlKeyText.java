/*
 * Shows the text for one key as HTML in a span, with the key also used as the element id. A
 * DefaultModelKeyPresenter created in the constructor is run through the UI's accessSynchronously
 * on attach and disposed on detach, after which the value context returns to its initial value.
 * setText is overridden to write innerHTML and to fall back to a marker built from the locale's
 * language and the key when no text is given. Unlike the entity labels, this component does not
 * register on any event bus; reconnect only swaps the presenter while a UI is present.
 */
package com.calbetra.component.html;

import com.calbetra.component.IFHasKey;
import com.calbetra.component.server.DefaultModelKeyPresenter;
import com.calbetra.component.server.ModelKeyPresenter;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import java.util.Locale;
import java.util.logging.Level;

/**
 * A component that presents the text of a key as HTML inside a span element. 
 *
 */
public final class IFHtmlKeyText extends Span implements IFHasKey, Loggable 
{
	private static final long serialVersionUID = -7391101944915919815L;
	private final String key;
	/**
	 * Nulled by clean and recreated lazily by connect, so a re-attach runs a new presenter.
	 */
	private ModelKeyPresenter keyPresenter;
	/**
	 * Presenter default context captured at construction; onDetach restores valueContext to it.
	 */
	private final String initialValueContext;
	private String valueContext;
	private String valueContextOperation;
	
	/**
	 * @param key The key to be used for this field.
	 */
	public IFHtmlKeyText( String key )
	{
		super();
		this.key = key;
		this.setId( this.key );
		this.keyPresenter = new DefaultModelKeyPresenter( this );
		this.initialValueContext = this.keyPresenter.getDefaultContextAsString();
		this.setValueContext( this.initialValueContext );
	}

	@Override
	public final void setText( String text )
	{
		// the text is rendered as HTML; without text a !language:key! marker is shown
		String actualText = String.format( "!%s:%s!", this.getLocale().getLanguage(), this.getKey() );
		if( text != null  &&  ! text.isEmpty() )
			actualText = text;
		// Writing innerHTML makes markup in the text render instead of being escaped as plain
		// text.
		this.getElement().setProperty("innerHTML", actualText);
	}

	@Override
	public final String getKey()
	{
		return key;
	}
		
	@Override
	public Locale getLocale()
	{
		return(super.getLocale());
	}

	@Override
	public final String getValueContext()
	{
		return( this.valueContext );
	}

	@Override
	public final void setValueContext( String valueContext )
	{
		this.valueContext = valueContext;
		this.setValueContextAttribute( this.valueContext );
	}

	public final String getInitialValueContext()
	{
		return( this.initialValueContext );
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
	public ModelContext getCurrentModelContext()
	{
		ModelContext context = null;
		try
		{
			// Null is returned when no presenter exists, as after a detach, or when the presenter
			// throws; the failure is logged with the element id.
			if( this.getPresenter() != null )
				context = this.getPresenter().getModelContext( this.getValueContext(), this.getValueContextOperation() );
		}
		catch( Exception e )
		{	this.getLogger().log( Level.SEVERE, String.format( "%s#getCurrentModelContext: error obtaining model context for: ", this.getId() ), e ); }
		return( context );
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
		// Runs after clean, so the next attach starts from the default context again.
		this.setValueContext( this.initialValueContext );
		super.onDetach( detachEvent );
	}
	
	@Override
	public final String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append( "IFHtmlKeyText [key=" );
		builder.append( this.key );
		builder.append( "]" );
		return( builder.toString() );
	}

	/*internal methods*/
	private final void connect( final UI ui )
	{
		if( this.getPresenter() == null )
			this.keyPresenter = new DefaultModelKeyPresenter( this ); //new instance for re-using
		// accessSynchronously locks the session and runs the presenter right away on the calling
		// thread.
		ui.accessSynchronously( this.keyPresenter );
	}
	
	private final void clean()
	{
		if( this.getPresenter() != null )
		{
			// Disposal is keyed by the id of the current UI, which getUI().get() needs to be
			// present.
			this.getPresenter().dispose( this.getUI().get().getUIId() );
			this.keyPresenter = null;
		}
	}
	
	@Override
	public final void reconnect()
	{
		// Nothing happens without a UI, because both disposal and the new run need it.
		this.getUI().ifPresent( ui ->
		{
			this.clean();
			this.connect( ui );
		});
	}

	private final ModelKeyPresenter getPresenter()
	{ return( this.keyPresenter ); }

	private final void setValueContextAttribute( final String valueContext ) 
	{ this.getElement().setAttribute( "valueContext", valueContext ); }
}
