package com.calbetra.fk.impl.context;

import com.calbetra.fk.api.model.ContextList;
import com.calbetra.fk.api.value.ModelValue;
import com.calbetra.fk.impl.entity.ModelEntityImpl;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a repeating group ({@code group.<id>.min} and {@code .max} rows, {@code .removeAlert} to confirm a
 * removal, {@code .removedAlert} to inform of it).
 */
public class ContextListImpl extends ModelEntityImpl implements ContextList {

	private static final long serialVersionUID = 5064432106619574412L;

	public ContextListImpl(FkModelImpl model, ModelReference reference) {
		super(model, reference);
	}

	private String getGroup() {
		// The model id of the list is the group id used in every group.<id>.* key.
		return getReference().getModelId();
	}

	/**
	 * Reads e.g. "group.items.max"; a value that is not an integer throws NumberFormatException.
	 */
	private int getLimit(String limit, int defaultValue) {
		return Integer.parseInt(getFkModel().getMetaModel().getProperty(String.format("group.%s.%s", getGroup(), limit),
				String.valueOf(defaultValue)));
	}

	/**
	 * @return the rows.
	 */
	@Override
	public Object getValue() {
		return getContexts();
	}

	@Override
	public List<ModelContext> getContexts() {
		// A copy, so callers can change the returned list without changing the rows of the model.
		return new ArrayList<>(getFkModel().getRows(getGroup()));
	}

	@Override
	public int size() {
		return getFkModel().getRows(getGroup()).size();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public ModelContext get(int position) {
		return getFkModel().getRows(getGroup()).get(position);
	}

	@Override
	public int indexOf(ModelContext context) {
		return getFkModel().getRows(getGroup()).indexOf(context);
	}

	@Override
	public int getNextRowPosition() {
		// A new row goes at the end, so its position is the current row count.
		return size();
	}

	@Override
	public boolean isInsertAllowed() {
		// Without a max, inserting is limited only by whether the list is editable.
		return isEditable() && size() < getLimit("max", Integer.MAX_VALUE);
	}

	@Override
	public boolean canAddRow(int position) {
		// A position equal to size() appends; anything beyond it is refused.
		return isInsertAllowed() && position >= 0 && position <= size();
	}

	@Override
	public void addRow(int position) {
		if (!canAddRow(position)) {
			throw new IllegalStateException(String.format("%s#addRow: cannot add a row at %d to %s", getClass().getSimpleName(), position, getGroup()));
		}
		getFkModel().addRow(getGroup(), position);
	}

	@Override
	public boolean canRemoveRow(int position) {
		// A row is removable only while more rows than the min remain: with min 1 and one row,
		// removal is refused.
		return isEditable() && position >= 0 && position < size() && size() > getLimit("min", 0);
	}

	@Override
	public void removeRow(int position) {
		if (!canRemoveRow(position)) {
			throw new IllegalStateException(String.format("%s#removeRow: cannot remove row %d of %s", getClass().getSimpleName(), position, getGroup()));
		}
		getFkModel().removeRow(getGroup(), position);
	}

	@Override
	public void moveRow(int from, int to) {
		getFkModel().moveRow(getGroup(), from, to);
	}

	@Override
	public ModelValue getRemovalValue() {
		// Without removeAlert there is no confirming value; removedAlert is optional even when
		// removeAlert is set.
		final String alert = getFkModel().getMetaModel().getProperty(String.format("group.%s.removeAlert", getGroup()));
		return alert == null ? null
				: new RowRemoval(getGroup(), alert, getFkModel().getMetaModel().getProperty(String.format("group.%s.removedAlert", getGroup())));
	}

	/**
	 * @return true if the entity of the column is visible.
	 */
	@Override
	public boolean isColumnVisible(String modelId) {
		// Reads the flag of the column's own model id, not of this group.
		return getFkModel().isFlagged(modelId, "visible");
	}

	/**
	 * The rows of this kernel keep no position apart from their index (see {@link #indexOf(ModelContext)}): the
	 * position is not kept.
	 */
	@Override
	public void setPosition(int position) {
		// positions are the indexes
	}

	/**
	 * See {@link #setPosition(int)}.
	 */
	@Override
	public void restorePosition(int position) {
		// positions are the indexes
	}
}
