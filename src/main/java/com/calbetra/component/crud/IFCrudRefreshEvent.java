package com.calbetra.component.crud;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;

/**
 * Event that signals a request to refresh the data in the IF_ CRUD component.  
 */
public final class IFCrudRefreshEvent extends ComponentEvent<Component>
{
  private static final long serialVersionUID = 7551707417898746904L;

  /**
   * Simple constructor initializing the superclass
   * @param source the source component
   * @param fromClient true only if this event is the result of a user action
   */
  public IFCrudRefreshEvent(Component source, boolean fromClient)
  {
    // fromClient is passed through unchanged; refreshes started by server logic pass false.
    super(source, fromClient);
  }
}
