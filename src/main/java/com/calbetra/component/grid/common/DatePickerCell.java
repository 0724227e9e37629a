/*
 * Grid cell holding an editable IFDatePicker bound to the row bean's identifier. Every picked
 * value is pushed to the bean under the column key through refreshItem, followed by a row-change
 * event.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.datepicker.IFDatePicker;
import com.calbetra.component.grid.GridDataBean;
import com.vaadin.flow.component.Component;

/*
 * The IFDatePicker cell.
 */

public final class DatePickerCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = -2331055536342577423L;

    /**
     * Calls the superclass directly with the field name as both id and column key, which has the
     * same effect as delegating to the three-argument constructor.
     */
    public DatePickerCell(GridDataBean bean, String fieldName) {
        super(bean, fieldName, fieldName);
    }

    public DatePickerCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    @Override
    protected final Component getBaseComponent() {
        // creates ifdatepicker
        IFDatePicker datepicker = new IFDatePicker(getComponentId(), false);

        // set ifdatepicker
        datepicker.setValueContext(getDataProvider().getIdentifier());
        datepicker.setSizeFull();
        datepicker.addValueChangeListener(e -> refreshItem(datepicker.getComponentValue()));

        // return date picker
        return datepicker;
    }
}
