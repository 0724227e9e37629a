/*
 * Base for grid cells: a Div that holds one component per row bean. The constructor stores the
 * bean, component id and column key, then asks the subclass for its component and adds it when it
 * is not null. Editable subclasses route value changes to refreshItem, which updates the bean and
 * posts an IFGridItemChangeEvent. Equality depends only on the bean and the concrete class.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.grid.GridDataBean;
import com.calbetra.component.grid.IFGridItemChangeEvent;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.html.Div;

import java.util.Objects;
import java.util.logging.Level;

/*
 * The ComponentCell Java bean defining how the child components of a Grid cell will behave.
 */

abstract class ComponentCell<T extends GridDataBean> extends Composite<Div> implements HasComponents, Loggable {

    /*
     * Static.
     */

    private static final long serialVersionUID = -8457867183990509404L;

    /*
     * Fields.
     */

    private final T dataProvider;

    /**
     * The key that refreshItem passes to callSetter, so it decides which bean property receives
     * edits.
     */
    private final String columnKey;

    private final String componentId;

    /*
     * Constructors.
     */

    protected ComponentCell(T dataProvider, String componentId, String columnKey) {
        this.dataProvider = dataProvider;
        this.columnKey = columnKey;
        this.componentId = componentId;

        // creates base component
        Component baseComponent = getBaseComponent();
        // getBaseComponent runs from this constructor after the three fields are set, so overrides
        // can read them, but fields declared in a subclass are not yet initialised; a null result
        // adds nothing.
        if (baseComponent != null) {
            // adds base component to Div
            add(baseComponent);
        }
    }

    /*
     * Methods.
     */

    protected abstract Component getBaseComponent();

    /**
     * Writes the value to the bean first and only then posts the change event, so listeners see
     * the updated bean. If either step throws, the error is logged with the component id and
     * column key, and no event is posted after a failed setter.
     */
    protected void refreshItem(Object value) {
        try {
            // updates bean
            getDataProvider().callSetter(getColumnKey(), value);

            // notifies the item change
            ApplicationService.getCurrent().getEventBus().post(new IFGridItemChangeEvent<>(getDataProvider()));
        } catch (Exception e) {
            // error occurred
            getLogger().log(Level.SEVERE,
                    String.format("%s#refreshItem: could not propagate value from base component to the bean for component id:%s and column key:%s",
                            getClass().getSimpleName(), getComponentId(), getColumnKey()),
                    e);
        }
    }

    /*
     * Overrides.
     */

    @Override
    public boolean equals(Object o) {
        // same instance?
        if (this == o)
            return true;

        // null or different class?
        if (o == null || getClass() != o.getClass())
            return false;

        // test equality with state
        ComponentCell<?> that = (ComponentCell<?>) o;
        // Only the bean is compared, so two cells of the same class for the same bean are equal
        // even when their columns differ.
        return Objects.equals(dataProvider, that.dataProvider);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataProvider);
    }

    /*
     * Getters.
     */

    protected final T getDataProvider() {
        return dataProvider;
    }

    protected final String getComponentId() {
        return componentId;
    }

    protected final String getColumnKey() {
        return columnKey;
    }
}
