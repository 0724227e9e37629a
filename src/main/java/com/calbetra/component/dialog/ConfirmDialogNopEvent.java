package com.calbetra.component.dialog;

/**
 * Marker Event for the Confirmation Dialogs, meaning no action.
 */
public class ConfirmDialogNopEvent {
}
