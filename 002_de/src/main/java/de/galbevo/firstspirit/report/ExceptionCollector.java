package de.galbevo.firstspirit.report;

/**
 * The Exception Collector allows registration of CollectorListener as a callback mechanism with regard to the collection of exceptions.
 */
public interface ExceptionCollector {

  /**
   * Adds an exception to the Exception Collector.
   *
   * @param message The detailed message that should accompany the exception
   * @param throwable The throwable to be handled.
   */
  void collectException(String message, Throwable throwable);

  /**
   * Adds an exception to the Exception Collector.
   *
   * @param timestamp Point in time at which the exception occurred
   * @param logLevel The log level
   * @param message The detailed message that should accompany the exception
   * @param throwable The throwable to be handled.
   */
  void collectException(long timestamp, String logLevel, String message, Throwable throwable);

  /**
   * @see CollectorListener
   */
  void addListener(CollectorListener listener);

  /**
   * @see CollectorListener
   */
  void removeListener(CollectorListener listener);

}
