/*
 * Wraps a dialog's edits in a backup of the application state for the current UI. Each attach
 * takes a value context left on the UI, pushes it into every child that uses one, and backs up
 * under the dialog id. Cancel restores that backup. Confirm validates the model references of
 * entity, grid and crud children, then either discards the backup or, when problems are found,
 * opens a validation dialog and keeps it. The validationFailed flag carries the kept backup across
 * the close and reopen: while it is set, the next attach skips a fresh backup and the discards on
 * confirm and detach are skipped.
 */
package com.calbetra.component.dialog;

import com.calbetra.component.IFComponentUtil;
import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValueContext;
import com.calbetra.component.crud.IFCrud;
import com.calbetra.component.grid.IFGridView;
import com.calbetra.fk.api.message.ValidationResult;
import com.calbetra.fk.impl.context.ModelContexts;
import com.calbetra.services.ApplicationService;
import com.calbetra.services.ServiceRuntimeException;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Backup enabled confirmation dialog
 *
 */
@SuppressWarnings("serial")
public final class IFContextConfirmDialog extends IFAbstractConfirmDialog {

	private static final long serialVersionUID = -7851784679353216413L;

	private String initialValueContext;
	private String valueContext;

	/**
	 * listeners registered on attach and removed on detach
	 */
	private Registration cancelListener;
	private Registration confirmListener;

	/*
	 * the dialog was closed by a failed validation: its backup is kept for the dialog re-opened from the
	 * validation dialog
	 */
	private boolean validationFailed;

	/**
	 * constructor
	 */
	public IFContextConfirmDialog(String dialogId) {

		super(dialogId);

		setRejectable(false);
		setCancelable(true);

		// Starts in the global context until onAttach finds one on the UI.
		this.initialValueContext = ModelContexts.GLOBAL.getIdentifier();
		this.valueContext = this.initialValueContext;

		setCancelText(getTranslation("contextdialog.i18n.cancel"));

		setConfirmText(getTranslation("contextdialog.i18n.save"));
		this.setConfirmButtonTheme("small primary");
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		
		if (getUI().isPresent()) {
			
			// The context is removed from the UI after it is read, so a later lookup does not find
			// it again.
			Optional<String> value = IFComponentUtil.getValueContextFromCurrentUI(attachEvent.getUI());
			
			if (value.isPresent()) {
				setValueContext(value.get());
				IFComponentUtil.removeValueContextFromCurrentUI(getUI().get());
			}
			else {
				getLogger().log(Level.WARNING, String.format("%s#onAttach: could not find a value context on the current UI", this.getClass().getSimpleName()));
			}
		}
		else {
			getLogger().log(Level.WARNING, String.format("%s#onAttach: could not set a value context as there is no current UI", this.getClass().getSimpleName()));
		}
		
		/**
		 * apply to all contextual components
		 */
		IFComponentUtil.getAllChildren(this)
		.forEach(c -> {
			
			if (c instanceof IFHasValueContext) {
				
				((IFHasValueContext) c).setValueContext(getValueContext());
				((IFHasValueContext) c).reconnect();
			}
		});
		
		
		/**
		 * backup
		 */
		try {
			// A reopen after failed validation keeps the earlier backup, which still holds the
			// state from before the first edits. Resetting the flag lets the next normal attach
			// back up again.
			if (!validationFailed) ApplicationService.getForUi(attachEvent.getUI().getUIId()).backup(getDialogId());
			validationFailed = false;
		} catch (ServiceRuntimeException sre) {
			getLogger().log(Level.SEVERE,String.format("%s#onAttach: error when trying to backup on dialogId:%s",this.getClass().getSimpleName(),getDialogId()));
		}

		// Listeners are registered on every attach and removed in onDetach, so reopening the
		// dialog does not duplicate them.
		cancelListener = addCancelListener( cancelEvent -> {
			
			try {
				ApplicationService.getForUi(getUI().get().getUIId()).restoreFromBackup(getDialogId());
			} catch (ServiceRuntimeException sre) {
				getLogger().log(Level.SEVERE,String.format("%s#onCancel: error when restore from backup on dialogId:%s",this.getClass().getSimpleName(),getDialogId()));
			}
		});

		// When there are problems, the flag is set and a validation dialog opens. Confirming it
		// discards the kept backup, while cancelling it reopens this dialog for more edits. When
		// there are none, the finally block discards the backup.
		confirmListener = addConfirmListener( confirmEvent -> {
			try {
				
				Optional<ValidationResult> validationResult = validate();
				
				if (validationResult.isPresent() && validationResult.get().hasProblems()) {
					
					validationFailed = true;
					IFContextValidationConfirmDialog validationDialog = new IFContextValidationConfirmDialog(validationResult.get().getProblems());
					validationDialog.addConfirmListener(confirmEvnt -> {
						validationFailed = false;
						ApplicationService.getCurrent().discardBackup(getDialogId());
					});
					
					validationDialog.setCancelButtonClickListener( cancelEvnt -> {
						validationDialog.close();
						open();
					});
					
					validationDialog.open();
				}

				// Closing detaches this dialog. When problems were found, onDetach sees
				// validationFailed still set, so the backup survives.
				close();
				return;
			} catch (Exception se) {
				getLogger().log(Level.SEVERE,String.format("%s#context dialog save: error when saving dialog:%s",this.getClass().getSimpleName(),getDialogId()),se);
			} finally {
				if (!validationFailed) ApplicationService.getForUi(attachEvent.getUI().getUIId()).discardBackup(getDialogId());
			}
		});
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		if (cancelListener!=null) cancelListener.remove();
		if (confirmListener!=null) confirmListener.remove();
		// Without a failed validation, the backup is no longer needed once the dialog leaves the
		// UI.
		if (!validationFailed) ApplicationService.getForUi(detachEvent.getUI().getUIId()).discardBackup(getDialogId());
		super.onDetach(detachEvent);
	}
	
	/**
	 * getter
	 * 
	 * @return
	 */
	public final String getValueContext() {
		return valueContext;
	}

	/**
	 * setter
	 * 
	 * @param valueContext
	 */
	public final void setValueContext(String valueContext) {
		this.valueContext = valueContext;
	}
	
	/**
	 * Validates the model references of all entity, grid and crud children of this dialog
	 * 
	 * @return
	 */
	public final Optional<ValidationResult> validate() {
		
		List targets	= new ArrayList<>();
		
		/**
		 * find all contextual components
		 */
		IFComponentUtil
			.getAllChildren(this)
			.forEach(c -> {
					/**
					 * look for entity components 
					 */
					if (c instanceof IFHasEntity) {
						
						targets.add(((IFHasEntity) c).getModelReference());
					}
					
					if (c instanceof IFGridView) {
						
						targets.add(((IFGridView) c).getGrid().getModelReference());
					}
					
					if (c instanceof IFCrud) {
						
						targets.add(((IFCrud) c).getGrid().getModelReference());
					}
			});
		
		return Optional.ofNullable(ApplicationService.getCurrent().getCurrentModel().getValidator().validate(targets));	
	}
}
