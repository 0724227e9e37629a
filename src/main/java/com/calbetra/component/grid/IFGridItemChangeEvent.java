/*
 * An immutable event that carries one grid row bean, the changed item, set at construction and
 * read through getGridItem.
 */
package com.calbetra.component.grid;

import java.io.Serializable;

public final class IFGridItemChangeEvent<T extends GridDataBean> implements Serializable {

	private static final long serialVersionUID = -5425078646329357696L;

	private final T gridItem;

	public IFGridItemChangeEvent(final T theGridItem) {
		gridItem=theGridItem;
	}

	public final T getGridItem() {
		return gridItem;
	}
}
