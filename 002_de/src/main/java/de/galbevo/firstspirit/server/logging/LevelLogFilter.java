package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.LogLevel;
import de.galbevo.firstspirit.logging.LogInfo;

import java.io.Serializable;

/**
 * A {@link LogFilter} that accepts all log elements whose {@link LogLevel} is included by the specified level.
 *
 */
public class LevelLogFilter implements LogFilter, Serializable
{

  private static final long serialVersionUID = 6184951480968819179L;
  private LogLevel _level;


  public LevelLogFilter( final LogLevel level )
  {
    _level = level;
  }


  public boolean accept( final LogInfo entry )
  {
    // A null level, or a null entry, rejects everything instead of throwing.
    return _level != null && entry != null && _level.includes( entry.getLevel() );
  }


  @Override
  public String toString()
  {
    // Text shown for this filter, for example "Level = INFO".
    return "Level = " + _level;
  }
}
