package com.calbetra.component.crud;

import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.services.core.Loggable;

import java.io.Serializable;

/**
 * This class acts as a cell factory, keeping a reference to the IF_ component to be used for
 * rendering the corresponding cell type. Additionally, it provides methods for using the IF_ component
 * to update the cell model instance.
 */
public final class IFCrudGridColumn<CGBT extends CrudDataBean> implements Loggable, Serializable
{
  private static final long serialVersionUID = 1110644061936247240L;

  private final String columnKey;
  private final IFHasEntity baseComponent;
  
  /**
   * Constructor used for initializing the cell factory.
   * Note: we restrict the baseComponent type here to IFHasEntity 
   * because we do not want to copy this as a prototype as well. Otherwise, in principle, we can just call the
   * setValue method of the prototype instance received, as we do it now.
   * 
   * @param columnKey the identifier for the columns that use this factory
   * @param baseComponent the IF_ component prototype
   */
  public IFCrudGridColumn(String columnKey, IFHasEntity baseComponent)
  {
    this.columnKey = columnKey;
    this.baseComponent = baseComponent;
  }
  
  /**
   * This method is triggered whever the Vaadin client side cell component changes the value, and the grid item model 
   * should be updated. It uses the column key provided by the user to call the correspondent setter method of the 
   * defined property for the cell model instance. 
   * In order to keep the codes less coupled, the actual value is retrieved from the vaadin client side cell components.
   * @param item grid item. 
   */
  public final void refreshItem(CGBT item)
  {
    // The order matters. The single shared component is switched to this item's identifier and
    // connected before its value is read. Otherwise the value would belong to whichever item it
    // was last set to.
    baseComponent.setValueContext(item.getIdentifier());
    baseComponent.explicitConnect();
    // baseComponent must also implement IFHasValue, or this cast throws. A failing setter is only
    // logged inside callSetter.
    item.callSetter(columnKey, ((IFHasValue) baseComponent).getComponentValue());
  }

  /**
   * @return the column identifier for the components used by this factory.
   */
  public final String getColumnKey()
  {
    return (this.columnKey);
  }
}
