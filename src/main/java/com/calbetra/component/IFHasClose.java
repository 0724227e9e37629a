package com.calbetra.component;

/**
 * Behavioral contract for components that need to expose certain shared functionality.
 */
public interface IFHasClose {

    /**
     * Closes the implementing component; each implementer defines what that means.
     */
    public void close();
}
