/*
 * The abstract base for grid row beans. Each bean pairs a required model context with a row
 * position. Equality, hashing and ordering use only the position, and the identifier comes from
 * the context. Subclasses expose bean properties that callGetter and callSetter reach by name
 * through JavaBeans introspection, and any failure is logged instead of thrown.
 */
package com.calbetra.component.grid;

import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.services.core.Loggable;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.Objects;
import java.util.logging.Level;

public abstract class GridDataBean implements Serializable, Comparable<GridDataBean>, Loggable {

	private static final long serialVersionUID = -3467469125466858263L;

	private final ModelContext context;

	private final Integer position;

	public GridDataBean(final ModelContext theContext, final Integer thePosition) {
		// A null context is rejected here because getIdentifier and toString read it without a
		// check. The position is not checked.
		if (theContext==null) {
			throw new IllegalArgumentException("When constructing a Grid Data Bean, context is mandatory.");
		}
		context=theContext;

		position = thePosition;
	}

	@Override
	public int hashCode() {
		// Hash and equals use only the position and the exact runtime class, so two beans of the
		// same class at position 3 are equal whatever their contexts.
		return Objects.hash(position);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GridDataBean other = (GridDataBean)obj;
		return Objects.equals(position, other.position);
	}

	@Override
	public int compareTo(final GridDataBean theOther) {
		int result = 0;
		// The positions are unboxed, so both must be non-null. For example, positions 2 and 5 give
		// -1, and 5 and 5 give 0.
		if (getPosition()<theOther.getPosition()) {
			result = -1;
		} else if (getPosition()>theOther.getPosition()) {
			result = 1;
		}
		return result;
	}

	public final String getIdentifier() {
		return context.getIdentifier();
	}

	public final Integer getPosition() {
		return position;
	}

	public final ModelContext getContext() {
		return context;
	}

	public final Object callGetter(final String theProperty) {
		Object result = null;
		try {
			// The property name follows bean rules: "name" resolves to getName or isName. An
			// unknown property or a failing getter is logged and gives null, which looks the same
			// as a null value.
			result = new PropertyDescriptor(theProperty, this.getClass()).getReadMethod().invoke(this);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#callGetter: error in invoking getter for property:%s", this.getClass().getSimpleName(), theProperty), e);
		}
		return result;
	}

	public final void callSetter(final String theProperty, final Object theValue) {
		try {
			// A missing or read-only property, or a value of the wrong type, is only logged, and
			// the bean keeps its old value.
			new PropertyDescriptor(theProperty, this.getClass()).getWriteMethod().invoke(this, theValue);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, String.format("%s#callSetter: error in invoking setter for property:%s with value: %s", this.getClass().getSimpleName(), theProperty, theValue), e);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GridDataBean [identifier=");
		builder.append(context.getIdentifier());
		builder.append(", position=");
		builder.append(position);
		builder.append("]");
		return builder.toString();
	}


}
