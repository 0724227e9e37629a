package com.calbetra.fk.impl.model;

import java.io.Serializable;

/**
 * Tracks whether a model changed since it was read or last saved.
 */
public final class ChangeTracker implements Serializable {

	private static final long serialVersionUID = 5309471928412066583L;

	private boolean changes;

	void record() {
		changes = true;
	}

	public boolean hasChanges() {
		return changes;
	}

	/**
	 * @param tracking false to end the tracking of the changes made so far (the model is saved):
	 *                 they are forgotten, and the next change is tracked anew.
	 */
	public void setTracking(boolean tracking) {
		// Passing true keeps the current state; passing false clears it, and the next record sets
		// it again.
		changes = changes && tracking;
	}
}
