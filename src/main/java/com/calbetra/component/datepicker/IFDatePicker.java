package com.calbetra.component.datepicker;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValidation;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.filter.FieldFilter;
import com.calbetra.fk.model.filter.FilterFactory;
import com.calbetra.fk.core.model.DateFilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.i18n.LocaleChangeEvent;
import com.vaadin.flow.i18n.LocaleChangeObserver;
import com.vaadin.flow.shared.Registration;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

/**
 * IF_ custom date implementation on top of Vaadin DatePicker.
 */
public final class IFDatePicker extends DatePicker
  implements IFHasEntity, IFHasValue, IFHasValidation, Loggable, LocaleChangeObserver
{
  private static final long serialVersionUID = -9144813224026076573L;

  /*
   * Attributes required for a ModelEntity component.
   */
  private final String modelId;
  /**
   * Kept so that onDetach can restore the context the picker was created with.
   */
  private final String initialValueContext;
  private String valueContext;
  private String valueContextOperation;
  private ModelEntity modelEntity;
  private Registration defaultBlurListener;
  private FieldFilter filter;
  /**
   * Transient: this is rebuilt from the picker value on every client blur. It is not serialized
   * and is null after deserialization until the next blur.
   */
  private transient Calendar valueForModel;

  private final boolean withDefaultLabel;
  private ModelEntityPresenter entityPresenter;
  private boolean validationStatus;
  private String validationMessage;

  /**
   * Single attribute constructor for deploying this module.
   * 
   * @param modelId
   *          model entity identifier.
   */
  public IFDatePicker(String modelId)
  {
    this(modelId, true);
  }

  /**
   * Constructor that adds the ability to mask the update of the default label with the model entity title.
   * 
   * @param modelId
   *          model entity identifier.
   * @param withDefaultLabel
   *          true if we use the model entity title for the default label, or false otherwise.
   */
  public IFDatePicker(String modelId, boolean withDefaultLabel)
  {
    /*
     * Initialize the model identification and the validation state.
     */
    this.modelId = modelId;
    this.withDefaultLabel = withDefaultLabel;
    // The picker starts out valid, with an empty message.
    this.validationStatus = true;
    this.validationMessage = "";

    /*
     * Alternative componente initialization.
     */
    setId(modelId);
    setWeekNumbersVisible(true);
    setClearButtonVisible(true);

    /*
     * Create the presenter that links this component to its model entity.
     */
    entityPresenter = new ModelEntityPresenter(this);

    /*
     * Store the initial value context for the component for clean-up purposes.
     */
    initialValueContext = getEntityPresenter().getDefaultContextAsString();

    // The presenter must already exist here because the initial context is taken from it.
    // setValueContext also writes the valueContext element attribute.
    setValueContext(this.initialValueContext);
  }

  @Override
  public Object getValueForModel()
  {
    // This is the Calendar captured on the last client blur, not the current picker value. It is
    // null until the first such blur.
    return(this.valueForModel);
  }

  private void setValueForModel(Calendar calendar)
  {
    this.valueForModel = calendar;
  }

  @Override
  public Object getComponentValue()
  {
    // This returns the picker's LocalDate, whereas getValueForModel returns a Calendar.
    return (this.getValue());
  }

  @Override
  public void setComponentValue(Object value)
  {
    // null clears the picker. Any other value must be a Calendar, or the cast throws.
    if (value == null)
    {
      this.setValue(getEmptyValue());
    }
    else
    {
      this.setValue(IFComponentUtil.calendarToLocalDate((Calendar) value));
    }
  }

  @Override
  public String getModelId()
  {
    return (modelId);
  }

  /**
   * @return the modelContext
   */
  @Override
  public ModelContext getCurrentModelContext()
  {
    // Before the first update the model entity is null, so the presenter's default context is used
    // instead.
    return(modelEntity == null ? getEntityPresenter().getDefaultContext() : modelEntity.getReference().getContext());
  }

  @Override
  public ModelReference getModelReference()
  {
    return(modelEntity == null ? getEntityPresenter().getModelReference(getModelId(), getCurrentModelContext()) : 
                                 modelEntity.getReference());
  }

  @Override
  public String getValueContext()
  {
    return (valueContext);
  }

  @Override
  public void setValueContext(String valueContext)
  {
    this.valueContext = valueContext;
    // The element attribute always mirrors the field.
    setValueContextAttribute(valueContext);
  }

  @Override
  public String getValueContextOperation()
  {
    return (valueContextOperation);
  }

  @Override
  public void setValueContextOperation(String valueContextOperation)
  {
    this.valueContextOperation = valueContextOperation;
  }

  @Override
  public ModelEntity getModelEntity()
  {
    return (this.modelEntity);
  }

  public FieldFilter getFilter()
  {
    return (this.filter);
  }

  protected void setFilter(FilterSpec filterSpec)
  {
    // The filter is built with the locale in effect now. localeChange does not rebuild it.
    filter = FilterFactory.getInstance().createFilter(filterSpec, getLocale());
  }

  @Override
  public void setDefaultLabel(String defaultLabel)
  {
    super.setLabel(defaultLabel);
  }

  @Override
  public boolean isWithDefaultLabel()
  {
    return (withDefaultLabel);
  }

  /**
   * @return current validation status
   */
  @Override
  public final boolean getValidationStatus()
  {
    return (validationStatus);
  }

  /**
   * @return current validation message
   */
  @Override
  public final String getValidationMessage()
  {
    return (this.validationMessage);
  }

  @Override
  public void update(ModelChange change)
  {
    // change must be a ModelEntity. Any exception, including from this cast, ends the update at
    // the failing step: earlier steps stay applied and the error is logged.
    try
    {
      /*
       * Set the new model value to the component.
       */
      modelEntity = (ModelEntity) change;
      
      /*
       * Update component filter with the one provided in the model entity remotely updated.
       */
      setFilter(getModelEntity().getFilterSpec());

      /*
       * Update the component with all the model entity attributes. Careful here with the order of the filter and value setting. In
       * principle, I would start with the filter, which will set the value. This is because the value may not be destroyed by filter
       * updates.
       * 
       * I think in this case it would be useful to set the maxlength of datePickerElement and use a filtering pattern
       */
      setComponentValue(getModelEntity().getValue());
      setVisible(getModelEntity().isVisible());
      setEnabled(getModelEntity().isEnabled());

      /*
       * Update the editable/read-only attribute.
       */
      if (!getModelEntity().isEditable())
      {
        setReadOnly(true);
      }
      else
      {
        setReadonly(false);
      }
      setRequired(getModelEntity().isRequired());
      
      /*
       * Extract max and min
       */
      FilterSpec filterSpec = ((ModelEntity) change).getFilterSpec();
      // Only a DateFilterSpec carries date bounds. Any other spec, or null, leaves the previous
      // min and max in place and is logged.
      if(filterSpec instanceof DateFilterSpec)
      {
        setMin(IFComponentUtil.calendarToLocalDate(((DateFilterSpec)filterSpec).getMinValue()));
        setMax(IFComponentUtil.calendarToLocalDate(((DateFilterSpec)filterSpec).getMaxValue()));
      }
      else
      {
        getLogger().log(Level.SEVERE, 
                        String.format("%s#update: error trying to set max and min to current component:%s from a model entity which is not of type EntityTypeDate: %s", 
                                      this.getClass().getSimpleName(),
                                      this,
                                      filterSpec));
      }
    }
    catch (Exception exception)
    {
      getLogger().log(Level.SEVERE, 
                      String.format("%s#update: error updating component:%s", 
                                    this.getClass().getSimpleName(),
                                    this), exception);
    }
  }

  @Subscribe
  public final void onModelUpdateResponse(ValidationOutcome validationOutcome)
  {
    // Every picker on the bus receives every ValidationOutcome. Only outcomes whose source has the
    // same model id and context as this picker are handled.
    IFHasEntity eventSource = (IFHasEntity) validationOutcome.getValue().getContext().getComponent().get();
    if (Objects.equals(getModelId(), eventSource.getModelId())
      && Objects.equals(getCurrentModelContext(), eventSource.getCurrentModelContext()))
    {
      if (validationOutcome.getResult().isError())
      {
        // On an error with getValid true, the field is first reset to the model's stored value.
        // With getValid false, the entered value is kept. In both cases the picker is then marked
        // invalid.
        if (validationOutcome.getValid())
        {
          try
          {
            setComponentValue(getModelEntity().getValue());
          }
          catch (ModelContextException mce)
          {
            getLogger().log(Level.SEVERE,
                            String.format("%s#onModelUpdateResponse: error reseting component: %s to old value from model", 
                                          this.getClass().getSimpleName(),
                                          this), mce);
          }
        }
        setValidationStatus(false, validationOutcome.getResult().getErrorMessage());
      }
      else
      {
        // Success clears the stored message.
        setValidationStatus(true, "");
      }
    }
  }
  
  @Subscribe
  public final void onModelReplacedEvent(Sentinel sentinel)
  {
    // Any Sentinel posted on the bus causes a full reconnect, without checking which model it
    // concerns.
    reconnect();
  }
  
  @Override
  public final void reconnect()
  {
    // Only an attached picker reconnects; a detached one connects again through onAttach.
    if(getUI().isPresent())
    {
      // clean runs first so that listeners and bus registrations are not doubled.
      clean();
      connect(getUI().get());
    }
  }

  /**
   * Register this component in the {@link ApplicationService} to receive the configuration objects sent by the main server side
   * services. 
   */
  @Override
  protected void onAttach(AttachEvent event)
  {
    super.onAttach(event);
    connect(event.getUI());
  }

  /**
   * Removes the references to this component from the {@link ApplicationService} event bus and restores the initial
   * value context.
   */
  @Override
  protected void onDetach(DetachEvent event)
  {
    // clean resolves this UI's bus through getUI, so it runs before super.onDetach. The context is
    // reset so that a reattached picker starts from its initial context.
    clean();
    setValueContext(initialValueContext);
    super.onDetach(event);
  }
  
  public void localeChange(LocaleChangeEvent event)
  {
    // Only the calendar texts follow the new locale; the filter keeps its old one.
    setI18n(getI18nProperties(event.getLocale()));
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("IFDatePicker [modelId=");
    builder.append(getModelId());
    builder.append(", initialValueContext=");
    builder.append(initialValueContext);
    builder.append(", valueContext=");
    builder.append(getValueContext());
    builder.append("]");
    return builder.toString();
  }

  private DatePicker.DatePickerI18n getI18nProperties(Locale locale)
  {
    // Calendar numbers SUNDAY as 1 through SATURDAY as 7, while the picker counts from 0 for
    // Sunday. The -1 maps MONDAY (2) to 1, for example. The list keys hold comma-separated
    // translations split with the surrounding spaces trimmed, so "Jan, Feb ,Mar" becomes [Jan,
    // Feb, Mar]. DatePickerI18n expects twelve month names and seven weekdays starting with
    // Sunday.
    return(new DatePicker.DatePickerI18n()
           .setCalendar(getTranslation("ifdatepicker.i18n.calendar", locale))
           .setCancel(getTranslation("ifdatepicker.i18n.cancel", locale))
           .setClear(getTranslation("ifdatepicker.i18n.clear", locale))
           .setFirstDayOfWeek(Calendar.getInstance(locale).getFirstDayOfWeek() - 1)
           .setMonthNames(Arrays.asList(getTranslation("ifdatepicker.i18n.monthnames", locale).split("\\s*,\\s*")))
           .setToday(getTranslation("ifdatepicker.i18n.today", locale))
           .setWeek(getTranslation("ifdatepicker.i18n.week", locale))
           .setWeekdays(Arrays.asList(getTranslation("ifdatepicker.i18n.weekdays", locale).split("\\s*,\\s*")))
           .setWeekdaysShort(Arrays.asList(getTranslation("ifdatepicker.i18n.weekdaysshort", locale).split("\\s*,\\s*"))));
  }
  
  private final void connect(UI ui)
  {
    /*
     * Initialize the translations for the locale of the current UI.
     */
    setI18n(getI18nProperties(ui.getLocale()));
    
    /*
     * Creating a new presenter must be only for the case this is the first time this component is connected to a 
     * client (UI), or a new instance of the client is detached and attached again to the current UI.
     * In both cases new entities should be created and there should be no cleanup.
     */
    if(getEntityPresenter() == null)
    {
      // clean sets the presenter to null, so a reconnect or reattach creates a fresh one here. The
      // first attach reuses the presenter made in the constructor.
      this.entityPresenter = new ModelEntityPresenter(this);
    }
    
    // The presenter runs now under this UI's session lock, before it is registered for bus events.
    ui.accessSynchronously(getEntityPresenter());
    // Registration uses the current ApplicationService, while clean unregisters through getForUi
    // with the UI id. Both must resolve to the same bus.
    ApplicationService.getCurrent().getEventBus().register(getEntityPresenter());
    ApplicationService.getCurrent().getEventBus().register(this);
    // The handle is kept so that clean can remove this listener. Without it, every reconnect would
    // add one more blur listener.
    defaultBlurListener = addBlurListener((BlurNotifier.BlurEvent<DatePicker> event) ->
    {
      // Only a user blur on an enabled, editable picker posts a value. Values set from the model
      // in update never post back.
      if(event.isFromClient() && isEnabled() && !isReadOnly())
      {
        setValueForModel(IFComponentUtil.localDateToCalendar(getValue(), getLocale()));
        // The Calendar, not the LocalDate, is posted together with a ValueContext for this picker.
        // The ValidationOutcome that comes back is matched in onModelUpdateResponse.
        ApplicationService.getCurrent().getEventBus().post(new BinderValue(getValueForModel(), new ValueContext(IFDatePicker.this)));
      }
    });
  }

  private final void clean()
  {
    // The blur listener is removed first, so no blur can post while the presenter is being
    // released.
    if (defaultBlurListener != null)
    {
      defaultBlurListener.remove();
    }
    
    if (getEntityPresenter() != null)
    {
      try
      {
        // getUI().get() throws when the picker is not attached. The catch logs this, and finally
        // still drops the presenter so that the next connect creates a new one.
        getEntityPresenter().dispose(getUI().get().getUIId());
        ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(getEntityPresenter());
      }
      catch(Exception ex)
      {
        getLogger().log(Level.WARNING, "#clean:", ex);
      }
      finally
      {
        entityPresenter = null;
      }
    }    
    try
    {
      // This picker is unregistered in its own try, so a failure with the presenter does not leave
      // it subscribed.
      ApplicationService.getForUi(getUI().get().getUIId()).getEventBus().unregister(IFDatePicker.this);
    }
    catch(Exception ex)
    {
      getLogger().log(Level.WARNING, "#clean:", ex);
    }
  }

  private final void setValidationStatus(boolean status, String statusMessage)
  {
    if (status)
    {
      this.validationStatus = status;
      this.validationMessage = statusMessage;
      // On success, a required picker keeps its current invalid state, and its error message is
      // not cleared.
      if (!isRequired())
      {
        setInvalid(false);
      }
    }
    else
    {
      this.validationStatus = status;
      // On failure the picker shows the message and also keeps it for getValidationMessage.
      this.setInvalid(true);
      this.setErrorMessage(statusMessage);
      this.validationMessage = statusMessage;
    }
  }

  private final ModelEntityPresenter getEntityPresenter()
  {
    return (this.entityPresenter);
  }
  
  private final void setValueContextAttribute(String valueContext)
  {
    getElement().setAttribute("valueContext", valueContext);
  }

}
