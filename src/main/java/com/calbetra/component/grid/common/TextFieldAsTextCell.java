/*
 * Grid cell whose component is an IFTextFieldAsText built from the cell's component id and the
 * data provider's identifier. It adds no value change listener, so edits never trigger refreshItem
 * from here.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.textfield.IFTextFieldAsText;
import com.vaadin.flow.component.Component;

public final class TextFieldAsTextCell<T> extends ComponentCell<GridDataBean> {

   private static final long serialVersionUID = 3582026132710837337L;

   public TextFieldAsTextCell(final GridDataBean dataProvider, final String componentId, final String propertyName) {
      super(dataProvider, componentId, propertyName);
   }

   @Override
   protected final Component getBaseComponent() {
      return new IFTextFieldAsText(getComponentId(), getDataProvider().getIdentifier());
   }

}
