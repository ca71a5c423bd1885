package de.galbevo.firstspirit.server.mailmanagement;

import de.galbevo.common.UncheckedException;

/**
 * This class is needed to wrap any Throwable sending emails.
 * 
 */
public class SendMailException extends UncheckedException {

  /** The serialVersionUID */
  private static final long serialVersionUID = 5438549151199698953L;

  /**
   * Constructor with message.
   * @param message the detail message
   */
  public SendMailException(String message) {
    super(message);
  }

  /**
   * Constructor with cause.
   * @param cause the cause for this exception
   */
  public SendMailException(Throwable cause) {
    // Accepts any Throwable, including Errors, as the cause of a failed send.
    super(cause);
  }
}
