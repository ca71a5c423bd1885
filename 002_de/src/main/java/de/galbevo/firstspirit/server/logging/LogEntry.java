package de.galbevo.firstspirit.server.logging;

import de.galbevo.firstspirit.logging.LogInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a log record.
 *
 */
public class LogEntry extends LogInfo implements Serializable
{

  private static final long serialVersionUID = 5916956534055142899L;

  private final LogEntryId _id;

  /**
   * The id depends only on the file date and the position, not on the line text, so equal ids mean
   * the same slot in the same log file.
   */
  public LogEntry( final Date filedate, final long position, final String logline )
  {
    super( logline );
    _id = new LogEntryId( filedate, position );
  }

  /**
   * Returns the id of the log entry.
   * The identification is built out of the filedate and the entry position within the log file.
   *
   * @return the id of the log entry
   */
  public LogEntryId getId()
  {
    return _id;
  }
}
