/*
 * Renders short text in a span whose theme attribute is built from the BadgeColor theme name, plus
 * optional BadgeShape and BadgeSize theme names, so that the imported Lumo badge styles apply.
 */
package com.calbetra.component.badge;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Span;

import java.util.StringJoiner;

/**
 * Badge component.
 */
@JsModule("@vaadin/vaadin-lumo-styles/badge")
@CssImport(value = "./iffc2-vaadin-frontend/styles/components/badge.css", include = "lumo-badge")
public final class Badge extends Span {

	private static final long serialVersionUID = -4563315262163135152L;

	
	public Badge(final String text) {
		// Without a color, the badge uses BadgeColor.NORMAL.
		this(text, BadgeColor.NORMAL);
	}
	
	
	public Badge(final String text, final BadgeColor color) {
		super(text);
		this.setTheme(color.getThemeName(), this);
	}
	

	public Badge(final String text, final BadgeColor color, final BadgeSize size, final BadgeShape shape) {
		super(text);
	    StringJoiner joiner = new StringJoiner(" ");
	    joiner.add(color.getThemeName());
	    // Only the PILL shape and the S size add a token, joined by spaces after the color; any
	    // other shape or size leaves the theme as the color alone.
	    if (shape.equals(BadgeShape.PILL)) {
	    	joiner.add(shape.getThemeName());
	    }
	    if (size.equals(BadgeSize.S)) {
	    	joiner.add(size.getThemeName());
	    }
		this.setTheme(joiner.toString(), this);
		// Only the four-argument constructor sets the pointer cursor.
		getStyle().set("cursor", "pointer");
	}
	
	/*
	 * Sets the given theme attribute on each of the components
	 */
	private final void setTheme(final String theme, final Component... components) {
		for (Component component : components) {
			component.getElement().setAttribute("theme", theme);
		}
	}

}
