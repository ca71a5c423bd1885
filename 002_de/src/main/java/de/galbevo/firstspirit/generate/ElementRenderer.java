package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Drainable;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.Printable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Ausgabe eines Dom-Elementes basierend auf einem Format-Template.
 */
public class
    ElementRenderer
    extends ContextImpl
    implements Printable
{
    /**
     * The variable name through which a tag template reaches the rendered child content.
     */
    static final String CONTENT_VARIABLE = "#content";

    final  Element              _element;
    final  AbstractGenerationContext     _gc;
    private boolean             _anonymous;
    private final ElementTemplateProvider _templateProvider;

    ElementRenderer(final AbstractGenerationContext gc, final Element element, final ElementTemplateProvider templateProvider)
    {
        super("ElementRenderer-"+element.getTagName());
        _templateProvider = templateProvider;
        _gc        = gc;
        _element   = element;

        // Member der Basisklasse setzen, ohne die Methode für Subklassen aufzurufen
        _setVariableValue(CONTENT_VARIABLE, null);
    }


    /**
     *
     * @return the generation context
     */
    protected AbstractGenerationContext getGenerationContext()
    {
        return _gc;
    }


    /**
     * Prints the given DOM element with a suitable renderer.
     *
     * @param gc            the GenerationContext
     * @param parent        the next parent renderer
     * @param element       the DOM element to display
     * @throws IOException  if an error occurs while generating the output
     */
    static void printElement(final AbstractGenerationContext gc, final ElementRenderer parent, final Element element) throws IOException
    {
        final ElementRenderer elemRenderer = createElementRenderer(gc, parent, element);
        elemRenderer.print(gc);
    }


    /**
     * Prints the given DOM element and its content, taking the templates of the elements from the
     * given provider (e.g. for json output).
     *
     * @param gc               the GenerationContext
     * @param templateProvider the provider of the element templates, may be {@code null}
     * @param element          the DOM element to display
     * @throws IOException     if an error occurs while generating the output
     */
    public static void printElementUsing(final AbstractGenerationContext gc, final ElementTemplateProvider templateProvider, final Element element) throws IOException
    {
        final ElementRenderer elementRenderer = new ElementRenderer(gc, element, templateProvider);
        elementRenderer.setAnonymous(true);
        elementRenderer.print(gc);
    }


    static ElementRenderer createElementRenderer(final AbstractGenerationContext gc, final ElementRenderer parent, final Element element)
    {
        // The template provider is passed down from the parent; a renderer without a parent has
        // none.
        final ElementTemplateProvider templateProvider = (parent != null ? parent.getElementTemplateProvider() : null);
        final String tagName = element.getTagName();
        // The switch on the first character is only a fast pre-filter; the full tag name is still
        // compared.
        switch (tagName.charAt(0))
        {
            case 'C':
                // CMS_LINK
                if ("CMS_LINK".equals(tagName))
                {
                    Link link = LinkFactory.getLink
                    (
                        element,
                        gc.getUserService(),
                        gc.getLanguage(),
                        gc.isRelease()
                    );

                    return new LinkRenderer
                    (
                        gc,
                        link
                    );
                }
                break;

            case 'l':
                // LI
                if ("li".equals(tagName))
                {
                    // A "li" outside a list renderer is only logged and then rendered like any
                    // other element.
                    if (parent instanceof ListElementRenderer) return new ListItemElementRenderer(gc, (ListElementRenderer)parent, element);
                    else
                        Logging.logWarning("inconsistent list structure", ElementRenderer.class);
                }
                break;

            case 't':
                // Table
                if ("table".equals(tagName))
                {
                    return new TableElementRenderer(gc, element, templateProvider);
                }
                break;

            case 'u':
                // UL
                if ("ul".equals(tagName))
                {
                    return new ListElementRenderer(gc, element, templateProvider);
                }
                break;
        }
        // default:
        final ElementRenderer elementRenderer = new ElementRenderer(gc, element, templateProvider);
        elementRenderer.setAnonymous(true);
        return elementRenderer;
    }


    private void setAnonymous(final boolean anonymous)
    {
        _anonymous = anonymous;
    }


    /**
     * Returns the DOM-Element represented by this ElementRenderer.
     * @return the element
     */
    public final Element getElement()
    {
        return _element;
    }


    /**
     * Returns the value of the attribute with the specified name on the represented element.
     *
     * @param name name of the attribute to return
     * @return value of the attribute with the specified name, or {@code null} if it is not set
     */
    public String attr(final String name)
    {
        Attr attr = _element.getAttributeNode(name);
        return attr != null ? attr.getValue() : null;
    }


    /**
     * The template from the provider comes first; the format template for the tag name is the
     * fallback.
     */
    protected TemplateDocument getTagTemplate()
    {
        if (_templateProvider != null)
        {
            final TemplateDocument template = _templateProvider.getTagTemplate(this);
            if (template != null) return template;
        }

        return _gc.getFormatTemplateDocument(_element.getTagName());
    }


    // JavaDoc inherited
    public boolean isAnonymous()
    {
        return _anonymous;
    }


    // JavaDoc inherited
    public void print(final Evaluator evaluator) throws IOException
    {
        // This renderer stays on the evaluator's context stack for the whole print; the finally
        // block pops it even after an error.
        evaluator.pushContext(this);
        try
        {
            final TemplateDocument tagTemplate = getTagTemplate();
            if (tagTemplate != null)
            {
                evaluator.print(tagTemplate);
            }
            else ((ChildPrinter)getContent()).print(evaluator);  // Fallback
        }
        catch (final RuntimeException re)
        {
            // Runtime errors are logged through the evaluator and not rethrown, so the rest of the
            // output goes on.
            evaluator.logError(re.getMessage(), re);
        }
        finally {
            evaluator.popContext();
        }
    }


    // JavaDoc inherited
    public void printSource(final PrintWriter out)
    {
        // do nothing
    }


    // JavaDoc inherited
    @Override
    public Object _getValue(final String variableName)
    {
        if (CONTENT_VARIABLE.equals(variableName)) return getContent();
        else return super._getValue(variableName);
    }


    /**
     * the tag template receives {@code CONTENT_VARIABLE} as a value which calls this method on this element renderer.
     * @return the content
     */
    public Object getContent()
    {
        // A new ChildPrinter is created for every read of the content variable.
        return new ChildPrinter();
    }


    // JavaDoc inherited
    public void setVariableValue(final String variableName, final Object value)
    {
        super.setVariableValue(variableName, value);
        // The value is also written to the parent context, so it stays visible after this context
        // is popped.
        getParentContext().setVariableValue(variableName, value);
    }


    // JavaDoc inherited
    public int getSourceLine()
    {
        return -1;
    }


    // JavaDoc inherited
    public int getSourceColumn()
    {
        return -1;
    }


    /**
     * @return -1
     */
    public int getCurrentSourceLine()
    {
        return getSourceLine();
    }


    /**
     * @return -1
     */
    public int getCurrentSourceColumn()
    {
        return getSourceColumn();
    }


    // JavaDoc inherited
    public String getInfo()
    {
        final FormatTemplate template = _gc.getFormatTemplate(_element.getTagName());
        if (template != null)
        {
            return "Format Template '" + template.getName() + "', tag '" + _element.getTagName() + "' (id=" + template.getId() + ')';
        }
        else
        {
            return "Format Template '" + _element.getTagName() + '\'';
        }
    }


    // JavaDoc inherited
    public int getChildCount()
    {
        return 0;
    }


    // JavaDoc inherited
    public TemplateElement getChildAt(final int index)
    {
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }


    // JavaDoc inherited
    public void insertChild(final int index, final Printable newChild)
    {
        throw new UnsupportedOperationException();
    }


    // JavaDoc inherited
    public void removeChild(final int index)
    {
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }


    /**
     * @return {@code true} if this element is empty
     */
    public boolean isEmpty()
    {
        // An element also counts as empty when its first child has an empty string form.
        return getElement().getFirstChild() == null ? true : ((getElement().getFirstChild().toString().length() == 0) ? true : false);
    }


    protected ElementTemplateProvider getElementTemplateProvider()
    {
        return _templateProvider;
    }


    // ~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~


    public class
        ChildPrinter
        implements Printable
    {
        private Writer _filterOut;

        // JavaDoc inherited
        public void print(final Evaluator evaluator) throws IOException
        {
            for (Node child = _element.getFirstChild(); child != null; child = child.getNextSibling())
            {
                switch (child.getNodeType())
                {
                    case Node.ELEMENT_NODE:
                        printElement(_gc, ElementRenderer.this, (Element)child);
                        break;
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                        // The filter writer is chosen on the first text node and kept for later
                        // ones.
                        if (_filterOut == null)
                        {
                            Writer out = _gc.getOut();
                            Writer filterWriter = _gc.getFilterWriter(_element.getNodeName());
                            // If no own filter exists and format inheritance is on, the filter of
                            // the nearest ancestor with its own filter is used.
                            if (filterWriter == out && Boolean.TRUE.equals(_gc.getVariableValue("inherit_format_conversion")))
                            {
                                // Filter-Writer eines übergeordneten Elements verwenden
                                Node parent = _element.getParentNode();
                                while (parent != null && filterWriter == out)
                                {
                                    filterWriter = _gc.getFilterWriter(parent.getNodeName());
                                    parent = parent.getParentNode();
                                }
                            }
                            _filterOut = filterWriter;
                        }
                        _filterOut.write(child.getNodeValue());
                        // A Drainable writer is drained after each text node.
                        if (_filterOut instanceof Drainable) ((Drainable) _filterOut).drain();
                        break;
                    default:
                        break;
                }
            }
        }

        // JavaDoc inherited
        public void printSource(final PrintWriter out)
        {
            // do nothing
        }

        // JavaDoc inherited
        public int getSourceLine()
        {
            return -1;
        }

        // JavaDoc inherited
        public int getSourceColumn()
        {
            return -1;
        }

        // JavaDoc inherited
        public int getCurrentSourceLine()
        {
            return getSourceLine();
        }

        // JavaDoc inherited
        public int getCurrentSourceColumn()
        {
            return getSourceColumn();
        }

        // JavaDoc inherited
        public String getInfo()
        {
            return null;
        }

        // JavaDoc inherited
        public int getChildCount()
        {
            return 0;
        }

        // JavaDoc inherited
        public TemplateElement getChildAt(final int index)
        {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }

        // JavaDoc inherited
        public void insertChild(final int index, final Printable newChild)
        {
            throw new UnsupportedOperationException();
        }

        // JavaDoc inherited
        public void removeChild(final int index)
        {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }

        /**
         * @return {@code true} if this element is empty
         */
        public boolean isEmpty()
        {
            return getElement().getFirstChild() == null ? true : false;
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
            return ElementRenderer.this.attr(name);
        }

        /**
         * Always returns {@code true}.
         * @see Printable#isAnonymous()
         */
        public boolean isAnonymous()
        {
            return true;
        }
    }


}
