package de.galbevo.firstspirit.forms.rules;

import de.galbevo.common.UncheckedException;

/**
 * Thrown When rules do not terminate within the expected time window.
 */
public class RulesDoNotTerminateException extends UncheckedException {

  private static final long serialVersionUID = 1L;

  public RulesDoNotTerminateException() {
    // The error code selects the localized message for this exception.
    setErrorCode("fs-resource.fs.forms.rules.timed_out");
  }

}
