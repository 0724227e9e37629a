/*
 * Validation hooks whose defaults report a valid state with an empty message.
 */
package com.calbetra.component;

import java.io.Serializable;

public interface IFHasValidation extends Serializable {

    public default String getValidationMessage() {
        return "";
    }

    public default boolean getValidationStatus() {
        return true;
    }
}
