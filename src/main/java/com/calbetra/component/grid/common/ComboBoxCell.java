/*
 * Grid cell holding an editable IFComboBox bound to the row bean's identifier. Each value change
 * goes to refreshItem, which stores it on the bean under the column key and posts a row-change
 * event.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.combobox.IFComboBox;
import com.calbetra.component.grid.GridDataBean;
import com.vaadin.flow.component.Component;

/*
 * The IFComboBox cell.
 */

public final class ComboBoxCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = 3582026132710837337L;

    public ComboBoxCell(GridDataBean bean, String fieldName) {
        this(bean, fieldName, fieldName);
    }

    public ComboBoxCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * With the two-argument constructor, the field name is both the component id and the column
     * key that receives the value.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates ifcombobox
        IFComboBox<T> combobox = new IFComboBox<>(getComponentId(), false);

        // set ifcombobox
        combobox.setValueContext(getDataProvider().getIdentifier());
        combobox.setSizeFull();
        combobox.addValueChangeListener(e -> refreshItem(combobox.getComponentValue()));

        // return combobox
        return combobox;
    }
}
