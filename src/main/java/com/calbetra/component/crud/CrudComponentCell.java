package com.calbetra.component.crud;

import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.html.Div;

import java.util.Objects;
import java.util.logging.Level;

/**
 * It is a base class for all CRUD components (Grid cells). It acts as a base class containing any
 * IF_ component, allowing it to behave like a Vaadin component type.
 * 
 * All these component embedding classes should extend this class.
 */
abstract class CrudComponentCell<CGBT extends CrudDataBean> extends Composite<Div> implements HasComponents, Loggable
{
   private static final long serialVersionUID = -8457867183990509404L;

   private final CGBT gridItem;
   private final String columnKey;
   private final String componentId;

   /**
    * Protected constructor 
    * 
    * @param gridItem the grid item model instance
    * @param componentId an unique id for the component for this cell
    * @param columnKey the identifier for the column that this cell belongs to. It is used to retrieve the property of the bean 
    * for setting the component value.
    */
   protected CrudComponentCell(CGBT gridItem,  String componentId, String columnKey)
   {
     this.gridItem = gridItem;
     this.columnKey = columnKey;
     this.componentId = componentId;
     // The base component is built from the constructor. The three fields must therefore be
     // assigned first, because subclass overrides of getBaseComponent read them through the
     // getters.
     add(getBaseComponent());
   }

   /**
    * Abstract method for initializing the specific IF_ component for the concrete sub-class
    * @return the initialized IF_ component instance
    */
   protected abstract Component getBaseComponent();

   /**
    * This method is called when the cell value is changed (in the UI). It uses the new value to update the
    * current grid item using the attribute for the current column, and posts a {@link CrudGridItemChangeEvent}
    * to the application's event bus.
    */
   protected void refreshItem(Object newValue)
   {
     try
     {
       // callSetter logs and swallows its own failures, so the change event below is still posted
       // when the property could not be written.
       gridItem.callSetter(columnKey, newValue);
       // The event carries this cell's own bean instance rather than a copy, so listeners see the
       // value just written.
       ApplicationService.getCurrent().getEventBus().post(new CrudGridItemChangeEvent<CGBT>(gridItem));
     }
     catch(Exception ex)
     {
       getLogger().log(Level.SEVERE, 
                       String.format("%s#refreshItem: could not propagate value from base component to the bean for component id:%s and column key:%s", 
                       this.getClass().getSimpleName(), 
                       getComponentId(),
                       getColumnKey()), ex);
     }
   }

   /**
    * This method handles cell comparison at the most basic level.
    * 
    * @param obj another cell
    * @return true if the cell models are equal
    */
   @Override
   public boolean equals(Object obj)
   {
     if (this == obj)
     {
         return(true);
     }
     if (obj == null || getClass() != obj.getClass())
     {
         return(false);
     }
     CrudComponentCell<?> that = (CrudComponentCell<?>) obj;
     // Cells compare by their grid item only. Two cells of different columns over the same row
     // therefore compare equal, whatever their column key or component id.
     return(Objects.equals(gridItem, that.gridItem));
   }

   /**
    * Calculates a default hashcode based on the cell model
    */
   @Override
   public int hashCode()
   {
     // This must stay in step with equals: both depend on gridItem alone.
     return(Objects.hash(gridItem));
   }

   /*
    *  Getters used by the sub classes
    */

   protected final CGBT getGridItem()
   {
     return(gridItem);
   }

   protected final String getComponentId()
   {
     return(componentId);
   }

   protected final String getColumnKey()
   {
     return(columnKey);
   }
}
