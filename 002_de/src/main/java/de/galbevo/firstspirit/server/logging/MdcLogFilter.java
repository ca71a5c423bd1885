package de.galbevo.firstspirit.server.logging;

import de.galbevo.firstspirit.logging.LogInfo;

import java.io.Serializable;

/**
 * A {@link LogFilter} that accepts all log elements which have a attribute with the specified
 * value.
 *
 */
public class MdcLogFilter implements LogFilter, Serializable
{
  private String _mdcKey;
  private String _mdc;
  private static final long serialVersionUID = -5100811606851453270L;


  public MdcLogFilter( final String mdcKey, final String mdc )
  {
    _mdcKey = mdcKey;
    _mdc = mdc;
  }


  public boolean accept( final LogInfo entry )
  {
    // A null value or a null entry throws NullPointerException; entries that lack the key do not
    // match.
    return _mdc.equals( entry.getMdc( _mdcKey ) );
  }


  @Override
  public String toString()
  {
    return _mdcKey + " = " + _mdc;
  }
}
