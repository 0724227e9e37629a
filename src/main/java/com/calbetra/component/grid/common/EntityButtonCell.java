/*
 * Grid cell holding an IFEntityButton for the row bean. The button runs the given command, shows
 * an optional icon and uses small icon-style variants. It does not use ComponentCell's
 * base-component step: it builds and adds the button in its own constructor, because that needs
 * arguments the superclass constructor cannot pass along.
 */
package com.calbetra.component.grid.common;

import com.calbetra.component.button.IFEntityButton;
import com.calbetra.component.grid.GridDataBean;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.IronIcon;
import com.vaadin.flow.server.Command;

import org.apache.commons.lang3.tuple.Pair;

/*
 * The IFEntityButton cell.
 */

public final class EntityButtonCell<T> extends ComponentCell<GridDataBean> {

    private static final long serialVersionUID = 3582026132710837337L;

    public EntityButtonCell(GridDataBean bean, String fieldName, Command command, Pair<String, String> icon, boolean withDefaultLabel) {
        super(bean, fieldName, fieldName);

        // creates ifentity button
        IFEntityButton button = new IFEntityButton(getComponentId(), getDataProvider().getIdentifier(), withDefaultLabel);

        // button action
        button.setAction(command);

        // button icon
        if (icon != null) {
            // The pair's key and value become the IronIcon's icon set and icon name; with a null
            // pair, the button keeps no icon.
            IronIcon ironIcon = new IronIcon(icon.getKey(), icon.getValue());
            button.setIcon(ironIcon);
        }

        // button style
        button.addThemeVariants(ButtonVariant.LUMO_ICON);
        button.addThemeVariants(ButtonVariant.LUMO_SMALL);

        // add button
        add(button);
    }

    /**
     * Returning null makes the ComponentCell constructor add nothing, so the button added above is
     * the cell's only child.
     */
    @Override
    public final Component getBaseComponent() {
        return null;
    }
}
