package com.calbetra.fk.api.message;

import java.io.Serializable;

/**
 * A message of the model shown in a dialog.
 */
public interface DialogMessage extends Serializable {

	DialogType getType();
}
