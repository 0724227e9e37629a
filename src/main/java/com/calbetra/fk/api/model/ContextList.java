package com.calbetra.fk.api.model;

import com.calbetra.fk.api.value.ModelValue;
import com.calbetra.fk.model.entity.ModelChange;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.entity.ModelContextException;

import java.util.List;

/**
 * The rows of a repeating group, each a context.
 */
public interface ContextList extends ModelChange {

	List<ModelContext> getContexts();

	int size();

	boolean isEmpty();

	ModelContext get(int position);

	/**
	 * @return the position of the row, or -1.
	 */
	int indexOf(ModelContext context);

	/**
	 * @return the position where a new row is added.
	 */
	int getNextRowPosition();

	boolean canAddRow(int position);

	/**
	 * Adds a row at the position.
	 */
	void addRow(int position);

	boolean canRemoveRow(int position);

	void removeRow(int position);

	/**
	 * Moves the row at {@code from} to the position {@code to}.
	 */
	void moveRow(int from, int to);

	/**
	 * @return true if rows can be added.
	 */
	boolean isInsertAllowed() throws ModelContextException;

	boolean isEnabled() throws ModelContextException;

	/**
	 * @return true if rows can be added, removed and moved.
	 */
	boolean isEditable() throws ModelContextException;

	/**
	 * @return the removal of a row that is to be confirmed first, or null if rows are removed at once.
	 */
	ModelValue getRemovalValue();

	/**
	 * @return true if the column of the entity is visible.
	 */
	boolean isColumnVisible(String modelId) throws ModelContextException;

	void setPosition(int position);

	void restorePosition(int position);
}
