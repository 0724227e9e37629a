package com.calbetra.component.crud;

/**
 * All available defined styles for the CRUD viewer component. 
 * They influence the placement of the toolbar and the dimensions of the editor dialog and the viewer. 
 */
public enum IFCrudVariant
{
  /**
   * Variant used to display the toolbar in the top of the grid.
   */
  TOOLBAR_ON_TOP("toolbar-on-top"),
  /**
   * Variant used for resizing the editor dialog to small, by defining fixed dimensions.
   */
  WIDTH_SMALL("ifcrud-editor-small-variant"),
  /**
   * Variant used for resizing the editor dialog to medium, by defining fixed dimensions.
   */
  WIDTH_MEDIUM("ifcrud-editor-medium-variant"),
  /**
   * Variant used for resizing the editor dialog to large, by defining fixed dimensions.
   */
  WIDTH_LARGE("ifcrud-editor-large-variant"),
  /**
   * Variant used for resizing the editor dialog to extra large, by defining fixed dimensions.
   */
  WIDTH_EXTRA_LARGE("ifcrud-editor-extralarge-variant"),
  /**
   * Variant used by the embedded component to adjust the space it uses by defining minimum dimensions. The maximum value for the height of the grid can be
   * set explicitly in the embedding view, and is not changed by this variant.
   */
  MIN_HEIGHT_CRUD_VIEWER("ifcrud-viewer-minheight-variant");

  private final String variant;

  private IFCrudVariant(String variant)
  {
    // getVariantName returns exactly this string. Renaming the constant leaves it unchanged, but
    // editing the string changes the style name the component receives.
    this.variant = variant;
  }

  public final String getVariantName()
  {
    return variant;
  }
}
