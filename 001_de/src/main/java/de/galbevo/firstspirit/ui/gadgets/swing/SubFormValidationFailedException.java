/*
 * An unchecked exception that carries an ElementValidationReportsException. No message or cause is
 * passed to the superclass, so the report can be reached only through getReportException.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.agency.ElementValidationReportsException;

public class SubFormValidationFailedException extends RuntimeException {
   private static final long serialVersionUID = 1;

   private final ElementValidationReportsException _reportException;

   public SubFormValidationFailedException(final ElementValidationReportsException reportException) {
      this._reportException = reportException;
   }

   public ElementValidationReportsException getReportException() {
      return _reportException;
   }
}
