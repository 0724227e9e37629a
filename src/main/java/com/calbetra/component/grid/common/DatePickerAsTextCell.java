/*
 * Grid cell showing an IFDatePickerAsText for the bean's identifier; with no value listener, it
 * never updates the bean.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.datepicker.IFDatePickerAsText;
import com.calbetra.component.grid.GridDataBean;
import com.vaadin.flow.component.Component;

/*
 * The IFDatePickerAsText cell.
 */

public final class DatePickerAsTextCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = 3582026132710837337L;

    public DatePickerAsTextCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * The component id handed to the picker is the field name.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates ifdatepicker as text
        return new IFDatePickerAsText(getComponentId(), getDataProvider().getIdentifier());
    }
}
