package de.galbevo.common;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>Interface for all errors with additional information to display a localized error message.</p>
 *
 */
public interface LocalizableError {

  /**
   * Returns the unique error code.
   *
   * @return the unique error code.
   */
  String getErrorCode();

  /**
   * Returns the localized message to display to the user.
   *
   * @param resourceBundle the bundle the localized message is looked up in.
   * @return the localized message.
   */
  String getLocalizedMessage(ResourceBundle resourceBundle);

  /**
   * Returns the error context.
   *
   * @return the error context as a map.
   */
  Map<String, Object> getContext();

  /**
   * Returns true only if this error is informational.
   *
   * @return true only if this error is informational.
   */
  boolean isInfoOnly();
}
