/*
 * Lists the grid variants, each tied to the theme variant name string that getVariantName returns.
 */
package com.calbetra.component.grid.common;

public enum IFGridVariant {

   /**
    * Grid variant for DragAndDrop
    */
   DRAG_AND_DROP("grid-dnd-variant");

   private final String variant;

   private IFGridVariant(final String variant) {
      this.variant = variant;
   }

   public String getVariantName() {
      return this.variant;
   }

}
