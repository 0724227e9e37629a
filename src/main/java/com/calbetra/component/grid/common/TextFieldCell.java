/*
 * Grid cell that builds an editable text field for one property of a row. The field uses the data
 * provider's identifier as its value context, fills the cell and uses the small Lumo theme
 * variant. Each value change sends the field's current value to refreshItem.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.textfield.IFTextField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.textfield.TextFieldVariant;

public final class TextFieldCell<T> extends ComponentCell<GridDataBean> {

   private static final long serialVersionUID = -3372648264822143259L;

   public TextFieldCell(final GridDataBean dataProvider, final String componentId) {
      // With a single id argument, the component id also serves as the property name.
      this(dataProvider, componentId, componentId);
   }

   public TextFieldCell(final GridDataBean dataProvider, final String componentId, final String propertyName) {
      super(dataProvider, componentId, propertyName);
   }

   @Override
   protected final Component getBaseComponent() {
      final IFTextField field = new IFTextField(getComponentId(), false);
      field.setValueContext(getDataProvider().getIdentifier());
      // Ensure field fills the cell
      field.setSizeFull();
      // Lumo's small variant gives a more compact field than the default size.
      field.addThemeVariants(TextFieldVariant.LUMO_SMALL);
      field.addValueChangeListener(e -> {
         refreshItem(field.getComponentValue());
      });
      return field;
   }
}
