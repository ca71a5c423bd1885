package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.StringUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Date and message parsed from a single log line.
 *
 */
public class LogEntryImport implements Serializable
{
  private final Date _entryDate;
  private final String _entryMessage;


  public LogEntryImport( final String logLine )
  {
    // the date part ends at the second space
    final int pos = logLine.indexOf( " ", logLine.indexOf( " " ) + 1 );
    final String dateString = logLine.substring( 0, pos );
    _entryDate = StringUtil.parseDateString( dateString );
    _entryMessage = logLine.substring( pos );
  }


  public Date getEntryDate()
  {
    return _entryDate;
  }


  public String getEntryMessage()
  {
    return _entryMessage;
  }
}
