/*
 * Names three fixed product states; ordinals follow declaration order, starting at IN_PROGRESS.
 */
package com.calbetra.services.data;

public enum ProductStatus {

    IN_PROGRESS, SUBMITTED_ONLINE, SUBMITTED_OFFLINE;

}
