/*
 * Language-info list typed for GomExpressionLangInfo: the constructor hands that class to the base
 * list, and get and resolve narrow the inherited results by casting.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

public class GomExpressionLangInfos extends DefaultGomLangInfos
{
  private static final long serialVersionUID = 1L;

  public GomExpressionLangInfos()
  {
    super( GomExpressionLangInfo.class );
  }

  @Override
  public GomExpressionLangInfo get( final int index )
  {
    return (GomExpressionLangInfo) super.get( index );
  }

  @Override
  public GomExpressionLangInfo get( final String lang )
  {
    return (GomExpressionLangInfo) super.get( lang );
  }

  @Override
  public GomExpressionLangInfo resolve( final String lang )
  {
    return (GomExpressionLangInfo) super.resolve( lang );
  }
}
