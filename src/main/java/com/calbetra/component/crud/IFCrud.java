package com.calbetra.component.crud;

import com.vaadin.flow.component.grid.Grid;

/**
 * IF_ implementation of a lightweight CRUD_ view, based on the Vaadin {@link Grid} component.
 * 
 * <p>
 * This component is not made for dealing with paged models with large data volumes. It is rather intended for small models,
 * with a very restricted selection of columns.
 * </p>
 */
public final class IFCrud<CGBT extends CrudDataBean> extends IFAbstractCrud<CGBT>
{
  private static final long serialVersionUID = -1927719582500432351L;

  /**
   * CRUD_ view that provides integrated updates and local editing dialog box.
   * 
   * @param id Unique identifier for the component.
   * @param beanType Class type for the CrudDataBean model.
   */
  public IFCrud(String id, Class<CGBT> beanType)
  {
    // Both the title and drag and drop are enabled by default.
    super(id, beanType, true, true);
  }

  /**
   * Constructor for using a Grid without enclosing it in an editor box.
   * @param id the id to use for this component 
   * @param beanType the bean class
   * @param dragAndDrop whether the row(s) can be dragged or not
   */
  public IFCrud(String id, Class<CGBT> beanType, boolean dragAndDrop)
  {
    // The title stays visible; only drag and drop is left to the caller.
    super(id, beanType, true, dragAndDrop);
  }

  /**
   * @param id the id to use for this component 
   * @param beanType the bean class
   * @param crudTitleVisible whether the title of the crud shows its label
   * @param dragAndDrop whether the row(s) can be dragged or not
   */
  public IFCrud(String id, Class<CGBT> beanType, boolean crudTitleVisible, boolean dragAndDrop)
  {
    super(id, beanType, crudTitleVisible, dragAndDrop);
  }
  
  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative check-box	column created
   */
  public final Grid.Column<CGBT> addCheckboxAsTextColumn(String columnKey)
  {
    // Each add...AsTextColumn method only delegates to the grid held by IFAbstractCrud and returns
    // its column. Further settings, such as header or width, are therefore applied to the returned
    // column. The key should name a property of CGBT, because cell updates pass column keys to
    // CrudDataBean.callSetter, which only logs when the property is missing.
    return (getGrid().addCheckboxAsTextColumn(columnKey));
  }

  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative multi-select combo box column created
   */
  public final Grid.Column<CGBT> addComboBoxAsTextColumn(String columnKey)
  {
    return (getGrid().addComboBoxAsTextColumn(columnKey));
  }

  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative select column created
   */
  public final Grid.Column<CGBT> addSelectAsTextColumn(String columnKey)
  {
    return (getGrid().addSelectAsTextColumn(columnKey));
  }

  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative date picker column created
   */
  public final Grid.Column<CGBT> addDatePickerAsTextColumn(String columnKey)
  {
    return (getGrid().addDatePickerAsTextColumn(columnKey));
  }

  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative date field column created
   */
  public final Grid.Column<CGBT> addDateFieldAsTextColumn(String columnKey)
  {
    return (getGrid().addDateFieldAsTextColumn(columnKey));
  }

  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative float number text field column created
   */
  public final Grid.Column<CGBT> addFloatFieldAsTextColumn(String columnKey)
  {
    return (getGrid().addFloatFieldAsTextColumn(columnKey));
  }

  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative integer number text field column created
   */
  public final Grid.Column<CGBT> addIntegerFieldAsTextColumn(String columnKey)
  {
    return (getGrid().addIntegerFieldAsTextColumn(columnKey));
  }

  /**
   * @param columnKey the column identifier within the model
   * @return the instance of the negative text field column created
   */
  public final Grid.Column<CGBT> addTextFieldAsTextColumn(String columnKey)
  {
    return (getGrid().addTextFieldAsTextColumn(columnKey));
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("IFCrud [crud=");
    // The text embeds the grid's own toString.
    builder.append(getGrid());
    builder.append("]");
    return builder.toString();
  }
}
