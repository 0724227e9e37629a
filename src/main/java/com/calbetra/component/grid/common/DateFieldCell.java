/*
 * Grid cell holding an editable IFDateField bound to the row bean's identifier. Each value change
 * is copied into the bean under the column key through refreshItem, which also posts the
 * row-change event.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.textfield.IFDateField;
import com.vaadin.flow.component.Component;

/*
 * The IFDateField cell.
 */

public final class DateFieldCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = -2331055536342577423L;

    public DateFieldCell(GridDataBean bean, String fieldName) {
        this(bean, fieldName, fieldName);
    }

    public DateFieldCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * With the two-argument constructor, the field name serves as both the component id and the
     * column key written to.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates ifdate field
        IFDateField datefield = new IFDateField(getComponentId(), false);

        // set ifdate field
        datefield.setValueContext(getDataProvider().getIdentifier());
        datefield.setSizeFull();
        datefield.addValueChangeListener(e -> refreshItem(datefield.getComponentValue()));

        // return date field
        return datefield;
    }
}
