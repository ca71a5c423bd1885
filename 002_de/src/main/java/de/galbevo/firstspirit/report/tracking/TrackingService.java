package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.HideJavaDoc;

import java.util.Collection;

/**
 * The service interface of the tracking facility. It's used internally by servers and webedit for
 * buffered tracking.
 */
public interface TrackingService {

  /**
   * The name by which the service can be obtained from the module.
   */
  String SERVICE_NAME = "TrackingService";

  /**
   * Sends the specified hits to the buffer.
   *
   * @param hits Collection with hits to buffer
   *
   * @return The (current) number of buffered items.
   */
  int send(Collection<Hit> hits);

  /**
   * Hands the hits on without waiting for them to be stored.
   *
   * @param hits the hits to send
   */
  void sendNonBlocking(Collection<Hit> hits);

  /**
   * @return whether hits are recorded at all
   */
  boolean isTrackingEnabled();

  /**
   * Internal debugging / testing only.
   *
   * @return The pending hits.
   */
  Collection<Hit> getHits();

  /**
   * Exposes the buffer itself, not a copy.
   */
  HitBufferImpl internalBuffer();

  /**
   * Flushes all currently buffered hits.
   */
  void flush();

  /**
   * Enables or disables reporting.
   *
   * @param enable  Flag, if reporting is enabled or disabled.
   */
  void _report(boolean enable);

  /**
   * Generic exception class for all exceptions in the tracking scope.
   */
  @SuppressWarnings("serial")
  class TrackingException extends RuntimeException {

    /**
     * Redundant with the serial suppression but keeps the class serializable with a fixed ID.
     */
    private static final long serialVersionUID = 1L;

    @HideJavaDoc
    public TrackingException(final String message, final Throwable cause) {
      super(message, cause);
    }

    @HideJavaDoc
    public TrackingException(final String message) {
      super(message);
    }
  }
}
