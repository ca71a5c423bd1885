/*
 * Element for the CMS_COMMENT tag that keeps its embedded XML as a raw string. It reports that it
 * has no representation and that it is always hidden.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.template.ParsingError;

/**
 * Comment with embedded XML.
 *
 * @since 4.0
 */
@GomDoc(
        description = "Comment container for XML elements.",
        since = "4.0"
)
public class GomComment extends AbstractGomElement implements GomEmbeddedXml, GomHideable
{
  private static final long serialVersionUID = 1L;

  /**
   * The XML tag representing {@code this} class.
   */
  public static final String TAG = "CMS_COMMENT";

  private String _xml;

  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  @Override
  public String getEmbeddedXml()
  {
    return _xml;
  }

  /**
   * Stores the string exactly as given, including null, and never throws the declared
   * ParsingError.
   */
  @Override
  public void setEmbeddedXml(final String xml)
      throws ParsingError
  {
    _xml = xml;
  }

  @Override
  public boolean hasRepresentation()
  {
    return false;
  }

  @Override
  public boolean isHidden()
  {
    return true;
  }
}
