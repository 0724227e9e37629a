package com.calbetra.component.server;

import com.calbetra.component.IFHasEntity;
import com.calbetra.fk.impl.event.ComponentUpdateEvent;

/**
 * Entity presenter that connects its component once and neither registers
 * for nor reacts to model changes.
 */
public final class ModelValuePresenter extends ModelEntityPresenter {

	private static final long serialVersionUID = 8323545352353941481L;

	public ModelValuePresenter(IFHasEntity component) {
		super(component);
	}

	@Override
	public void execute() {
		// Connects once without registering as a model observer, so the value shown is not
		// refreshed by later model changes.
		connectComponent(getSourceComponent());
	}

	@Override
	public void modelChanged(ComponentUpdateEvent e) {
		// Model changes are intentionally ignored.
	}

}
