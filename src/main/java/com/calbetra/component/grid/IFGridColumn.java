/*
 * A grid column described by a key, a base component used to edit or show a cell, an optional
 * header component and an editable flag. refreshItem points the base component at one row's
 * context and, if that component holds a value, writes the value back into the row bean.
 */
package com.calbetra.component.grid;

import com.calbetra.component.IFHasEntity;
import com.calbetra.component.IFHasValue;
import com.calbetra.services.core.Loggable;

import java.io.Serializable;

public final class IFGridColumn<T extends GridDataBean> implements Loggable, Serializable {

	private static final long serialVersionUID = 1110644061936247240L;

	private final String columnKey;

	private final IFHasEntity baseComponent;

	private IFHasEntity headerComponent;

	private boolean editable;

	public IFGridColumn(final String theColumnKey, final IFHasEntity theBaseComponent) {
		columnKey = theColumnKey;
		baseComponent = theBaseComponent;
	}

	public final void refreshItem(final T theGridDataBean) {
		// The base component is switched to the row's identifier and reconnected before its value
		// is read, so the value belongs to that row.
		getBaseComponent().setValueContext(theGridDataBean.getIdentifier());
		getBaseComponent().explicitConnect();

		if (getBaseComponent() instanceof IFHasValue) {
			// The column key must name a writable bean property. Otherwise callSetter only logs
			// the failure.
			theGridDataBean.callSetter(columnKey, ((IFHasValue)baseComponent).getComponentValue());
		}
	}

	public final String getColumnKey() {
		return columnKey;
	}

	public final void setHeaderComponent(final IFHasEntity theHeaderComponent) {
		headerComponent = theHeaderComponent;
	}

	public final IFHasEntity getHeaderComponent() {
		return headerComponent;
	}

	public final boolean isEditable() {
		return editable;
	}

	public final void setEditable(final boolean isEditable) {
		editable=isEditable;
	}

	private final IFHasEntity getBaseComponent() {
		return baseComponent;
	}
}
