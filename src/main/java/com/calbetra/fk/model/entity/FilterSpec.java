package com.calbetra.fk.model.entity;

import java.io.Serializable;

/**
 * The type specification of a model entity, from which the input filters of its components are made.
 */
public interface FilterSpec extends Serializable {
}
