package com.calbetra.component.server;

import com.calbetra.component.IFHasKey;

/**
 * A Presenter implementation to render static texts.
 */
public final class DefaultModelKeyPresenter extends ModelKeyPresenter {

	private static final long serialVersionUID = -7398492817442307647L;

	/**
	 * Adds no behaviour: key lookup, text updates and observer registration all come from
	 * ModelKeyPresenter.
	 */
	public DefaultModelKeyPresenter(IFHasKey source) {
		super(source);
	}

}
