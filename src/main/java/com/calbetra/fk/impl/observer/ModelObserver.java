package com.calbetra.fk.impl.observer;

import com.calbetra.fk.impl.event.ComponentUpdateEvent;

/**
 * Observer of the changes of a model.
 */
public interface ModelObserver {

	/**
	 * Called synchronously by ModelListener.fire, in registration order, after the change is made.
	 */
	void modelChanged(ComponentUpdateEvent event);
}
