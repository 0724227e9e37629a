/*
 * Grid cell that builds an editable integer field for one property of a row. The field is tied to
 * the row by using the data provider's identifier as its value context. Each change to the field's
 * value is passed back through refreshItem.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.textfield.IFIntegerField;
import com.vaadin.flow.component.Component;

public final class IntegerFieldCell<T> extends ComponentCell<GridDataBean> {

   private static final long serialVersionUID = -3372648264822143259L;

   public IntegerFieldCell(final GridDataBean dataProvider, final String componentId) {
      // With a single id argument, the component id also serves as the property name.
      this(dataProvider, componentId, componentId);
   }

   public IntegerFieldCell(final GridDataBean dataProvider, final String componentId, final String propertyName) {
      super(dataProvider, componentId, propertyName);
   }

   @Override
   protected final Component getBaseComponent() {
      final IFIntegerField field = new IFIntegerField(getComponentId(), false);
      field.setValueContext(getDataProvider().getIdentifier());
      // Ensure field fills the cell
      field.setSizeFull();
      field.addValueChangeListener(e -> {
         // Passes the field's current value, not the event's value, to refreshItem.
         refreshItem(field.getComponentValue());
      });
      return field;
   }
}
