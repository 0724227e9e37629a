package com.calbetra.component.crud;

/**
 * Vaadin Grid implementation of the card based CRUD_ view.
 * 
 * <p>
 * This component is not to be used with paged models with large data volumes. It is meant for small models,
 * with a very restricted selection of fields.
 * </p>
 */
public final class IFCrudCard<CGBT extends CrudDataBean> extends IFAbstractCrud<CGBT>
{
  private static final long serialVersionUID = -1927719582500432351L;

  /**
   * 
   * @param id
   *          Unique identifier for the component.
   * @param beanType
   *          Class type for the CrudDataBean model.
   */
  public IFCrudCard(String id, Class<CGBT> beanType)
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
  public IFCrudCard(String id, Class<CGBT> beanType, boolean dragAndDrop)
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
  public IFCrudCard(String id, Class<CGBT> beanType, boolean crudTitleVisible, boolean dragAndDrop)
  {
    super(id, beanType, crudTitleVisible, dragAndDrop);
  }
  
  /**
   * Adds a column that uses an Checkbox component.
   * 
   * @param key
   *          Columns key for the bean class. This key is the name of the property in the bean class and cannot contain '.', as the property name.
   */
  public final void addCheckboxTypeToCard(String key)
  {
    // Unlike the IFCrud column methods, the ...TypeToCard methods return nothing, so the added
    // field cannot be configured further from here. Each one only delegates to the grid held by
    // IFAbstractCrud. A key that is not a property of the bean class is only logged when
    // callSetter runs.
    getGrid().addCheckboxTypeToCard(key);
  }

  /**
   * Adds a column that uses an IFComboBox component.
   * 
   * @param key
   *          Columns key for the bean class. This key is the name of the property in the bean class and cannot contain '.', as the property name.
   */
  public final void addComboBoxTypeToCard(String key)
  {
    getGrid().addComboBoxTypeToCard(key);
  }

  /**
   * Adds a column that uses an IFDatePicker component.
   * 
   * @param key
   *          Columns key for the bean class. This key is the name of the property in the bean class and cannot contain '.', as the property name.
   */
  public final void addDatePickerTypeToCard(String key)
  {
    getGrid().addDatePickerTypeToCard(key);
  }

  /**
   * Adds a column that uses an IFFloadField component.
   * 
   * @param key
   *          Columns key for the bean class. This key is the name of the property in the bean class and cannot contain '.', as the property name.
   */
  public final void addFloatFieldTypeToCard(String key)
  {
    getGrid().addFloatFieldTypeToCard(key);
  }

  /**
   * Adds a column that uses an IFIntegerField component.
   * 
   * @param key
   *          Columns key for the bean class. This key is the name of the property in the bean class and cannot contain '.', as the property name.
   */
  public final void addIntegerFieldTypeToCard(String key)
  {
    getGrid().addIntegerFieldTypeToCard(key);
  }

  /**
   * Adds a column that uses an IFTextField component.
   * 
   * @param key
   *          Columns key for the bean class. This key is the name of the property in the bean class and cannot contain '.', as the property name.
   */
  public final void addTextFieldTypeToCard(String key)
  {
    getGrid().addTextFieldTypeToCard(key);
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("IFCrudCard [crudCard=");
    builder.append(getGrid());
    // The text embeds the grid's own toString.
    builder.append("]");
    return builder.toString();
  }
}
