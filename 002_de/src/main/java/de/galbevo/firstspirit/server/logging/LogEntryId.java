package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.util.HashCodeBuilder;

import java.io.Serializable;
import java.util.Date;

/**
 * A log entry id is build out of the date of creation and the position of the entry within the logging file.
 *
 */
public class LogEntryId implements Serializable
{

  private static final long serialVersionUID = -4233636450973167322L;

  private final long _filedate;
  private final long _position;
  /**
   * Transient: after deserialization it is null and toString rebuilds it from the two numbers.
   */
  private transient String _entryId; // cached string form, built lazily in toString()


  private LogEntryId( final long filedate, final long position, final String entryId )
  {
    _filedate = filedate;
    _position = position;
    _entryId = entryId;
  }


  public LogEntryId( final Date filedate, final long position )
  {
    // Throws NullPointerException if filedate is null.
    this( filedate.getTime(), position, null );
  }


  /**
   * Parses the "filedate_position" form produced by toString, for example "1000_42" gives filedate
   * 1000 and position 42.
   */
  public static LogEntryId valueOf( final String entryId )
  {
    if ( entryId != null )
    {
      final String[] timeAndPosition = entryId.split( "_" );
      // Needs exactly one underscore. "1_2_3" and "" both fail here and end in the exception
      // below.
      if ( timeAndPosition.length == 2 )
      {
        try
        {
          // The input string is kept as the cached form, so toString returns it exactly as given.
          return new LogEntryId( Long.parseLong( timeAndPosition[0] ), Long.parseLong( timeAndPosition[1] ), entryId );
        }
        catch ( final NumberFormatException e )
        {
        }
      }
    }

    // Null, a wrong part count and non-numeric parts all lead to this exception.
    throw new IllegalArgumentException( "Invalid entry ID: " + entryId );
  }


  public Date getFiledate()
  {
    // Returns a new Date each call, so changing it does not affect this id.
    return new Date( _filedate );
  }


  public long getPosition()
  {
    return _position;
  }


  /**
   * Returns a string representing a log id.
   *
   * @return a string in the format {@code #filedate#_#entryPosition#}
   */
  @Override
  public String toString()
  {
    if ( _entryId == null )
    {
      _entryId = String.valueOf( _filedate ) + "_" + String.valueOf( _position );
    }
    return _entryId;
  }


  @Override
  public boolean equals( final Object obj )
  {
    if ( obj instanceof LogEntryId )
    {
      final LogEntryId other = (LogEntryId) obj;
      // Compares only the two numbers; the cached string has no effect on equality.
      return _filedate == other._filedate && _position == other._position;
    }
    return false;
  }


  @Override
  public int hashCode()
  {
    return new HashCodeBuilder( 12 ).append( _filedate ).append( _position ).toHashCode();
  }

}
