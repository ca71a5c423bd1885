package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.store.access.templatestore.ExtendedGomSourceProvider;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Ein Dom-Element basierend auf einem Format-Template mit einem Stylesheet-Format.
 */
public abstract class
    ElementRendererWithStyle
    extends ElementRenderer
{
    static final String STYLE_VARIABLE = "#style";

    ElementRendererWithStyle(final AbstractGenerationContext gc, final Element element, final ElementTemplateProvider templateProvider)
    {
        super(gc, element, templateProvider);
    }


    // JavaDoc inherited
    public Object _getValue(final String variableName)
    {
        if (STYLE_VARIABLE.equals(variableName))
        {
            StyleTemplate styleTemplate = getStyleTemplate();
            if (styleTemplate != null) return new StyleRenderer(
                getGenerationContext(),
                getElement(),
                getElementTemplateProvider(),
                styleTemplate
            );
        }

        final Object value = super._getValue(variableName);
        // A variable that the context does not know is taken from an element attribute.
        return value != null ? value : attr(variableName);
    }


    /**
     * Returns the value of the attribute with the specified name on the represented element.
     *
     * <p>
     *    If the attribute is not defined directly on the element and the attribute is an attribute of
     *    the default stylesheet format, its default value is returned.
     * </p>
     *
     * @param name name of the attribute to return
     * @return value of the attribute with the specified name
     */
    public String attr(final String name)
    {
        Attr attr = _element.getAttributeNode(name);
        if (attr != null) return attr.getValue();

        final StyleTemplate styleTemplate = getStyleTemplate();
        if (styleTemplate != null)
        {
            // Default values depend on whether the release or the current state is being
            // generated.
            final Data data = ((ExtendedGomSourceProvider)styleTemplate).getDefaults(getGenerationContext().isRelease());
            DataValue dataValue = data.get(name);
            if (dataValue != null)
            {
                // Style defaults are read from the language-independent value.
                final Object value = dataValue.getEditor().get(EditorValue.SOLE_LANGUAGE);
                return Objects.toStringOrNull(value);
            }
        }

        return super.attr(name);
    }


    abstract StyleTemplate getStyleTemplate();
}
