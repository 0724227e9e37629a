/*
 * Grid cell that shows an IFCheckboxAsText bound to the bean's identifier. Unlike CheckboxCell, it
 * adds no value-change listener, so it never writes back to the bean.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.checkbox.IFCheckboxAsText;
import com.calbetra.component.grid.GridDataBean;
import com.vaadin.flow.component.Component;

/*
 * The IFCheckboxAsText cell.
 */

public final class CheckboxAsTextCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = -3372648264822143259L;

    public CheckboxAsTextCell(GridDataBean bean, String fieldName) {
        this(bean, fieldName, fieldName);
    }

    public CheckboxAsTextCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * The component id passed here is the field name given to the constructor.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates ifcheckbox as text
        return new IFCheckboxAsText(getComponentId(), getDataProvider().getIdentifier());
    }
}
