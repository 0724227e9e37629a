/*
 * Base for text areas bound to a model entity by model id, leaving the parsing of typed text and
 * the display of model values to subclasses. The constructor builds a ModelEntityPresenter; attach
 * runs it under the UI lock, registers it and the field on the application event bus and adds a
 * blur listener, while detach removes all three and restores the initial value context. Model
 * updates arrive through update, which rebuilds the field filter and copies the visible, enabled,
 * editable and required flags. On a client blur the subclass's parseFieldText fills valueForModel,
 * which is posted as a BinderValue. The matching ValidationOutcome comes back through
 * onModelUpdateResponse and sets the invalid state and message.
 */
package com.calbetra.component.textarea;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValidation;
import com.calbetra.component.IFHasValue;
import com.calbetra.component.html.IFEnumLabel;
import com.calbetra.component.server.ModelEntityPresenter;
import com.calbetra.fk.model.filter.FieldFilter;
import com.calbetra.fk.model.filter.FilterFactory;
import com.calbetra.fk.model.entity.FilterSpec;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.Sentinel;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

/**
 * The stylesheet is registered as a theme module for vaadin-text-area elements.
 */
@CssImport(value="./iffc2-vaadin-frontend/styles/components/vaadin-text-area.css", themeFor="vaadin-text-area")
public abstract class IFAbstractTextArea extends TextArea
	implements IFHasEntity, IFHasValue, IFHasValidation, Loggable
{
	private static final long serialVersionUID = -6791438276284990006L;
	private String modelId;
	private final String initialValueContext;
	private String valueContext;
	private String valueContextOperation;
	
	private ModelEntity modelEntity;
	private Registration defaultBlurListener;
	private FieldFilter filter;
	/**
	 * Set by subclasses in parseFieldText and posted on blur; being transient, it is not
	 * serialized with the component.
	 */
	private transient Object valueForModel;
	private final boolean withDefaultLabel;

	private ModelEntityPresenter entityPresenter;
	
	/**
	 * A field starts out valid with an empty message until a validation outcome says otherwise.
	 */
	private boolean validationStatus=true;
	private String validationMessage="";

	protected IFAbstractTextArea(String modelId)
	{
		this(modelId, true);
	}
	
	protected IFAbstractTextArea(String modelId, boolean withDefaultLabel)
	{
		super();
		this.withDefaultLabel=withDefaultLabel;
		this.modelId = modelId;		
		this.setId(modelId);
		// The value syncs on blur, the same moment the blur listener added in connect parses and
		// posts the text.
		this.setValueChangeMode(ValueChangeMode.ON_BLUR);

		this.entityPresenter = new ModelEntityPresenter(this);

		// Taken from the presenter, which therefore has to exist first, and remembered so onDetach
		// can restore it.
		this.initialValueContext = this.getEntityPresenter().getDefaultContextAsString();
		this.setValueContext(this.initialValueContext);
	}

	/* IFHasValue implementation */

	@Override
	public abstract void setComponentValue(Object object);

	@Override
	public Object getValueForModel()
	{
		return this.valueForModel;
	}

	protected final void setValueForModel(Object valueForModel)
	{
		this.valueForModel = valueForModel;
	}

	/* IFHasEntity implementation */

	protected abstract void parseFieldText();

	@Override
	public String getModelId()
	{
		return this.modelId;
	}

	@Override
	public String getValueContext()
	{
		return valueContext;
	}

	@Override
	public void setValueContext(String valueContext)
	{
		this.valueContext = valueContext;
		setValueContextAttribute(valueContext);
	}
	

	@Override
	public String getValueContextOperation()
	{
		return valueContextOperation;
	}

	@Override
	public void setValueContextOperation(String valueContextOperation)
	{
		this.valueContextOperation = valueContextOperation;
	}

	@Override
	public ModelContext getCurrentModelContext()
	{
		// Before the first update delivers an entity, the presenter's default context is used.
		return (this.modelEntity == null) ? this.getEntityPresenter().getDefaultContext()
				: this.modelEntity.getReference().getContext();
	}

	@Override
	public ModelReference getModelReference()
	{
		return (this.modelEntity == null)
				? this.getEntityPresenter().getModelReference(this.getModelId(), this.getCurrentModelContext())
				: this.modelEntity.getReference();
	}
	

	@Override
	public ModelEntity getModelEntity()
	{
		return this.modelEntity;
	}
	
	@Override
	public Locale getLocale()
	{
		return super.getLocale();
	}

	public FieldFilter getFilter()
	{
		return filter;
	}

	protected void setFilter(FilterSpec filterSpec)
	{
		// Built from the spec and the current locale; update calls this on every model change,
		// replacing the previous filter.
		this.filter = FilterFactory.getInstance().createFilter(filterSpec, this.getLocale());
	}
	
	@Override
	public boolean isWithDefaultLabel()
	{
		return this.withDefaultLabel;
	}
	
	@Override
	public void setDefaultLabel(String label)
	{
		super.setLabel(label);
	}
	
	/* IfHasValidation implementation */
	
	@Override
	public final boolean getValidationStatus()
	{
		return this.validationStatus;
	}
	
	@Override
	public final String getValidationMessage()
	{
		return this.validationMessage;
	}

	/* ModelEntity updates */

	@Override
	public void update(ModelChange change)
	{
		try
		{
			this.modelEntity = (ModelEntity) change;
			// Runs before the subclass's part of update, so the new filter is already in place
			// when the model value is displayed.
			this.setFilter(this.getModelEntity().getFilterSpec());
			this.setVisible(this.getModelEntity().isVisible());
			this.setEnabled(this.getModelEntity().isEnabled());
			// A non-editable entity makes the field read-only; an editable one clears the flag.
			if( !this.getModelEntity().isEditable())
			{
				setReadOnly(true);
			} else
			{
				this.setReadonly(false);
			}
			this.setRequired(this.getModelEntity().isRequired());
		} catch(Exception e)
		{
			this.getLogger().log(Level.SEVERE, String.format("Error updating field:%s", this.getModelId()), e);
		}
	}

	/* model events handlers */
	
	@Subscribe
	public final void onModelUpdateResponse(ValidationOutcome outcome)
	{
		// The outcome's value context must hold a component implementing IFHasEntity, from which
		// the originating field is read.
		IFHasEntity entity = (IFHasEntity) outcome.getValue().getContext().getComponent().get();
		
		// Every registered field receives every outcome, so outcomes for another model id or
		// context are dropped; two fields with the same id in different contexts each react only
		// to their own.
		if(	Objects.equals(this.getModelId(), entity.getModelId()) == false ||
			Objects.equals(this.getCurrentModelContext(), entity.getCurrentModelContext()) == false)
		{
			return;
		}
		
		if(outcome.getResult().isError())
		{
			// An error with the valid flag set reverts the displayed text to the value the model
			// still holds; otherwise the user's text stays.
			if (outcome.getValid()) {
				try
				{
					setComponentValue(this.getModelEntity().getValue());
				} catch(ModelContextException e)
				{
					getLogger().log(Level.SEVERE,
							String.format("%s#onModelUpdateResponse: error reseting component: %s to old value from model",
									this.getClass().getSimpleName(), this),
							e);
				}
			}
			// The field is marked invalid with the error message in both error cases.
			setValidationStatus(false, outcome.getResult().getErrorMessage());
		} else
		{
			setValidationStatus(true, "");
		}
	}
	
	@Subscribe
	public final void onModelReplacedEvent(Sentinel sentinel)
	{
		this.reconnect();
	}
	
	@Override
	public final void reconnect()
	{
		if(this.getUI().isPresent())
		{
			this.clean();
			this.connect(this.getUI().get());
		}
	}

	/**
	 * Any existing prefix is removed before an IFEnumLabel for the given model id takes its place.
	 */
	public final void setPrefixComponent(String labelModelId)
	{
		if(this.getPrefixComponent()!=null)
		{
			this.remove(this.getPrefixComponent());
		}
		this.setPrefixComponent(new IFEnumLabel(labelModelId));
	}

	/* component lifecycle events */

	@Override
	protected void onAttach(AttachEvent event)
	{
		super.onAttach(event);
		this.connect(event.getUI());
	}
	
	@Override
	protected void onDetach(DetachEvent event)
	{
		this.clean();
		
		// Restored so a re-attached field starts again from the default context.
		this.setValueContext(this.initialValueContext);
		
		super.onDetach(event);
	}

	/* private methods */

	protected final String getInitialValueContext()
	{
		return this.initialValueContext;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("IFAbstractTextArea [modelId=");
		builder.append(this.getModelId());
		builder.append(", initialValueContext=");
		builder.append(this.initialValueContext);
		builder.append(", valueContext=");
		builder.append(getValueContext());
		builder.append("]");
		return builder.toString();
	}

	private final void connect(UI ui)
	{
		if(this.getEntityPresenter()==null)
		{
			this.entityPresenter=new ModelEntityPresenter(this);
		}

		// Both the presenter and the field are registered here; clean unregisters both.
		ui.accessSynchronously(this.getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(this.getEntityPresenter());
		ApplicationService.getCurrent().getEventBus().register(this);
		// The registration is kept so clean can remove it; without that, each reconnect would add
		// another blur listener.
		this.defaultBlurListener = this.addBlurListener(event -> {
			// Only blurs from the browser are handled, and disabled or read-only fields post
			// nothing.
			if(event.isFromClient() == true)
			{
				if(this.isEnabled()==true && this.isReadOnly()==false)
				{
					this.parseFieldText();
					
					/* post the parsed value together with this component as its value context */

					ApplicationService.getCurrent().getEventBus().post(new BinderValue(this.getValueForModel(), new ValueContext(this)));
				}
			}
		});
	}
	
	private final void clean()
	{
		if(this.defaultBlurListener != null)
		{
			this.defaultBlurListener.remove();
		}
		
		if(this.entityPresenter != null)
		{
			// The presenter is cleared in finally, so the next connect builds a new one even if
			// dispose or unregister failed.
			try
			{
				this.entityPresenter.dispose(this.getUI().get().getUIId());
				ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this.entityPresenter);
			} catch(Exception e)
			{
				this.getLogger().log(Level.WARNING, "#clean:", e);
			}
			finally
			{
				this.entityPresenter=null;
			}
		}
		
		try
		{
			// Unregistering uses the bus of this UI; Guava throws if the field is not registered
			// there, which is logged rather than breaking detach.
			ApplicationService.getForUi(this.getUI().get().getUIId()).getEventBus().unregister(this);
		} catch(Exception e)
		{
			this.getLogger().log(Level.WARNING, "#clean:", e);
		}
	}
	
	private final void setValidationStatus(boolean validationStatus, String validationMessage)
	{
		// On success the invalid flag is cleared only for optional fields, so a required field
		// keeps its current invalid state, and the displayed error message is left as it was.
		if(validationStatus)
		{
			this.validationStatus=validationStatus;
			this.validationMessage=validationMessage;
			
			if(this.isRequired()==false)
			{
				this.setInvalid(false);
			}
		} else
		{
			// On failure the field is always marked invalid and shows the given message.
			this
			.validationStatus=validationStatus;
			this.setInvalid(true);
			this.setErrorMessage(validationMessage);
			this
			.validationMessage=validationMessage;
		}
	}
	
	private final ModelEntityPresenter getEntityPresenter()
	{
		return this.entityPresenter;
	}
	
	private final void setValueContextAttribute(String value)
	{
		this.getElement().setAttribute("valueContext", value);
	}
}
