/*
 * Grid cell holding an editable IFFloatField bound to the row bean's identifier. Each value change
 * is stored in the bean under the column key through refreshItem, which then posts a row-change
 * event.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.textfield.IFFloatField;
import com.vaadin.flow.component.Component;

/*
 * The IFFloatField cell.
 */

public final class FloatFieldCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = -3372648264822143259L;

    public FloatFieldCell(GridDataBean bean, String fieldName) {
        this(bean, fieldName, fieldName);
    }

    public FloatFieldCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * With the two-argument constructor, the field name is both the component id and the column
     * key that receives the new value.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates iffloatfield
        IFFloatField textfield = new IFFloatField(getComponentId(), false);

        // set iffloatfield
        textfield.setValueContext(getDataProvider().getIdentifier());
        textfield.setSizeFull();
        textfield.addValueChangeListener(e -> refreshItem(textfield.getComponentValue()));

        // return iffloatfield
        return textfield;
    }
}
