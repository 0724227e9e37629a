/*
 * Lets a component hold and expose a server command as its action.
 */
package com.calbetra.component;

import com.vaadin.flow.server.Command;

public interface IFHasAction {

    public void setAction(Command action);

    public Command getAction();
}
