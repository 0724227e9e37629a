package com.calbetra.fk.api.action;

import java.io.Serializable;

/**
 * The result of an executed alert action.
 */
public interface ActionResult extends Serializable {
}
