package com.calbetra.fk.api.model;

import com.calbetra.fk.api.wizard.Wizard;
import com.calbetra.fk.model.entity.ModelContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A model that can be saved and read back, with its wizards.
 */
public interface FkModel extends ActiveModel {

	/**
	 * Sets the default values of the definition.
	 */
	void prepare();

	/**
	 * Reads the values written by {@link #save(OutputStream)}.
	 */
	void read(InputStream in) throws IOException;

	/**
	 * Reads the values written by {@link #write(OutputStream)}.
	 *
	 * @param context the only context to read, or null for all
	 */
	void load(InputStream in, ModelContext context) throws IOException;

	/**
	 * Writes the values of every context, the rows of the groups, the wizards' steps and whether the model changed
	 * since it was read or saved.
	 */
	void save(OutputStream out) throws IOException;

	/**
	 * Writes the model as {@link #save(OutputStream)} does.
	 */
	void write(OutputStream out) throws IOException;

	/**
	 * @return the wizard of the definition, or null if it defines none of that name.
	 */
	Wizard getWizard(String name, ModelContext context);
}
