package de.galbevo.firstspirit.logging;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Logging handler writing to the standard output; every record is flushed at once and closing the handler
 * leaves the standard output open.
 */
public class ConsoleLogHandler extends StreamHandler {

  public ConsoleLogHandler() {
    setOutputStream(System.out);
  }

  @Override
  public synchronized void publish(final LogRecord record) {
    super.publish(record);
    flush();
  }

  @Override
  public synchronized void close() {
    // Only flushes: the inherited close would also close System.out for the whole JVM.
    flush();
  }
}
