/*
 * Renders an element through a style template: the tag template comes from the style template for
 * the context's template set, and variable lookups fall back to the element's attributes and then
 * to the style template's default values.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.store.access.templatestore.ExtendedGomSourceProvider;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * FOR INTERNAL USE ONLY!
 */
public class StyleRenderer extends ElementRenderer
{
  private StyleTemplate _styleTemplate;

  StyleRenderer(final AbstractGenerationContext gc,
                final Element ele,
                final ElementTemplateProvider templateProvider,
                final StyleTemplate styleTemplate)
  {
    super(gc, ele, templateProvider);
    _styleTemplate = styleTemplate;
  }

  @Override
  protected TemplateDocument getTagTemplate()
  {
    return _styleTemplate.getTemplateDocument(getGenerationContext().getTemplateSet());
  }

  @Override
  public Object _getValue(final String variableName)
  {
    // Variables already known to the renderer win; only a null result falls through to the
    // attribute lookup.
    final Object value = super._getValue(variableName);
    return value != null ? value : attr(variableName);
  }

  @Override
  public String attr(String name)
  {
    // A present attribute wins even when its value is empty.
    final Attr attr = _element.getAttributeNode(name);
    if (attr != null)
      return attr.getValue();

    // fall back to the style template's default value
    final Data data = ((ExtendedGomSourceProvider) _styleTemplate).getDefaults(getGenerationContext().isRelease());
    // Defaults come from the release or current state per the context; the cast requires the style
    // template to implement ExtendedGomSourceProvider.
    final DataValue dataValue = data.get(name);
    if (dataValue != null)
    {
      final Object value = dataValue.getEditor().get(EditorValue.SOLE_LANGUAGE);
      // The language-independent value as a string, or null.
      return Objects.toStringOrNull(value);
    }

    return null;
  }

  @Override
  public boolean isEmpty()
  {
    // Never empty, even without content.
    return false;
  }
}
