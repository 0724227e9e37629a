package com.calbetra.component.accordion;

/**
 * Each constant carries the name string returned by getVariantName.
 */
public enum IFAccordionPanelVariant {

    /**
     * The style of the summary title of the panel.
     */
    SUMMARY_COLOR_PRIMARY("panel-summary-color-primary"), SUMMARY_COLOR_ERROR("panel-summary-color-error");

    private final String variant;

    private IFAccordionPanelVariant(String variant) {
	this.variant = variant;
    }

    public final String getVariantName() {
	return variant;
    }
}
