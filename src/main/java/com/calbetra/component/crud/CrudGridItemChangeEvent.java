package com.calbetra.component.crud;

import java.io.Serializable;

/**
 * Event that signals the update of an instance of a {@link CrudDataBean}. It is posted wehn an interactive update
 * on a component cell is finished (as changing the text of a field) and the server side model must be updated.
 * It holds a reference to the updated instance.
 */
public final class CrudGridItemChangeEvent<CGBT extends CrudDataBean> implements Serializable
{
  private static final long serialVersionUID = -5425078646329357696L;

  private final CGBT gridItem;
  
  /**
   * Default contructor 
   * @param gridItem the updated grid item
   */
  public CrudGridItemChangeEvent(CGBT gridItem)
  {
    super();
    // Only the reference is kept. Listeners get the live grid item, not a snapshot taken when the
    // event was posted.
    this.gridItem = gridItem;
  }

  /**
   * @return the underlying grid item affected by this event
   */
  public final CGBT getGridItem()
  {
    return (this.gridItem);
  }

}
