package com.calbetra.component.crud;

import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.Objects;
import java.util.logging.Level;

/**
 * This class is a base class for all model classes that can be used by the IF_ CRUD component. These describe 
 * the Grid Item.
 * 
 * It defines all mandatory persitence attributes providing the base implementation for {@link Comparable},
 * so the default ordering is by position. 
 */
public abstract class CrudDataBean implements Serializable, Comparable<CrudDataBean>, Loggable
{
  private static final long serialVersionUID = -3467469125466858263L;

  private final Integer position;
  private final ModelContext context;
  
  /**
   * The high level bean constructor.
   * @param context the model context of the instance. It acts like the primary key, but it assmues the same
   *  definition than in a {@link com.calbetra.fk.model.entity.ModelEntity}
   * @param position an integer describing the position for the instance in the grid.
   */
  public CrudDataBean(ModelContext context, Integer position)
  {
    // The context is mandatory because getIdentifier and toString dereference it without a check.
    // The position is not checked here.
    if(context == null)
    {
      throw(new IllegalArgumentException("When constructing a data bean for IFCrud, context is mandatory."));
    }
    this.context = context;
    this.position = position;
  }
  
  @Override
  public int hashCode()
  {
    // Hash and equality use only the position. Two beans of the same class at the same grid
    // position are equal even when their contexts differ.
    return(Objects.hash(this.position));
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return(true);
    }
    if (obj == null)
    {
      return(false);
    }
    if (getClass() != obj.getClass())
    {
      return(false);
    }
    CrudDataBean that = (CrudDataBean) obj;
    return(Objects.equals(this.position, that.position));
  }

  /*
   * This method provides a default ordering for the CrudDataBeans. It is not recommended to
   * add instances to a sorted collection but rather rely on a stable sort algorithm. In this way
   * the sort mechanism of datagrids take precedence over the application ordering.
   */
  @Override
  public int compareTo(CrudDataBean that)
  {
    int ret = 0;

    // The Integer values are compared after unboxing, not by identity. For example, positions 3
    // and 7 give -1, 7 and 3 give 1, and 5 and 5 give 0.
    if (this.getPosition() < that.getPosition())
    {
      ret = -1;
    }
    else if (this.getPosition() > that.getPosition())
    {
      ret = 1;
    }

    return ret;
  }
  
  /**
   * @return the context identifier of the resulting model entity 
   */
  public final String getIdentifier()
  {
    return(context.getIdentifier());
  }

  /**
   * @return the index for this instance with respect to the grid item domain.
   */
  public final Integer getPosition()
  {
    return (this.position);
  }

  public final ModelContext getContext()
  {
    return(context);
  }
  
  /**
   * Allows to dynamically invoke an attribute getter. This method is used in the CRUD_ automatic model generation process
   * for these attributes which have static definitions as grid columns.
   * 
   * @param propertyName the bean property name
   * @return the property value as an object
   */
  public final Object callGetter(String propertyName)
  {
    Object value = null;

    try
    {
      // The two-argument PropertyDescriptor needs both a getter (getX, or isX for boolean) and a
      // setter setX. For example, "amount" needs getAmount and setAmount. Any failure is logged
      // and null is returned, so a null result can also mean the lookup failed.
      PropertyDescriptor pd = new PropertyDescriptor(propertyName, this.getClass());
      value = pd.getReadMethod().invoke(this);
    }
    catch (Exception ex)
    {
      getLogger().log(Level.SEVERE, 
                      String.format("%s#callGetter: error in invoking getter for property:%s",
                      this.getClass().getSimpleName(),
                      propertyName), ex);
    }

    return (value);
  }
  
  /**
   * Allows to dynamically call one setter of the instance
   * @param propertyName the name of the setter property
   * @param value the property value as an object
   */
  public final void callSetter(String propertyName, Object value)
  {
    try
    {
      PropertyDescriptor pd = new PropertyDescriptor(propertyName, this.getClass());
      // The value must fit the setter's parameter type. A mismatch, or null for a primitive
      // parameter, fails inside invoke, is logged here, and leaves the property unchanged.
      pd.getWriteMethod().invoke(this, value);
    }
    catch (Exception ex)
    {
      getLogger().log(Level.SEVERE, 
                      String.format("%s#callSetter: error in invoking setter for property:%s with value: %s",
                      this.getClass().getSimpleName(),
                      propertyName, 
                      value), ex);
    }
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("CrudDataBean [identifier=");
    builder.append(context.getIdentifier());
    builder.append(", position=");
    builder.append(position);
    builder.append("]");
    return builder.toString();
  }
}
