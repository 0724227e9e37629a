/*
 * Keeps observers, each added at most once, and passes every event to all of them in registration
 * order; the copy-on-write list delivers to a snapshot.
 */
package com.calbetra.fk.impl.observer;

import com.calbetra.fk.impl.event.ComponentUpdateEvent;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The observers of a model, each registered once (by identity), told of every change.
 */
public final class ModelListener implements Serializable {

	private static final long serialVersionUID = 2297356740528106935L;

	private final List<ModelObserver> observers = new CopyOnWriteArrayList<>();

	public void addObserver(ModelObserver observer) {
		// Identity, not equals, decides duplicates, so two equal but distinct observers are both
		// kept.
		if (observers.stream().noneMatch(o -> o == observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(ModelObserver observer) {
		observers.removeIf(o -> o == observer);
	}

	public void fire(ComponentUpdateEvent event) {
		observers.forEach(o -> o.modelChanged(event));
	}
}
