package de.galbevo.common.base;

import java.util.logging.LogRecord;

/**
 * ermoeglicht es vor Propagierung der logging-Meldungen, diese zu modifizieren.
 */
public interface LoggingPreprocessor {
  /**
   * Changes are made on the passed record itself, since nothing is returned.
   */
  void process(LogRecord pLogRecord);
}
