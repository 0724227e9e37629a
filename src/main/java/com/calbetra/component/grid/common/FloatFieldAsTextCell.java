/*
 * Grid cell showing an IFFloatFieldAsText for the bean's identifier; without a value listener, it
 * never writes back to the bean.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.textfield.IFFloatFieldAsText;
import com.vaadin.flow.component.Component;

/*
 * The IFFloatFieldAsText cell.
 */

public final class FloatFieldAsTextCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = 3582026132710837337L;

    public FloatFieldAsTextCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * The component id given to the field is the field name.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates iffloatfield as text
        return new IFFloatFieldAsText(getComponentId(), getDataProvider().getIdentifier());
    }
}
