package com.calbetra.component.crud;

import com.calbetra.component.checkbox.IFCheckboxAsText;
import com.vaadin.flow.component.Component;

/**
 * Specific implementation of the CrudComponentCell to display the Checkbox IF_ component.
 */
public final class CrudCheckboxAsTextCell<CGBT> extends CrudComponentCell<CrudDataBean>
{
  private static final long serialVersionUID = -3372648264822143259L;

  /**
   * Default constructor to initialize this cell
   * 
   * @param gridItem the cell model instance
   * @param componentId the unique id for this component
   * @param columnKey the idenifier for this column
   */
  public CrudCheckboxAsTextCell(CrudDataBean gridItem,  String componentId, String columnKey)
  {
     super(gridItem, componentId, columnKey);
  }

  @Override
  protected final Component getBaseComponent()
  {
    // This runs inside the superclass constructor, before any subclass field initializer, so it
    // may read only state exposed by the CrudComponentCell getters.
    return(new IFCheckboxAsText(getComponentId(), getGridItem().getIdentifier()));
  }
}
