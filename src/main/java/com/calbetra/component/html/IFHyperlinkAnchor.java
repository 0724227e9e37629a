package com.calbetra.component.html;

import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.ClickNotifier;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.polymertemplate.PolymerTemplate;
import com.vaadin.flow.server.AbstractStreamResource;
import com.vaadin.flow.server.StreamRegistration;
import com.vaadin.flow.server.StreamResourceRegistry;
import com.vaadin.flow.server.VaadinSession;

/**
 * A client-side template element. Href, target, text and download are set through the template
 * model, not as element attributes.
 */
@Tag( "ifactory-a" )
@JsModule( "./iffc2-vaadin-frontend/ifactory-hyperlink-anchor/src/ifactory-hyperlink-anchor.js" )
public final class IFHyperlinkAnchor extends PolymerTemplate<IFHyperlinkAnchorModel> implements Focusable<IFHyperlinkAnchor>, ClickNotifier<IFHyperlinkAnchor>, Loggable
{
	private static final long serialVersionUID = -6321019340677109310L;
	private StreamRegistration streamRegistration; 

	/**
	 * Creates an a-element with an href attribute and empty text.
	 * 
	 * @param href
	 *            href attribute
	 */
	public IFHyperlinkAnchor( String href )
	{ this( href, "" ); }

	/**
	 * Creates an a-element with both href attribute and text.
	 * 
	 * @param href
	 *            href attribute
	 * @param text
	 *            text (label) of the link
	 */
	public IFHyperlinkAnchor( String href, String text )
	{
		super();
		this.setHref( href );
		this.setText( text );
	}

	/**
     * Creates an a-element whose URL is resolved from the given
     * AbstractStreamResource. The resource is registered as a download resource 
     * making it available for download via the URL. The text can also be set
     * later by calling {@link #setText(String)}.
     * 
     * <p><b>IMPORTANT NOTE!</b> This method will set <code>-1</code> to cacheTime
     * in the given StreamResource, so that clicking on the anchor element does
     * not download stale cached content (e.g. a previously generated file).
     * </p>    
     * 
     * @param streamResource 
     *           Download URL will be resolved for this StreamResource
     * @param text
     *           label (text) of this anchor
     */
	public IFHyperlinkAnchor( AbstractStreamResource streamResource, String text )
	{ 
		this( streamResource, text, false ); 
	}

	/**
     * Creates an a-element whose URL is resolved from the given
     * AbstractStreamResource. The resource is registered as a download resource 
     * making it available for download via the URL. The text can also be set
     * later by calling {@link #setText(String)}.
     * The link targets the same window.
     * 
     * <p><b>IMPORTANT NOTE!</b> This method will set <code>-1</code> to cacheTime
     * in the given StreamResource, so that clicking on the anchor element does
     * not download stale cached content (e.g. a previously generated file).
     * </p>    
     * 
     * @param streamResource 
     *           Download URL will be resolved for this StreamResource
     * @param text
     *           label (text) of this anchor
     * @param download
     *           if true the anchor will trigger the download of content, if false it won't
     */
	public IFHyperlinkAnchor( AbstractStreamResource streamResource, String text, boolean download )
	{
		super();
		// Set before registration, so the cache time applies every time the resource is served.
		streamResource.setCacheTime( -1L );
		// Needs a current VaadinSession, so this must be called from a thread bound to a session.
		this.streamRegistration = VaadinSession.getCurrent().getResourceRegistry().registerResource( streamResource );
		
		// toASCIIString gives the registry URI in percent-encoded form, ready for the href.
		String uri = StreamResourceRegistry.getURI( streamResource ).toASCIIString();
		this.setHref( uri );
		this.setText( text );
		// setDownload also forces target "_self", so this constructor always targets the same
		// window.
		this.setDownload( download );
	}
	
	public final void setHref( String href )
	{ this.getModel().setHref( href ); }
	
	public final void setHref( AbstractStreamResource streamResource )
	{
		// The previous resource is unregistered first, so at most one resource per anchor stays
		// registered.
		if( this.streamRegistration != null )
			this.streamRegistration.unregister();
		streamResource.setCacheTime( -1L );
		this.streamRegistration = VaadinSession.getCurrent().getResourceRegistry().registerResource( streamResource );
		String uri = StreamResourceRegistry.getURI( streamResource ).toASCIIString();
		this.setHref( uri );
	}
	
	
	public final void setTarget( String target )
	{ this.getModel().setTarget( target ); }
	
	public final void setText( String text )
	{ this.getModel().setText( text ); }

	
	public final void setDownload( boolean download )
	{ 
		// Overwrites any earlier target each time it is called. Call setTarget afterwards for
		// another target.
		this.setTarget( "_self" );
		this.getModel().setDownload( download ); 
	}
	
	/**
	 * Sets the given resource as href and clicks the anchor from the server side.
	 */
	public final void setHrefAndClick( AbstractStreamResource stream )
	{
		this.setHref( stream );
		// The href is set before clicking, so the client click uses the newly registered URI.
		this.click();
	}
	
	public void click()
	{
        // Calls the onServerClick function of the template element loaded from the JS module.
        getElement().callJsFunction( "onServerClick" );
	}
	
	@Override
	protected void onDetach( DetachEvent detachEvent )
	{
		// Unregisters the resource on detach. A reattached anchor needs a new setHref before its
		// resource link works again.
		this.clean();
		super.onDetach( detachEvent );
	}
	
	/**
	 * Can be called from the browser as well as on detach. The registration field is kept, so
	 * unregister may run more than once.
	 */
	@ClientCallable
    public final void clean() 
    {
        if( this.streamRegistration != null ) { this.streamRegistration.unregister(); }
    }
}
