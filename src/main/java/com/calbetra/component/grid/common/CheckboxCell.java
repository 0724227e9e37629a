/*
 * Grid cell holding an editable IFEntityCheckbox. The checkbox is bound to the row bean's
 * identifier, and each value change is written to the bean under the column key through
 * refreshItem.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.checkbox.IFEntityCheckbox;
import com.calbetra.component.grid.GridDataBean;
import com.vaadin.flow.component.Component;

/*
 * The IFCheckbox cell.
 */

public final class CheckboxCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = -3372648264822143259L;

    public CheckboxCell(GridDataBean bean, String fieldName) {
        this(bean, fieldName, fieldName);
    }

    public CheckboxCell(GridDataBean bean, String fieldName, String columnKey) {
        super(bean, fieldName, columnKey);
    }

    /**
     * With the two-argument constructor, both the component id and the column key are the field
     * name, so the setter that refreshItem calls is named by that field.
     */
    @Override
    protected final Component getBaseComponent() {
        // creates ifcheckbox
        IFEntityCheckbox checkbox = new IFEntityCheckbox(getComponentId(), false);

        // set ifcheckbox
        checkbox.setValueContext(getDataProvider().getIdentifier());
        checkbox.setSizeFull();
        checkbox.addValueChangeListener(e -> refreshItem(checkbox.getComponentValue()));

        // return checkbox
        return checkbox;
    }
}
