package com.calbetra.fk.wizard.call;

/**
 * Marker call to interface.
 *
 */
public interface CallTo {
	// marker interface
}
