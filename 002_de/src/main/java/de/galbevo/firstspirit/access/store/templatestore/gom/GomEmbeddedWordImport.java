/*
 * Holds raw XML for an element tagged WORDIMPORT: setEmbeddedXml stores the given string
 * unchanged, null included, and getEmbeddedXml returns it.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.template.ParsingError;

@GomDoc(description = "Word import embeddee.", since = "4.0")
public class GomEmbeddedWordImport extends AbstractGomElement implements GomEmbeddedXml
{
  private static final long serialVersionUID = 1L;
  public static final String TAG = "WORDIMPORT";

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

  @Override
  public void setEmbeddedXml( final String xml ) throws ParsingError
  {
    // No parsing happens here, so ParsingError is never thrown by this method.
    _xml = xml;
  }
}
