package com.calbetra.fk.api.process.state;

import java.io.Serializable;

/**
 * The state of a wizard process after a command: what it answers, and the state that follows.
 */
public interface ProcessState extends Serializable {

	/**
	 * @return null, or an alert descriptor or alert action to be handled before the command completes.
	 */
	Object getResponse();

	/**
	 * @return true if the answer to the response lets the command proceed.
	 */
	boolean isAccepted(Object result);

	/**
	 * Stores the answer to getResponse; nextState then decides from it whether the command
	 * proceeds.
	 */
	void setResult(Object result);

	/**
	 * @return the state that follows, or null when the command is complete.
	 */
	ProcessState nextState();
}
