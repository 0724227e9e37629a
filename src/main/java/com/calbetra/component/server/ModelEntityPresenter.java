package com.calbetra.component.server;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.dialog.ConfirmDialogNopEvent;
import com.calbetra.component.dialog.IFAlertDescriptorConfirmDialog;
import com.calbetra.fk.events.AbstractModelAccessor;
import com.calbetra.fk.events.BinderValue;
import com.calbetra.fk.events.BindingValue;
import com.calbetra.fk.events.BoundValue;
import com.calbetra.fk.events.ModelEntityBinding;
import com.calbetra.fk.events.ModelEntityContext;
import com.calbetra.fk.events.ValidationOutcome;
import com.calbetra.fk.events.ValueWrapper;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.alert.message.Message;
import com.calbetra.fk.model.alert.message.ValidationMessage;
import com.calbetra.fk.model.binding.ActionNotice;
import com.calbetra.fk.model.binding.ConfirmationRule;
import com.calbetra.fk.model.binding.InfoRule;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;
import com.calbetra.fk.model.entity.ModelEntity;
import com.calbetra.fk.model.entity.ModelReference;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.model.validation.ValidationException;
import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.impl.observer.ModelObserver;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.server.Command;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Server-side presenter that connects an IFHasEntity component to its model
 * entity and handles the model update events addressed to that component.
 */

public class ModelEntityPresenter extends AbstractModelAccessor implements Command, ModelObserver {

	private static final long serialVersionUID = 4777235284242722209L;

	private final IFHasEntity sourceComponent;
	private final String uuid;

	public ModelEntityPresenter(IFHasEntity component) {

		super();

		if (component == null)
			throw new IllegalArgumentException(
				String.format("%s#: cannot link this entity presenter for a null Component", getClass().getSimpleName()));

		// A fresh random id per instance makes equals and hashCode differ for two presenters of
		// the same component, so each instance is its own observer entry.
		this.uuid = UUID.randomUUID().toString();
		this.sourceComponent = component;
	}

	public final IFHasEntity getSourceComponent() {
		return sourceComponent;
	}

	@Override
	public int hashCode() {

		// The hash reads the component's current model id and value context, so these must not
		// change while the presenter sits in a hash-based collection.
		return Objects.hash(sourceComponent.getClass().getName(), sourceComponent.getModelId(),
				sourceComponent.getValueContext(), uuid);
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		ModelEntityPresenter other = (ModelEntityPresenter) obj;
		return Objects.equals(sourceComponent.getClass().getName(), other.getSourceComponent().getClass().getName())
				&& Objects.equals(sourceComponent.getModelId(), other.sourceComponent.getModelId())
				&& Objects.equals(sourceComponent.getValueContext(), other.sourceComponent.getValueContext())
				&& Objects.equals(uuid, other.uuid);
	}

	@Override
	public void execute() {
		// Registers before the first connect; addModelListener first removes any earlier
		// registration of this presenter, so calling execute again re-registers instead of adding
		// a second entry.
		addModelListener(this);
		connectComponent(getSourceComponent());
	}

	/**
	 * Updates the source component when one of the changed model references
	 * has the same model id.
	 * 
	 * @param e
	 *            the event carrying the changed model references.
	 */
	@Override
	public void modelChanged(ComponentUpdateEvent e) {

		Collection<ModelReference> references = e.getReferences();

		// No references, or an empty collection, leaves the component untouched.
		if ((references == null) || (references.isEmpty()))
			return;

		for (ModelReference ref : references) {
			// Every reference with a matching model id triggers an update, so two matching
			// references update the component twice.
			if (ref.getModelId().equals(getSourceComponent().getModelId())) {

				try {
					updateComponent(getSourceComponent(),
							getModelEntity(ApplicationService.getCurrent().getCurrentModel(), ref));
				} catch (ModelContextException mc) {
					getLogger().log(Level.SEVERE, String.format("%s#modelChanged: error in updating component:%s",
							getClass().getSimpleName(), getSourceComponent()), mc);
				}
			}
		}
	}

	/**
	 * Component-specific update. Extracts from model the value to be display by
	 * this component.
	 * 
	 * @param component
	 * @param refChange
	 */
	@SuppressWarnings("rawtypes")
	protected void updateComponent(final IFHasEntity component, ModelChange refChange) {

		// Logs and returns without touching the component.
		if ((component == null) || (refChange == null)) {
			getLogger()
					.log(Level.SEVERE,
							String.format(
									"%s#updateComponent: Component or entity is null: component:%s - entity:%s",
									getClass().getSimpleName(), component, refChange));
			return;
		}

		// The model context of the changed entity:
		ModelContext targetModelContext = refChange.getReference().getContext();

		ActiveModel model;

		try {

			model = ApplicationService.getCurrent().getCurrentModel();

			// The raw value context is resolved against the model before the reference lookup, as
			// in connectComponent.
			String valueContext = getComponentContext(model, component.getValueContext());

			ModelReference ref = getModelReference(model, component.getModelId(), valueContext,
					component.getValueContextOperation());

			// The model context of this component:
			if (targetModelContext.equals(ref.getContext())) {
				// Applies only when the changed entity's context equals the component's resolved
				// context; a change to the same model id in another context is ignored.
				component.update(refChange);

				// Label failures are caught here so they are only logged and the update already
				// applied above stays in place.
				try {

					if (component.isWithDefaultLabel())
						component.setDefaultLabel(getEntityLabel(ApplicationService.getCurrent().getCurrentModel(),
								component.getModelId(), component.getValueContext(), component.getLocale()));
					else
						component.setAriaLabel(getEntityLabel(ApplicationService.getCurrent().getCurrentModel(),
								component.getModelId(), component.getValueContext(), component.getLocale()));
				} catch (Exception ex) {
					getLogger().log(
							Level.SEVERE,
							String.format(
									"%s#updateComponent: cannot obtain label for component:%s and model id:%s:",
									getClass().getSimpleName(), component, component.getModelId()), ex);
				}
			}

		} catch (IllegalArgumentException il) {
			getLogger().log(
					Level.SEVERE,
					String.format("%s#updateComponent: component:%s - entity:%s", getClass().getSimpleName(),
							component, refChange), il);
		}

		catch (ModelContextException ne) {
			getLogger().log(
					Level.SEVERE,
					String.format("%s#updateComponent: component:%s - entity:%s", getClass().getSimpleName(),
							component, refChange), ne);
		}

	}

	/**
	 * Connect this component to the current data entity. Also defines a label
	 * for this component.
	 * 
	 * @param component
	 *            input component
	 */
	@SuppressWarnings("rawtypes")
	protected void connectComponent(final IFHasEntity component) {

		String modelId = component.getModelId();

		String valueContext = component.getValueContext();

		// Without a model id nothing is looked up and the component keeps its current state.
		if (modelId == null) {
			getLogger().log(Level.SEVERE, String.format(
					"%s#connectComponent: cannot connect component:%s -> modelId is null",
					getClass().getSimpleName(), component));
			return;
		}

		try {

			ActiveModel currentModel = ApplicationService.getCurrent().getCurrentModel();

			valueContext = getComponentContext(currentModel, valueContext);

			ModelReference ref = getModelReference(currentModel, modelId, valueContext,
					component.getValueContextOperation());
			// A null reference leaves the component unchanged and logs nothing.
			if (ref != null) {
				ModelChange entity = getModelEntity(currentModel, ref);

				if (entity != null) {

					try {

						// Unlike updateComponent, the label is set before the value; the value is
						// still applied if labelling fails.
						if (component.isWithDefaultLabel())
							component.setDefaultLabel(getEntityLabel(currentModel, component.getModelId(),
									component.getValueContext(), component.getLocale()));
						else
							component.setAriaLabel(getEntityLabel(currentModel, component.getModelId(),
									component.getValueContext(), component.getLocale()));

					} catch (Exception ex) {
						getLogger().log(
								Level.SEVERE,
								String.format(
										"%s#connectComponent: cannot obtain label for component:%s and model id:%s:",
										getClass().getSimpleName(), component, component.getModelId()), ex);
					}

					component.update(entity);

				} else
					getLogger().log(
							Level.SEVERE,
							String.format("%s#connectComponent: cannot obtain model entity for component:%s",
									getClass().getSimpleName(), component));
			}

		} catch (ModelContextException mc) {
			getLogger().log(
					Level.SEVERE,
					String.format("%s#connectComponent: invalid context for modelId:%s", getClass().getSimpleName(),
							modelId), mc);
		}

		catch (IllegalArgumentException il) {
			// valueContext holds the resolved context here, or the raw one if resolving it threw.
			getLogger().log(
					Level.SEVERE,
					String.format("%s#connectComponent: error connecting %s with value context %s.",
							getClass().getSimpleName(), modelId, valueContext), il);
		}
	}

	/**
	 * Listener to the event of request to update model. This event is passed to
	 * this ModelEntityPresenter -if the component for which the data update is
	 * requested- has the same Fk model reference and modelId as the source
	 * component.
	 * 
	 * BinderValue signals a request to update the model based on a triggering
	 * action on the UI.
	 * 
	 * @param value
	 */
	@Subscribe
	public final void onRequestModelUpdate(BinderValue value) {

		// If this event is intended for this Component:
		if (!checkIfUpdateIsForMe(value.getContext()))
			return;

		// Read the current value of the field; an empty string counts as no value
		try {

			// The event value wins; the field value is used only when the event carries none, and
			// an empty string counts as none. Example: event null, field "abc" gives "abc"; event
			// "x", field "abc" gives "x"; event null, field "" stays null.
			Object fieldValue = null;

			if (value.getContext().getHasValue().isPresent())
				fieldValue = value.getContext().getHasValue().get().getValue();

			if ((fieldValue != null) && (fieldValue instanceof String) && ((String) fieldValue).isEmpty())
				fieldValue = null;

			value.setValue(
					(value.getValue() == null) && (fieldValue != null) ? fieldValue : value.getValue());

			// Hands the value on to onModelUpdateConfirmation, the next step of BinderValue,
			// ValueWrapper, BindingValue or BoundValue, then ValidationOutcome.
			ApplicationService.getCurrent().getEventBus().post(new ValueWrapper(value));

		} catch (Exception e) {

			getLogger().log(
					Level.SEVERE,
					String.format(
							"%s#onRequestModelUpdate: error when verifying if the update can be propagated to model for component:%s",
							getClass().getSimpleName(), value.getContext().getComponent()), e);
		}
	}

	/**
	 * Helper function to check if model update event is addressed to this component.
	 * 
	 * @param context
	 * @return
	 */
	private final boolean checkIfUpdateIsForMe(ValueContext context) {

		// Matching is by model id and current model context, not by identity, so every presenter
		// whose component shares both handles the event. A missing context or a component that is
		// not an IFHasEntity gives false.
		boolean ok = false;

		// Process the event only if it is intended for this IFHasEntity Component:
		if ((context != null) && (context.getComponent().isPresent()
				&& context.getComponent().get() instanceof IFHasEntity)) {

			IFHasEntity targetComponent = (IFHasEntity) context.getComponent().get();

			ok = getSourceComponent().getModelId().equals(targetComponent.getModelId())
					&& getSourceComponent().getCurrentModelContext().equals(targetComponent.getCurrentModelContext());
		}

		return ok;
	}
	
	/**
	 * Listener to the event of model update confirmation. This event is listened
	 * for when the component for which the event was generated has the same Fk
	 * model reference and modelId as the source.
	 * 
	 * @param valueWrapper
	 *            -- wrapper of the BinderValue
	 */
	@SuppressWarnings("rawtypes")
	@Subscribe
	public void onModelUpdateConfirmation(ValueWrapper valueWrapper) {

		// If this update event is not intended for this Component:
		if (!checkIfUpdateIsForMe(valueWrapper.getValue().getContext()))
			return;

		// The cast holds because checkIfUpdateIsForMe accepted only IFHasEntity components; the
		// entity used is the event's component, which need not be the source component.
		IFHasEntity source = (IFHasEntity) valueWrapper.getValue().getContext().getComponent().get();

		try {

			ConfirmationRule confirmationRule;
			ModelEntity entity = (ModelEntity) source.getModelEntity();

			confirmationRule = entity.checkConfirmation(valueWrapper.getValue().getValue());

			if ((confirmationRule != null) && (confirmationRule.requiresConfirmation())) {

				// Ask for confirmation:
				AlertDescriptor descriptor = confirmationRule.getAlertDescriptor(source.getLocale());

				// The dialog is shown only with a descriptor and a set flag; otherwise the rule's
				// default answer decides, and a null default counts as false.
				if ((descriptor != null) && (valueWrapper.getValue().getFlag() == true)) {

					stopForUserInteraction(valueWrapper, descriptor);

				} else {

					final boolean defaultAnswer = Boolean.TRUE.equals(confirmationRule.getDefaultAnswer());

					ApplicationService.getCurrent().getEventBus()
							.post(new BindingValue(valueWrapper.getValue(), defaultAnswer));

				}

			} else {
				// No rule, or one not requiring confirmation, proceeds directly.
				ApplicationService.getCurrent().getEventBus()
						.post(new BindingValue(valueWrapper.getValue(), true));
			}

		} catch (Exception e) {

			getLogger().log(
					Level.SEVERE,
					String.format(
							"%s#onModelUpdateConfirmation: error when checking for confirmation if the update can be propagated to model for component:%s",
							getClass().getSimpleName(), source), e);
		}
	}

	/**
	 * Listener to the event of model update cancellation. This event is passed
	 * to the component for which the data update is cancelled.
	 * 
	 * @param valueWrapper
	 *            -- wrapper of the cancelled BinderValue
	 */
	@SuppressWarnings("rawtypes")
	@Subscribe
	public final void onCancelModelUpdate(BoundValue valueWrapper) {

		// If this update event is not intended for this Component:
		if (!checkIfUpdateIsForMe(valueWrapper.getValue().getContext()))
			return;

		IFHasEntity component = (IFHasEntity) valueWrapper.getValue().getContext().getComponent().get();
		// Redisplays the entity's value, dropping the value that was entered.
		component.update(component.getModelEntity());
	}

	/**
	 * Listener to the event of model update confirmation. This event is passed
	 * to the component for which the model update is confirmed.
	 * 
	 * @param bindingValue
	 */
	@SuppressWarnings("rawtypes")
	@Subscribe
	public final void onProceedWithModelUpdate(BindingValue bindingValue) {

		// If this update event is not intended for this Component:
		if (!(checkIfUpdateIsForMe(bindingValue.getValue().getContext())) || !(bindingValue.getFlag() == true))
			return;

		// A BindingValue whose flag is false, such as a false default answer, ends the chain above
		// without reaching this line or posting a ValidationOutcome.
		IFHasEntity component = (IFHasEntity) bindingValue.getValue().getContext().getComponent().get();

		// Starts as ok; the finally block always posts the outcome, on success or failure.
		ValidationResult validationResult = ValidationResult.ok();
		boolean generalError = false;
		try {

			InfoRule infoRule;

			infoRule = ((ModelEntity) component.getModelEntity()).propagateValue(bindingValue.getValue().getValue());

			if ((infoRule != null) && (infoRule.isApplicable())) {

				// If this is an alertable binding rule, present an info dialog:
				AlertDescriptor descriptor = infoRule.getAlertDescriptor(component.getLocale());

				// The info dialog appears only after the value was propagated, and its buttons do
				// nothing.
				if (descriptor != null) {
					new IFAlertDescriptorConfirmDialog(descriptor, new ConfirmDialogNopEvent(),
							new ConfirmDialogNopEvent(), new ConfirmDialogNopEvent(),
							component.getCurrentModelContext().getName()).open();
				}
			}

		} catch (ValidationException ve) {
			getLogger()
					.log(Level.SEVERE,
							String.format(
									"%s#onProceedWithModelUpdate: validation failed when propagating value to model for component:%s",
									getClass().getSimpleName(), component), ve);

			// generate appropriate AlertDescription to be rendered
			AlertDescriptor alertDescriptor = ApplicationService.getCurrent().getCurrentModel()
					.createAlertDescriptor(ve, component.getLocale());
			if ((alertDescriptor != null)) {

				// Messages are stripped of all HTML by the none whitelist and joined with no
				// separator. With no descriptor the outcome keeps the ok result.
				StringBuffer alertMessage = new StringBuffer();
				ValidationMessage validationMessage = alertDescriptor.getValidationMessage();
				if (validationMessage != null) {

					List<Message> messages = validationMessage.getMessages();
					for (Message message : messages) {
						// append the message after clean up
						alertMessage.append(Jsoup.clean(message.getText(), Whitelist.none()));
					}
				}
				validationResult = ValidationResult.error(alertMessage.toString());
			}

			// Only validation errors not tied to the field are flagged as general; other
			// exceptions report their message, or "" when it is null.
			if (!ve.isFieldError()) {
				generalError = true;
			}

		} catch (Exception e) {

			getLogger().log(
					Level.SEVERE,
					String.format(
							"%s#onProceedWithModelUpdate: error when propagating value to model for component:%s",
							getClass().getSimpleName(), component), e);
			validationResult = ValidationResult.error(Objects.toString(e.getMessage(), ""));

		} finally {
			ApplicationService.getCurrent().getEventBus()
					.post(new ValidationOutcome(bindingValue.getValue(), validationResult, generalError));
		}

	}

	/**
	 * Asks the user to confirm the update; confirming proceeds with the update,
	 * cancelling restores the component from the model.
	 */
	private final void stopForUserInteraction(ValueWrapper valueWrapper, AlertDescriptor descriptor) {
		// Confirming posts a BindingValue with a true flag, handled by onProceedWithModelUpdate;
		// cancelling posts a BoundValue, handled by onCancelModelUpdate.
		new IFAlertDescriptorConfirmDialog(descriptor, new BindingValue(valueWrapper.getValue(), true),
				new BoundValue(valueWrapper.getValue())).open();
	}

	/**
	 * Removes this presenter from the observers of the model of the given UI.
	 * 
	 * @param uiId
	 *            identification for the ui instance.
	 */
	public final void dispose(int uiId) {

		// Uses the given UI's model rather than the current one; without a model nothing is
		// removed.
		if (ApplicationService.getForUi(uiId).getCurrentModel() != null)
			((FkModelImpl) ApplicationService.getForUi(uiId).getCurrentModel()).getObserverRegistry()
					.removeObserver(this);
	}

	/**
	 * Listener to request on model action execution.
	 * 
	 * @param eventTarget
	 *            ModelEntityBinding
	 * 
	 */
	@Subscribe
	public final void onRequestExecuteModelAction(ModelEntityBinding eventTarget) {

		// If this update event is not intended for this Component:
		if (!checkIfUpdateIsForMe(eventTarget.getValueContext()))
			return;

		try {

			final ActiveModel model = ApplicationService.getCurrent().getCurrentModel();
			IFHasEntity component = (IFHasEntity) eventTarget.getValueContext().getComponent().get();

			AlertDescriptor descriptor = eventTarget.getEntity().getAlertDescriptor(model,
					component.getCurrentModelContext(), component.getLocale());

			ActionNotice notice = eventTarget.getEntity().getActionNotice(model, component.getCurrentModelContext());

			// An explicit descriptor wins; the action notice is used only to build one when none
			// exists.
			if (descriptor == null && notice != null) {
				descriptor = AlertDescriptorFactory.create(notice, model.getMessageSource(), component.getLocale());
			}

			ModelEntityContext modelEntityContext = new ModelEntityContext(eventTarget.getEntity(),
					eventTarget.getContexts(), eventTarget.getValueContext());

			// With a descriptor the context goes through the dialog; otherwise it is posted at
			// once.
			if (descriptor != null) {

				new IFAlertDescriptorConfirmDialog(descriptor, modelEntityContext).open();

			} else

				ApplicationService.getCurrent().getEventBus().post(modelEntityContext);

		} catch (Exception e) {
			getLogger().log(
					Level.SEVERE,
					String.format("%s#onRequestExecuteModelAction: error on executing model action for component:%s",
							getClass().getSimpleName(), eventTarget.getValueContext().getComponent()), e);
		}
	}

	/**
	 * Add a ModelObserver to the observers of the current model.
	 * 
	 * @param listener
	 */
	protected void addModelListener(ModelObserver listener) {

		// Removing first keeps a repeated registration from adding a second entry.
		removeModelListener(listener);
		((FkModelImpl) ApplicationService.getCurrent().getCurrentModel()).getObserverRegistry().addObserver(listener);
	}

	/**
	 * If a ModelObserver is registered, remove it from the event of model
	 * change.
	 * 
	 * @param listener
	 */
	protected void removeModelListener(ModelObserver listener) {
		// A null listener or no current model does nothing.
		if ((listener != null) && (ApplicationService.getCurrent().getCurrentModel() != null))
			((FkModelImpl) ApplicationService.getCurrent().getCurrentModel()).getObserverRegistry()
					.removeObserver(listener);

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ModelEntityPresenter [modelId=");
		builder.append(sourceComponent.getModelId());
		builder.append(", uuid=");
		builder.append(uuid);
		builder.append("]");
		return builder.toString();
	}
	

	/**
	 * Obtain ModelReference element based on model id and value context. It will use the current model.
	 * 
	 * @param modelId
	 * @param valueContext
	 * @return
	 */
	public ModelReference getModelReference(String modelId, ModelContext valueContext)
	{
		// Same lookup as the inherited overload, bound to the current model.
		return getModelReference(
			ApplicationService.getCurrent().getCurrentModel(), 
			modelId, valueContext);
	}	
}
