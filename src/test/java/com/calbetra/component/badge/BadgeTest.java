/*
 * Checks the theme attribute a Badge builds. Success color, small size and pill shape give "badge
 * success pill small", while normal color, medium size and normal shape add nothing to "badge".
 */
package com.calbetra.component.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BadgeTest {

	@Test
	void badgeThemesCombineColorShapeAndSize() {
		assertEquals("badge success pill small",
				new Badge("Paid", BadgeColor.SUCCESS, BadgeSize.S, BadgeShape.PILL).getElement().getAttribute("theme"));
		assertEquals("badge", new Badge("Open", BadgeColor.NORMAL, BadgeSize.M, BadgeShape.NORMAL).getElement().getAttribute("theme"));
	}
}
