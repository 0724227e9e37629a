package com.calbetra.component.context;

import java.io.Serializable;

/**
 * Event sent via the event bus when the context view is modified.
 */
public final class IFContextModifiedEvent implements Serializable {

    private static final long serialVersionUID = -6022761441396600491L;
    
    /** The current number of context contents after the update. */
    private final int currentSize;

    /**
     * Creates a new instance.
     * 
     * @param currentSize - the current size of the context content when firing the event.
     */
    public IFContextModifiedEvent(int currentSize) {
        // Taken from getSize() in a finally block, so it is posted after a failed add or remove
        // too and reflects the model as it stands.
        this.currentSize = currentSize;
    }    
    
    /**
     * Returns the current number of contexts when occurring.
     *
     * @return the current number of contexts.
     */
    public final int getCurrentSize() {
        return currentSize;
    }
}
