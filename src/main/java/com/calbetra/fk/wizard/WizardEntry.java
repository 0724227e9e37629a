/*
 * Mutable node of the wizard overview tree that WizardTreeBuilder fills in. Value entries carry a
 * step id, a validity flag and warning messages, while group entries carry child entries and a
 * combined validity. Both lists start empty, so the getters return null only after a setter has
 * been given null.
 */
package com.calbetra.fk.wizard;

import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.wizard.tree.node.WizardItem;

import java.util.ArrayList;
import java.util.List;

public class WizardEntry
{
	private String stepId;
	private String label;
	private String message;
	private List<DialogMessage> messages;
	private List<WizardEntry> children;
	private WizardItem source;
	/**
	 * True only on the entry whose step id equals the wizard's active step.
	 */
	private boolean current;
	/**
	 * Boolean rather than boolean so that null can mean unknown, as for a group with no visible
	 * children.
	 */
	private Boolean valid;

	public WizardEntry()
	{
		super();
		messages = new ArrayList<>();
		children = new ArrayList<>();
	}

	public String getStepId()
	{
		return stepId;
	}

	public void setStepId(final String stepId)
	{
		this.stepId = stepId;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(final String label)
	{
		this.label = label;
	}

	public boolean getCurrent()
	{
		return current;
	}

	public void setCurrent(final boolean current)
	{
		this.current = current;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(final String message)
	{
		this.message = message;
	}

	public List<DialogMessage> getMessages()
	{
		return messages;
	}

	public void setMessages(final List<DialogMessage> messages)
	{
		this.messages = messages;
	}

	public List<WizardEntry> getChildren()
	{
		return children;
	}

	public void setChildren(final List<WizardEntry> children)
	{
		this.children = children;
	}

	public WizardItem getSource()
	{
		return source;
	}

	public void setSource(final WizardItem source)
	{
		this.source = source;
	}

	public Boolean getValid()
	{
		return valid;
	}

	public void setValid(final Boolean valid)
	{
		this.valid = valid;
	}
}
