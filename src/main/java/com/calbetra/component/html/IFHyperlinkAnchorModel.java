package com.calbetra.component.html;

import com.vaadin.flow.templatemodel.TemplateModel;

/**
 * Properties of the anchor template: each getter and setter pair (href, target, text, download) is
 * one property synchronised with the client-side template.
 */
public interface IFHyperlinkAnchorModel extends TemplateModel 
{
	//property
	void setHref( String href );
	String getHref();

	// property
	void setTarget( String target );
	String getTarget();
	
	// property
	void setText( String text );
	String getText();
	
	// property
	void setDownload( Boolean download );
	Boolean getDownload();
}
