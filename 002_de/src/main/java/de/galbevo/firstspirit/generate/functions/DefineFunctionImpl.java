/*
 * Header function whose context object is the template element given through setSource. When no
 * source has been set, it returns the shared EmptyTemplateDocument instance instead, so evaluation
 * never yields null for the context.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.template.EmptyTemplateDocument;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.impl.functions.GenericHeaderFunction;

/**
 * Template function 'define'.
 */
public class DefineFunctionImpl extends GenericHeaderFunction
{
  public static final String NAME = "define";

  private TemplateElement _source;

  public String getFunctionName()
  {
    // Returns the same literal as NAME.
    return "define";
  }

  public void setSource(final TemplateElement value)
  {
    _source = value;
  }

  public TemplateElement getSource()
  {
    return _source;
  }

  protected Object getContextObject(final Evaluator evaluator) throws Exception
  {
    if (_source == null)
    {
      return EmptyTemplateDocument.INSTANCE;
    }
    else
    {
      return _source;
    }
  }
}
