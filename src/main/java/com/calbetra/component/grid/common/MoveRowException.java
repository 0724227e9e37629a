/*
 * Checked exception for a failed row move, offering the four standard Exception constructors for
 * message, cause, both or neither.
 */
package com.calbetra.component.grid.common;

public final class MoveRowException extends Exception {

   private static final long serialVersionUID = -1059920721164456532L;

   public MoveRowException() {
   }

   public MoveRowException(final String message, final Throwable cause) {
      super(message, cause);
   }

   public MoveRowException(final String message) {
      super(message);
   }

   public MoveRowException(final Throwable cause) {
      super(cause);
   }

}
