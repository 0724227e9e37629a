/*
 * Four text-area variants, each holding a fixed name string that getVariantName returns.
 */
package com.calbetra.component.textarea;

public enum IFTextAreaVariant
{
	CUSTOM_WIDTH("text-area-width-variant"),
	CUSTOM_HEIGHT("text-area-height-variant"),
	NOTE_WIDTH("text-area-note-width-variant"),
	NOTE_HEIGHT("text-area-note-height-variant");
	
	private final String variant;
	
	IFTextAreaVariant(String variant)
	{
		this.variant=variant;
	}
	
	public String getVariantName()
	{
		return this.variant;
	}

}
