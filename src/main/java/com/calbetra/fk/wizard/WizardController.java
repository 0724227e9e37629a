/*
 * Drives a wizard process from event bus messages. Call-to requests ask the WizardProcess to
 * start, proceed, reverse, go to a state or start at a state, and each resulting ProcessState is
 * posted inside a CallResult together with a wizard command. handleResponse then walks that state
 * chain: it feeds result data into each state through applyResult and posts the next CallResult,
 * until a state is null and the command itself is reposted. Responses that are alert descriptors
 * or alert actions branch into dialogs or action execution, then rejoin the chain through
 * postResult with the chosen option or the action's result. One command instance travels along the
 * whole chain, and its proceed flag decides in executeSourceEvent whether a WizardStateEvent and
 * CommandExecuted or a CallToCancel is posted.
 */
package com.calbetra.fk.wizard;

import com.google.common.eventbus.Subscribe;
import com.calbetra.component.dialog.IFAlertDescriptorConfirmDialog;
import com.calbetra.fk.api.action.ActionResult;
import com.calbetra.fk.model.action.AlertActionType.AlertActionCode;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.message.DialogType;
import com.calbetra.fk.api.process.WizardProcess;
import com.calbetra.fk.model.route.action.AlertAction;
import com.calbetra.fk.api.process.state.ProcessState;
import com.calbetra.fk.api.wizard.WizardData;
import com.calbetra.fk.api.wizard.WizardStateException;
import com.calbetra.fk.impl.alert.AlertMessageDescriptor;
import com.calbetra.fk.wizard.call.CallResult;
import com.calbetra.fk.wizard.call.CallToCancel;
import com.calbetra.fk.wizard.call.CallToGoTo;
import com.calbetra.fk.wizard.call.CallToProceed;
import com.calbetra.fk.wizard.call.CallToReverse;
import com.calbetra.fk.wizard.call.CallToStart;
import com.calbetra.fk.wizard.call.CallToStartAtState;
import com.calbetra.fk.wizard.call.CommandExecuted;
import com.calbetra.fk.wizard.call.DefaultCallResult;
import com.calbetra.fk.wizard.call.WizardCommand;
import com.calbetra.fk.wizard.call.WizardGoTo;
import com.calbetra.fk.wizard.call.WizardProceed;
import com.calbetra.fk.wizard.call.WizardReverse;
import com.calbetra.fk.wizard.call.WizardStart;
import com.calbetra.fk.wizard.call.WizardStateEvent;
import com.calbetra.fk.wizard.event.AlertActionDoneEvent;
import com.calbetra.fk.wizard.event.AlertActionEvent;
import com.calbetra.fk.wizard.event.AlertActionItemListEvent;
import com.calbetra.fk.wizard.event.AlertContextEvent;
import com.calbetra.fk.wizard.event.AlertEvent;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.core.Loggable;

import java.util.List;
import java.util.logging.Level;

/**
 * Event bus controller executing the wizard commands of a process.
 *
 */
public final class WizardController implements Loggable {

	/** Source process. */
	private final WizardProcess process;

	/**
	 * Construct the controller with its related process.
	 *
	 * @param process
	 *            source {@link WizardProcess}
	 */
	public WizardController(final WizardProcess process) {
		super();
		// Every handler reads the wizard and its main transient model from this process.
		this.process = process;
	}

	/* *********************************************************
	 * Process handling
	 * *********************************************************/

	@Subscribe
	public void onCallToStart(final CallToStart callToStart) {
		// An exception from processStart, or while building and posting the result, leads to a
		// CallToCancel instead of a result.
		try {
			final ProcessState state = this.getProcess().processStart();
			// notify
			final CallResult callResult = new DefaultCallResult(state, new WizardStart());
			ApplicationService.getCurrent().getEventBus().post(callResult);
		} catch (final Exception e) {
			ApplicationService.getCurrent().getEventBus().post(new CallToCancel());
			getLogger().log(Level.SEVERE,
					String.format("%s#callToStart: cannot start wizard", getClass().getSimpleName()), e);
		}
	}

	/**
	 * Proceeds only when the wizard accepts the main transient model. A refusal is only logged,
	 * with no cancel and no result posted, and exceptions from processProceed are not caught here.
	 */
	@Subscribe
	public void onCallToProceed(final CallToProceed callToProceed) {
		if (this.getProcess().getWizard().canProceed(this.getProcess().getMainTransientModel())) {
			final ProcessState state = this.getProcess().processProceed();
			// notify
			final CallResult callResult = new DefaultCallResult(state, new WizardProceed());
			ApplicationService.getCurrent().getEventBus().post(callResult);
		} else {
			getLogger().log(Level.INFO,
					String.format("%s#callToProceed: cannot proceed", getClass().getSimpleName()));
		}

	}

	/**
	 * Unlike start, a WizardStateException from processReverse is logged without posting a
	 * CallToCancel, and a refused reverse is logged at SEVERE.
	 */
	@Subscribe
	public void onCallToReverse(final CallToReverse callToReverse) {
		if (this.getProcess().getWizard().canReverse(this.getProcess().getMainTransientModel())) {

			ProcessState state = null;
			try {
				state = this.getProcess().processReverse();
				// notify
				final CallResult callResult = new DefaultCallResult(state, new WizardReverse());
				ApplicationService.getCurrent().getEventBus().post(callResult);
			} catch (final WizardStateException e) {
				getLogger().log(Level.SEVERE,
						String.format("%s#callToReverse: cannot reverse", getClass().getSimpleName()), e);
			}

		} else {
			getLogger().log(Level.SEVERE, String.format("%s#callToReverse: cannot reverse", getClass().getSimpleName()));
		}
	}

	@Subscribe
	public void onCallToGoTo(final CallToGoTo callToGoTo) {
		// Go-to needs wizard support and a state found for the identifier. The WizardGoTo carries
		// the call's field id, field context and user-interaction flag on to later dialogs and to
		// the WizardStateEvent.
		if (this.getProcess().getWizard().isGoToSupported()) {
			try {
				// get the target state from the wizard
				final WizardData wizardState = this.getProcess().getWizard()
						.findState(this.getProcess().getMainTransientModel(), callToGoTo.getIdentifier());

				if (wizardState != null) {
					final ProcessState state = this.getProcess().processGoToState(wizardState);
					// notify
					final CallResult callResult = new DefaultCallResult(state, new WizardGoTo(callToGoTo.getFieldId(),
							callToGoTo.getFieldContext(), callToGoTo.isUserInteraction()));
					ApplicationService.getCurrent().getEventBus().post(callResult);
				} else {
					getLogger().log(Level.SEVERE, String.format("%s#callToGoTO: cannot go to:%s -> WizardState is null.",
							getClass().getSimpleName(), callToGoTo.getIdentifier()));
				}
			} catch (final WizardStateException e) {
				getLogger().log(Level.SEVERE, String.format("%s#callToGoTO: cannot go to:%s", getClass().getSimpleName(),
						callToGoTo.getIdentifier()), e);
			}
		} else {
			getLogger().log(Level.SEVERE,
					String.format("%s#callToGoTO: cannot go to:%s -> Wizard doesn't support GoTo.",
							getClass().getSimpleName(), callToGoTo.getIdentifier()));
		}
	}

	@Subscribe
	public void onCallToStartAtState(final CallToStartAtState callToStartAtState) {
		if (this.getProcess().getWizard().isGoToSupported()) {
			try {
				// get the current state from the wizard
				final WizardData wizardState = this.getProcess().getWizard()
						.getCurrentState(this.getProcess().getMainTransientModel());

				// A missing current state falls back to a plain start by posting CallToStart. A
				// found state restarts there with a default WizardGoTo, so user interaction is on
				// and no field id is set.
				if (wizardState != null) {
					final ProcessState state = this.getProcess().processStartAtState(wizardState);
					// notify
					final CallResult callResult = new DefaultCallResult(state, new WizardGoTo());
					ApplicationService.getCurrent().getEventBus().post(callResult);
				} else {
					getLogger().log(Level.INFO, String.format(
							"%s#callToStartAtState: no current wizard state -> forward to wizard start.",
							getClass().getSimpleName()));
					// forward
					ApplicationService.getCurrent().getEventBus().post(new CallToStart());
				}
			} catch (final WizardStateException e) {
				getLogger().log(Level.SEVERE, String.format("%s#callToStartAtState: cannot execute wizard start at state",
						getClass().getSimpleName()), e);
			}
		} else {
			getLogger().log(Level.SEVERE,
					String.format("%s#callToStartAtState: cannot execute wizard start at state -> Wizard doesn't support GoTo.",
							getClass().getSimpleName()));
		}
	}

	/* *********************************************************
	 * Event feed
	 * *********************************************************/

	@Subscribe
	private void handleResponse(final CallResult callResult) {
		// Every CallResult arrives here, including those posted by postResult, so this is the body
		// of the chain loop. A state with no response has its data applied and moves on, a
		// response branches to alert handling, and a null state ends the chain by posting the
		// command to its onWizard handler.
		if (callResult.getState() != null) {

			// an alert or an alert action is possible to execute
			// emit event
			if (callResult.getState().getResponse() != null) {

				if (callResult.getState().getResponse() instanceof AlertDescriptor) {
					final AlertEvent event = new AlertEvent((AlertDescriptor) callResult.getState().getResponse(),
							callResult);
					ApplicationService.getCurrent().getEventBus().post(event);
				} else if (callResult.getState().getResponse() instanceof AlertAction) {
					final AlertActionEvent event = new AlertActionEvent((AlertAction) callResult.getState().getResponse(),
							callResult);
					ApplicationService.getCurrent().getEventBus().post(event);
				} else {
					// With a response of any other type the chain stops here, and no cancel is
					// posted.
					getLogger().log(Level.SEVERE, String.format(
							"%s#handleResponse: response not null -> action not implemented yet: %s",
							getClass().getSimpleName(), callResult.getState().getResponse()));
				}
			} else {
				postResult(callResult, callResult.getData());
			}
		} else {
			// no state: repost the command
			ApplicationService.getCurrent().getEventBus().post(callResult.getCommand());
		}
	}

	/**
	 * The four onWizard handlers receive the command reposted by handleResponse when the state
	 * chain ends, and all share executeSourceEvent.
	 */
	@Subscribe
	public void onWizardStart(final WizardStart wizardStart) {
		this.executeSourceEvent(wizardStart);
	}

	@Subscribe
	public void onWizardProceed(final WizardProceed wizardProceed) {
		this.executeSourceEvent(wizardProceed);
	}

	@Subscribe
	public void onWizardReverse(final WizardReverse wizardReverse) {
		this.executeSourceEvent(wizardReverse);
	}

	@Subscribe
	public void onWizardGoTo(final WizardGoTo wizardGoTo) {
		this.executeSourceEvent(wizardGoTo);
	}

	@Subscribe
	public void onAlertResponse(final AlertEvent event) {
		// resetCallState runs in finally, so it also runs when showing the dialog or posting the
		// result throws.
		try {
			this.showAlertDialog(event, event.getSource());
		} finally {
			// reset call state
			event.getSource().resetCallState();
		}
	}

	/**
	 * Wraps the action's own alerts in an item list event, which executeAlertActionEvent shows one
	 * at a time before it runs the action. A null alert list leaves the event's items as
	 * constructed.
	 */
	@Subscribe
	public void onAlertActionRequest(final AlertActionEvent event) {
		final AlertAction alertAction = event.getSource();

		// add all of the items as candidate possible alerts
		final AlertActionItemListEvent alertActionItemListEvent = new AlertActionItemListEvent(
				alertAction, event.getContext());

		final List<AlertDescriptor> alertDialogItems = alertAction.getAlerts();
		if (alertDialogItems != null) {
			alertActionItemListEvent.setItems(alertDialogItems);
		}

		ApplicationService.getCurrent().getEventBus().post(alertActionItemListEvent);
	}

	@Subscribe
	public void executeAlertActionEvent(final AlertActionItemListEvent event) {
		// check if there are any items to process in the event
		final List<AlertDescriptor> items = event.getItems();
		// Items are taken from the front. With alerts [a, b], a is removed and shown with an event
		// holding [b]; when that event is posted again it shows b, and the next pass, with an
		// empty list, runs the action.
		if (items != null && !items.isEmpty()) {

			// remove(0) changes the list in place, and the same list object is handed to the next
			// event.
			final AlertDescriptor alertDialog = items.remove(0);
			final AlertActionItemListEvent alertActionItemListEvent = new AlertActionItemListEvent(
					event.getSource(), event.getContext());
			alertActionItemListEvent.setItems(items);
			this.showAlertDialog(alertActionItemListEvent, alertDialog);
		} else {
			final AlertAction alertAction = event.getSource();
			// execute the alert action
			try {
				// With no alerts left the action runs, and its ActionResult becomes the data that
				// onAlertActionDone feeds back into the waiting state.
				final ActionResult config = alertAction.execute();
				final AlertActionDoneEvent alertActionDoneEvent = new AlertActionDoneEvent(
						alertAction, event.getContext());
				alertActionDoneEvent.setConfig(config);

				// check we also have an advanced alert - interactive one
				final AlertDescriptor alertDialog = alertAction.getAlert();
				// The action's own alert is shown with the done event as source, so without user
				// interaction the done event is posted straight away.
				if (alertDialog != null) {
					this.showAlertDialog(alertActionDoneEvent, alertDialog);
				} else {
					ApplicationService.getCurrent().getEventBus().post(alertActionDoneEvent);
				}
			} catch (final Exception e) {
				// A failing action posts CallToCancel, and no done event is posted.
				ApplicationService.getCurrent().getEventBus().post(new CallToCancel());
				getLogger().log(Level.SEVERE,
						String.format("%s#executeAlertActionEvent: cannot execute %s", getClass().getSimpleName(),
								alertAction),
						e);
			}
		}
	}

	/**
	 * Only AC_PROCEED and AC_NONE feed the action result back into the chain; any other code posts
	 * no further CallResult. The action is reset in finally whatever its code.
	 */
	@Subscribe
	public void onAlertActionDone(final AlertActionDoneEvent event) {
		try {
			final AlertActionCode code = event.getSource().getCode();
			if (AlertActionCode.AC_PROCEED == code || AlertActionCode.AC_NONE == code) {
				// post result
				this.postResult(event.getContext(), event.getConfig());
			}
		} finally {
			event.getSource().reset();
		}
	}

	/* *********************************************************
	 * Implementation
	 * *********************************************************/

	/*
	 * combine data with the call result an post on event bus
	 */
	private final void postResult(final CallResult context, final Object data) {
		// update the state
		final CallResult result = this.applyResult(context, data);
		// The posted result reaches handleResponse again, which continues with the next state.
		if (result != null) {
			// post result
			ApplicationService.getCurrent().getEventBus().post(result);
		}
	}

	/*
	 * Internal Wizard event
	 */
	private final void executeSourceEvent(final WizardCommand source) {
		// if the source command can be executed
		if (source.isCanProceed()) {
			// The proceed flag is true by default and is overwritten by each applyResult, so it
			// reflects the last state that received data. When it is true, listeners get the
			// current wizard state first and CommandExecuted second. A null current state makes
			// getName throw inside the try, which posts CallToCancel after both events.
			try {
				final WizardData currentState = this.getProcess().getWizard()
						.getCurrentState(this.getProcess().getMainTransientModel());
				// notify
				final WizardStateEvent stateEvent = new WizardStateEvent(source, currentState);
				ApplicationService.getCurrent().getEventBus().post(stateEvent);
				ApplicationService.getCurrent().getEventBus().post(new CommandExecuted(source));
				getLogger().log(Level.FINE, String.format("%s: %s", source, currentState.getName()));
			} catch (final Exception e) {
				ApplicationService.getCurrent().getEventBus().post(new CallToCancel());
				getLogger().log(Level.SEVERE,
						String.format("%s#executeSourceEvent: cannot execute %s", getClass().getSimpleName(), source), e);
			}
		} else {
			ApplicationService.getCurrent().getEventBus().post(new CallToCancel());
			getLogger().log(Level.INFO, String.format("%s#executeSourceEvent: execution canceled %s",
					getClass().getSimpleName(), source));
		}
	}

	/*
	 * Show alert descriptor
	 */
	private final void showAlertDialog(final AlertContextEvent source, final AlertDescriptor alertDialog) {
		// no user interaction: continue with the first option
		if (!source.getContext().getCommand().isUserInteraction()) {

			// Without user interaction an AlertEvent takes option 0 at once, while alert-action
			// events are reposted so the item list or done event goes on as with a first-option
			// choice.
			if (source instanceof AlertEvent) {
				this.postResult(source.getContext(), 0);
			} else {
				ApplicationService.getCurrent().getEventBus().post(source);
			}

		} else {

			// Both option results are built by applyResult on the same context before the dialog
			// opens, first with 0 and then with 1. Each call sets the state's result and the
			// command's proceed flag, so both hold the values for 1 when the dialog appears.
			final DialogType dialogType = this.resolveDialogType(alertDialog);

			// the first option of an alert action's alert goes on with the action's event
			final Object optionOneData = source instanceof AlertEvent ? this.applyResult(source.getContext(),
					Integer.valueOf(0)) : source;
			final CallResult optionTwoData = this.applyResult(source.getContext(),
					Integer.valueOf(1));
			// open integrated alert dialog
			IFAlertDescriptorConfirmDialog dialog = new IFAlertDescriptorConfirmDialog(alertDialog, optionOneData,
					optionTwoData);

			// DIALOG_ERROR swaps in a single-option dialog that cannot be cancelled, so only the
			// first option's data remains.
			if (DialogType.DIALOG_ERROR.equals(dialogType)) {
				dialog = new IFAlertDescriptorConfirmDialog(alertDialog, optionOneData);
				dialog.setCancelable(false);
			}

			dialog.open();

		}

	}

	/*
	 * Apply the data to the call state and wrap the following state as new call result
	 */
	private final CallResult applyResult(final CallResult context, final Object data) {
		ProcessState state = null;
		CallResult result = null;

		// isAccepted is checked before setResult stores the data, and the flag lands on the
		// command shared by the whole chain.
		context.getCommand().setCanProceed(context.getState().isAccepted(data));
		context.getState().setResult(data);

		try {
			// If nextState returns null, the result carries a null state and handleResponse ends
			// the chain by reposting the command. If it throws, the exception reaches the caller
			// and no result is returned.
			state = context.getState().nextState();
		} finally {
			// create data
			result = new DefaultCallResult(state, context.getCommand(), data);
		}
		return result;
	}

	/*
	 * Resolve dialog type
	 */
	private final DialogType resolveDialogType(final AlertDescriptor alertDesc) {
		// default
		DialogType result = DialogType.WARNING;
		// check if this is an alert message
		if (alertDesc instanceof AlertMessageDescriptor) {
			// Only an AlertMessageDescriptor can raise the level above WARNING. DIALOG_ERROR wins
			// and stops the scan, while ERROR is kept otherwise: message types [ERROR,
			// DIALOG_ERROR] give ERROR and then DIALOG_ERROR, and [ERROR, WARNING] give ERROR.
			final List<DialogMessage> messages = ((AlertMessageDescriptor) alertDesc)
					.getMessages();
			// A null message list keeps the WARNING default.
			if (messages != null) {
				for (final DialogMessage message : messages) {
					if (DialogType.DIALOG_ERROR == message.getType()) {
						result = DialogType.DIALOG_ERROR;
						break;
					} else if (DialogType.ERROR == message.getType()) {
						result = DialogType.ERROR;
					}
				}
			}
		}
		return result;
	}

	private final WizardProcess getProcess() {
		return process;
	}

}
