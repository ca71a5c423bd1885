/*
 * Shared empty TemplateDocument whose print writes nothing and whose isEmpty always returns true.
 * It reports a fixed info text and has no source object.
 */
package de.galbevo.firstspirit.access.template;

import de.galbevo.firstspirit.parser.AbstractTemplateElement;

import java.io.IOException;

public class EmptyTemplateDocument extends AbstractTemplateElement implements TemplateDocument {

  public static final TemplateDocument INSTANCE = new EmptyTemplateDocument();


  protected EmptyTemplateDocument() {
  }

  public void print(Evaluator evaluator) throws IOException {
  }

  public void setInfo(String info) {
    // The info text is fixed as "empty template", so changing it is refused, and setSourceObject
    // throws in the same way.
    throw new UnsupportedOperationException();
  }

  public void setSourceObject(Object gomScriptSource) {
    throw new UnsupportedOperationException();
  }

  public Object getSourceObject() {
    return null;
  }

  public String getInfo() {
    return "empty template";
  }

  public boolean isAnonymous() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return true;
  }
}
