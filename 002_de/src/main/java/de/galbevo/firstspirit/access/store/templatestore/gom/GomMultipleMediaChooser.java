package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;

/**
 * @since 4.0
 */
@GomDoc( description = "MultipleMediaChooser editor.", since = "4.0" )
public class GomMultipleMediaChooser extends GomFile
{
  /**
   * Tag used when no explicit tag has been set on the element.
   */
  public static final String TAG = "CMS_INPUT_MULTIPLEMEDIACHOOSER";
  private static final long serialVersionUID = 1L;

  private MediaType _mediaTypes;
  /**
   * A primitive int, so it starts at 0, meaning all media on one page, and setCountPerPage(null)
   * throws NullPointerException on unboxing.
   */
  private int _countPerPage;

  /**
   * {@inheritDoc}
   *
   * @see GomElement#getDefaultTag()
   */
  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  /**
   * @return the allowed media types
   *
   * @since 4.0
   */
  @GomDoc( description = "Allowed media types.", since = "4.0" )
  @Default( "PICTURE" )
  public MediaType getMediaTypes()
  {
    return _mediaTypes;
  }

  public void setMediaTypes( final MediaType value )
  {
    _mediaTypes = value;
  }

  /**
   * @return count of media rendered on one page.
   *
   * @since 4.0
   */
  @GomDoc( description = "Count of media rendered on one page (0 = all media on one page).", since = "4.0" )
  @Default( "0" )
  public Integer getCountPerPage()
  {
    return _countPerPage;
  }

  public void setCountPerPage( final Integer value )
  {
    _countPerPage = value;
  }

  /**
   * Returns the allowed media types, {@link MediaType#PICTURE} if none are set.
   */
  public MediaType mediaTypes()
  {
    // Null falls back to PICTURE, matching the documented default.
    if ( getMediaTypes() == null ) {
      return MediaType.PICTURE;
    }
    return getMediaTypes();
  }

}
