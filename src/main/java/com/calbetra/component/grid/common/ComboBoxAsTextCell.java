/*
 * Grid cell that shows an IFComboBoxAsText for the bean's identifier; it has no listener and so
 * never writes back to the bean.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.combobox.IFComboBoxAsText;
import com.calbetra.component.grid.GridDataBean;
import com.vaadin.flow.component.Component;

/*
 * The IFComboBoxAsText cell.
 */

public final class ComboBoxAsTextCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = 3582026132710837337L;

    public ComboBoxAsTextCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * The component id given to the combo box is the field name.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates ifcombobox as text
        return new IFComboBoxAsText<>(getComponentId(), getDataProvider().getIdentifier());
    }
}
