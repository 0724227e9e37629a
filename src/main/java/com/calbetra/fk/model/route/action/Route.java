package com.calbetra.fk.model.route.action;

import java.io.Serializable;

/**
 * What a wizard step can answer with: an alert or an alert action.
 */
public interface Route extends Serializable {
}
