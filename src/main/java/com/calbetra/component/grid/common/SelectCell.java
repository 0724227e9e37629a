/*
 * Grid cell that builds an IFSelect for one property of a row. The select uses the data provider's
 * identifier as its value context and fills the cell. Every selection change forwards the select's
 * current value to refreshItem.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.select.IFSelect;
import com.vaadin.flow.component.Component;

public final class SelectCell<T> extends ComponentCell<GridDataBean> {

   private static final long serialVersionUID = 3582026132710837337L;

   public SelectCell(final GridDataBean dataProvider, final String componentId) {
      // With a single id argument, the component id also serves as the property name.
      this(dataProvider, componentId, componentId);
   }

   public SelectCell(final GridDataBean dataProvider, final String componentId, final String propertyName) {
      super(dataProvider, componentId, propertyName);
   }

   @Override
   protected final Component getBaseComponent() {
      final IFSelect select = new IFSelect(getComponentId(), false);
      select.setValueContext(getDataProvider().getIdentifier());
      // Ensure field fills the cell
      select.setSizeFull();
      select.addValueChangeListener(e -> {
         // Reads the value from the select itself rather than from the change event.
         refreshItem(select.getComponentValue());
      });
      return select;
   }
}
