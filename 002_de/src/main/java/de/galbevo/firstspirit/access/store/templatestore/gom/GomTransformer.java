/*
 * Serializes a GomElement tree back into its XML text. transformGomElement builds a MetaElement
 * for the root, then transformElement walks the tree into an intermediate GuiXmlNode tree. Along
 * the way, transformAttributes fills XML attributes and transformChilds adds child elements, mixin
 * content and list entries, each guided by the MetaElement's attribute descriptions. Empty lists
 * and transient include configurations yield null and are left out. GuiXmlNode.appendTo then
 * renders the tree, either compactly or pretty-printed with the transformer's indent,
 * line-wrapping and blank-line rules. The pretty flag and indent are read during rendering, so
 * they must be set before transformGomElement is called.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.xml.XmlParser;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Transforms an existing DOM to an XML String.
 */
@SuppressWarnings({"HardCodedStringLiteral", "HardcodedLineSeparator", "UnusedDeclaration"})
public class GomTransformer
    extends GomHandler
{
    // Attribute names that sort first, in this order; all other names follow alphabetically.
    private final static List<String> EXEMPTIONS = Arrays.asList( "name", "type", "lang", "value", "label" );

    // Orders attributes by their EXEMPTIONS position, with unlisted names after listed ones and
    // sorted by String.compareTo among themselves. For example, "name" (0) comes before "value"
    // (3), and "label" (4) before "id" (-1). For "id" versus "class", both are unlisted, so
    // "class" comes first. Two listed names only compare equal when they are the same name, so the
    // TreeMap keeps one entry per key.
    public static final Comparator<? super String> GOM_ATTRIBUTE_COMPARATOR = new Comparator<String>()
    {
        @Override
        public int compare( final String pLeft, final String pRight )
        {
            final int leftPrio = EXEMPTIONS.indexOf( pLeft );
            final int rightPrio = EXEMPTIONS.indexOf( pRight );
            if ( leftPrio < 0 && rightPrio < 0 )
            {
                return pLeft.compareTo( pRight );
            }
            if ( leftPrio == rightPrio )
            {
                return 0;
            }

            if ( leftPrio < 0 )
            {
                return 1;
            }

            if ( rightPrio < 0 )
            {
                return -1;
            }

            return ( leftPrio < rightPrio ? -1 : 1 );
        }
    };
    // Attributes are only considered for one-per-line wrapping when there are more than this many.
    private static final int ATTRIBUTE_COUNT_BEFORE_BREAK = 3;
    // Estimated line width above which the attributes are wrapped.
    private static final int COLUMN_COUNT_BEFORE_BREAK = 108;

    // Passed to every MetaElement lookup so the meta data can resolve specialists.
    private final SpecialistsBroker _specialistsBroker;
    // Read by GuiXmlNode.appendTo on every node; false gives compact output with no added line
    // breaks or indentation.
    private boolean _pretty;
    private String _indent;

    /**
     * Initializes a new instance of this class using the specified broker.
     *
     * @param pSpecialistsBroker the specialists broker.
     */
    public GomTransformer( final SpecialistsBroker pSpecialistsBroker, final boolean pPretty )
    {
        _specialistsBroker = pSpecialistsBroker;
        setPretty( pPretty );
    }

    /**
     * Initializes a new instance of this class using the specified broker.
     *
     * @param pSpecialistsBroker the specialists broker.
     */
    public GomTransformer( final SpecialistsBroker pSpecialistsBroker )
    {
        // Leaves _pretty false, so output from an instance built this way is compact unless
        // setPretty is called.
        _specialistsBroker = pSpecialistsBroker;
    }

    // A null indent means two spaces, so indent() always has a non-null unit to repeat.
    public String getIndent()
    {
        if ( _indent == null )
        {
            return "  ";
        }
        return _indent;
    }

    public void setIndent( final String pIndent )
    {
        _indent = pIndent;
    }

    public boolean isPretty()
    {
        return _pretty;
    }

    public void setPretty( final boolean pPretty )
    {
        _pretty = pPretty;
    }

    /**
     * Transforms a GomElement into an XML-String of it.
     *
     * @param dom - The given GomElement.
     */
    @SuppressWarnings( { "HardCodedStringLiteral" } )
    public String transformGomElement( final GomElement dom )
    {
        // The root's meta data comes from its tag and runtime class. Its serialization starts at
        // level 0 with no prolog.
        final MetaElement root = MetaElement.createMetaElement( dom.getGomElementTag(), dom.getClass(), _specialistsBroker );
        final GuiXmlNode rootGui = transformElement( root, dom );
        if ( rootGui == null )
        {
            // Reached when the root is an empty list or a transient include configuration.
            return "<CMS_MODULE>\n</CMS_MODULE>";
        }

        // In pretty mode the epilog puts a blank line before the root's closing tag.
        rootGui.epilog = true;
        return rootGui.appendTo( new StringBuilder(), 0 ).toString();
    }

    /**
     * Transforms a GomElement into XML according the meta element.
     *
     * @param metaElement The meta data including informations about level name
     *                    etc(like XSD).
     * @param dom         - The given GomElement.
     */
    private GuiXmlNode transformElement( final MetaElement metaElement,
                                         final GomElement dom )
    {
        final GuiXmlNode currentXMLElement;
        // This may also be the case, if the AttributeName has another name
        // than the default element name
        final GomIncludeConfiguration includeConfiguration = dom.getIncludeConfiguration();
        // An include configuration replaces the element completely. The element's own attributes
        // and children are not written; the configuration is serialized in its place with its own
        // meta data.
        if ( includeConfiguration == null )
        {
            if ( dom instanceof GomEmbeddedXml )
            {
                final GomEmbeddedXml content = (GomEmbeddedXml) dom;
                // Embedded XML keeps its raw text as the node's name and is emitted as-is, so no
                // attributes or children are collected for it.
                currentXMLElement = new GuiEmbeddedNode( content.getEmbeddedXml() );
            }
            else
            {
                currentXMLElement = new GuiXmlNode( dom.getGomElementTag() );
                transformAttributes( metaElement, dom, currentXMLElement );
                transformChilds( metaElement, dom, currentXMLElement );
                // Special treatment: If list is empty, don't write it to the
                // output,
                // but only if it is no derived type of a normal GomElement and
                // a list.
                if ( ( dom instanceof GomList<?> ) &&
                    currentXMLElement.isEmpty() )
                {
                    // Returning null makes every caller drop the node, so an empty list leaves no
                    // tag at all.
                    return null;
                }
            }
        }
        else
        {
            // Non-transient configurations recurse through transformElement with meta data built
            // from the configuration's own tag and class.
            if ( !isTransientIncludeConfiguration( includeConfiguration ) )
            {
                final MetaElement migcMetaElement =
                    MetaElement.createMetaElement(
                        includeConfiguration.getGomElementTag(),
                        includeConfiguration.getClass(),
                        _specialistsBroker );
                currentXMLElement = transformElement( migcMetaElement, includeConfiguration );
            }
            else
            {
                // Do nothing in case of transient include
                // configurations
                currentXMLElement = null;
            }
        }

        return currentXMLElement;
    }

    /**
     * Transforms the single attributes listed in the meta element.
     */
    private void transformAttributes( final MetaElement metaElement,
                                      final GomElement tree,
                                      final GuiXmlNode currentXMLElement )
    {
        // String-type (=Scalar) Attributes of this Element
        for ( final MetaAttribute metaAttribute : metaElement.getChilds() )
        {
            // Ignore all elements, as these are treated as childs.
            if ( metaAttribute.isXmlAttribute() )
            {
                // Attributes which are normally distributed over elements...
                if ( metaAttribute.isDeprecated() )
                {
                    // Deprecated attributes are read but never written back.
                    continue;
                }

                Object content = metaAttribute.getValue( tree );
                if ( content != null )
                {
                    if ( ( content instanceof Enum ) || ( content instanceof Item ) )
                    {
                        // Enum and Item values are written as lower-case names, with the ENGLISH
                        // locale so the result does not depend on the default locale. For example,
                        // an enum constant CHECKBOX becomes "checkbox". Other values go through
                        // String.valueOf.
                        content = content.toString().toLowerCase( Locale.ENGLISH );
                    }

                    currentXMLElement.attributes.put( metaAttribute.getName(),
                        String.valueOf( content ) );
                }
            }
        }

        // Add all attributes inherited by mixins recursively.
        if ( tree instanceof GomPolymorphic )
        {
            // Mixins run after the element's own attributes, and the TreeMap keeps one value per
            // name, so a mixin attribute replaces an own attribute with the same name. Mixins are
            // expanded recursively if they are polymorphic too.
            final List<GomElement> mixins = ( (GomPolymorphic)tree ).getMixins();
            for ( final GomElement mixin : mixins )
            {
                final MetaElement metaMixin = MetaElement.createMetaElement( mixin.getGomElementTag(), mixin.getClass(), _specialistsBroker );
                transformAttributes( metaMixin, mixin, currentXMLElement );
            }
        }
    }

    /**
     * Transforms the child elements listed in the meta element.
     */
    private void transformChilds( final MetaElement pMetaElement,
                                  final GomElement pTree,
                                  final GuiXmlNode currentXMLElement )
    {
        // Write the single sub-elements
        for ( final MetaAttribute metaAttribute : pMetaElement.getChilds() )
        {
            // Element content
            if ( metaAttribute.isTextualContentAttribute() )
            {
                // A null value leaves the element without content. A later textual
                // attribute in the loop overwrites an earlier one.
                final Object textValue = metaAttribute.getValue( pTree );
                currentXMLElement.content = textValue == null ? null : XmlUtilities.normalizeText( String.valueOf( textValue ) );
                continue;
            }

            // Ignore all attribute, as these are treated elsewhere.
            if ( metaAttribute.isXmlAttribute() )
            {
                continue;
            }

            // ...Ignoring deprecated elements...
            if ( metaAttribute.isDeprecated() )
            {
                continue;
            }

            // Now only for Elements which is declared as Attribute (often
            // lists) but are written as element...
            final MetaElement attributeMetaElement = metaAttribute.asMetaElement( _specialistsBroker );
            // Any remaining meta attribute is expected to hold a GomElement; a value of another
            // type would fail this cast.
            final GomElement attributeGomElement = (GomElement) metaAttribute.getValue( pTree );
            if ( ( attributeGomElement != null ) &&
                ( attributeGomElement.getGomElementTag() != null ) )
            {
                // Children without a tag are skipped, and a null result (empty list, transient
                // include) adds nothing.
                final GuiXmlNode child = transformElement( attributeMetaElement, attributeGomElement );
                // If child was empty, don't add to the XML-Tree as well
                if ( child != null )
                {
                    currentXMLElement.children.add( child );
                }
            }
        }

        // Add all elements inherited by mixins recursively.
        if ( pTree instanceof GomPolymorphic )
        {
            final List<GomElement> mixins = ( (GomPolymorphic)pTree ).getMixins();
            for ( final GomElement mixin : mixins )
            {
                final MetaElement metaMixin = MetaElement.createMetaElement( mixin.getGomElementTag(), mixin.getClass(), _specialistsBroker );
                transformChilds( metaMixin, mixin, currentXMLElement );
            }
        }

        // if this is a list also write the list entries.
        if ( pTree instanceof GomList )
        {
            final GomList<?> list = (GomList<?>) pTree;
            for ( Iterator<?> iter = list.iterator(); iter.hasNext(); )
            {
                final GomElement subTree = (GomElement) iter.next();
                if ( subTree == null )
                {
                    continue;
                }
                final MetaElement subMetaElement;
                try
                {
                    // Looks up the entry's meta data by its tag within the list's meta element. An
                    // unknown tag raises NoSuchElementException.
                    subMetaElement = pMetaElement.getElement( subTree.getGomElementTag(), _specialistsBroker );
                }
                catch ( NoSuchElementException e )
                {
                    // Rethrown with the entry's class name appended, so the failing entry type
                    // shows in the message. The original cause is not attached.
                    throw new NoSuchElementException( e.getMessage() + " (Type: " + subTree.getClass().getSimpleName() + ")" );
                }
                final GuiXmlNode subTag = transformElement( subMetaElement, subTree );
                // If Element was empty, don't output
                if ( subTag != null )
                {
                    // In pretty mode a set prolog puts a blank line before the child. A set epilog
                    // puts a blank line before its closing tag, and here it marks editor-provider
                    // entries.
                    subTag.epilog = subTree instanceof GomEditorProvider;
                    // Add prolog for compatibility to
                    // old implementation.
                    // GUI-XML-Nodes are always created but they might not be
                    // written to the output.
                    // Checking subTag.isEmpty() here doesn't work since
                    // the children might be filtered later on, 
                    // e.g. <FORM_INPUT> elements /
                    // FORM_GROUP_DATA / FORM_INPUT_DATA.
                    // Therefore, we use a hack and add a prolog depending on
                    // element properties.
                    subTag.prolog = subTree instanceof GomFormElement ||
                        subTree instanceof GomHideable ||
                        subTree instanceof GomNameable ||
                        subTag.epilog;

                    currentXMLElement.children.add( subTag );
                }
            }
        }
    }


    // Intermediate node that transformElement builds and appendTo renders. name is the tag,
    // content is text that replaces children, and the prolog/epilog flags control blank lines in
    // pretty mode.
    class GuiXmlNode
    {
        String name;
        /**
         * Sorted by GOM_ATTRIBUTE_COMPARATOR, so attributes always print in the same order
         * whatever order they were added in.
         */
        Map<String, String> attributes = new TreeMap<String, String>( GOM_ATTRIBUTE_COMPARATOR );
        ArrayList<GuiXmlNode> children = new ArrayList<GuiXmlNode>();
        String content;
        boolean prolog;
        boolean epilog;

        GuiXmlNode( final String theName )
        {
            name = theName;
            prolog = false;
        }

        /**
         * Empty means no attributes, no children and no or zero-length content. Such nodes are
         * skipped when a parent renders its children.
         */
        protected boolean isEmpty()
        {
            return attributes.isEmpty()
                && children.isEmpty()
                && ( content == null || content.length() == 0 );
        }


        public StringBuilder appendTo( final StringBuilder builder, final int level )
        {
            final boolean breakAttributes;
            if ( isPretty() )
            {
                if ( prolog )
                {
                    builder.append( '\n' );
                }

                // Records the start position so the indentation width can be measured for the
                // line-length estimate.
                final int column = builder.length();
                indent( builder, level );
                if ( attributes.size() <= ATTRIBUTE_COUNT_BEFORE_BREAK )
                {
                    breakAttributes = false;
                }
                else
                {
                    // Estimates the line length. The indentation is counted, and each attribute
                    // adds key and value plus 4 for the space, '=' and two quotes; the tag name is
                    // not counted. Example: indent of 2 and four attributes with 4-char keys and
                    // 10-char values gives 2 + 4*18 = 74. Adding 2 for "/>" gives 76, which is at
                    // most 108, so there is no break.
                    int length = builder.length() - column;
                    for ( final Map.Entry<String, String> entry : attributes.entrySet() )
                    {
                        length += entry.getKey().length();
                        length += entry.getValue().length();
                        length += 4;
                    }

                    if ( children.isEmpty() && content == null )
                    {
                        length += 2;
                    }
                    else
                    {
                        length += 1;
                    }

                    // When true, each attribute goes on its own line, indented one level deeper
                    // than the tag.
                    breakAttributes = ( length > COLUMN_COUNT_BEFORE_BREAK );
                }
            }
            else
            {
                breakAttributes = false;
            }

            builder.append( '<' ).append( name );

            for ( final Map.Entry<String, String> entry : attributes.entrySet() )
            {
                if ( breakAttributes )
                {
                    builder.append( '\n' );
                    indent( builder, level + 1 );
                }
                else
                {
                    builder.append( ' ' );
                }

                builder.append( entry.getKey() ).append( "=\"" );

                // indented output with correct indentation for multi-line
                // attribute values
                final String value = StringUtil.normalize( entry.getValue() );
                // Multi-line values are re-indented only in pretty mode. Otherwise the normalized
                // value is written unchanged, line breaks included.
                if ( ( value.indexOf( '\n' ) != -1 ) && isPretty() )
                {
                    boolean first = true;
                    if ( value.startsWith( "\n" ) )
                    {
                        // A leading newline is kept, and the first token then also gets
                        // indentation.
                        first = false;
                        builder.append( '\n' );
                    }

                    // StringTokenizer skips empty tokens, so blank lines inside the value
                    // disappear. Each remaining line is trimmed and indented two levels deeper
                    // than the tag.
                    final StringTokenizer tokenizer = new StringTokenizer( value, "\n" );

                    while ( tokenizer.hasMoreTokens() )
                    {
                        if ( first )
                        {
                            first = false;
                        }
                        else
                        {
                            indent( builder, level + 2 );
                        }

                        final String token = tokenizer.nextToken();
                        builder.append( token.trim() );
                        if ( tokenizer.hasMoreTokens() )
                        {
                            builder.append( '\n' );
                        }
                    }
                }
                else
                {
                    builder.append( value );
                }

                builder.append( '"' );
            }

            // A node with neither children nor content is written self-closing. A node with
            // children that all turn out empty still gets an open/close pair.
            if ( children.isEmpty() && content == null )
            {
                builder.append( "/>" );
            }
            else
            {
                builder.append( '>' );
                // Content takes precedence: when content is set, children are not written.
                if ( content == null )
                {
                    for ( final GuiXmlNode node : children )
                    {
                        if ( !node.isEmpty() )
                        {
                            if ( isPretty() )
                            {
                                builder.append( '\n' );
                            }
                            node.appendTo( builder, level + 1 );
                        }
                    }
                    if ( isPretty() )
                    {
                        // The epilog adds a blank line before the closing tag. The closing tag
                        // itself is always put on a new line at the tag's own level.
                        if ( epilog )
                        {
                            builder.append( '\n' );
                        }
                        builder.append( '\n' );
                        indent( builder, level );
                    }
                }
                else
                {
                    // Content is appended as stored, with no escaping or indentation applied here.
                    builder.append( content );
                }
                builder.append( "</" ).append( name ).append( '>' );
            }

            return builder;
        }

        /**
         * Appends the indent unit pLevel times, so level 0 adds nothing.
         */
        void indent( final StringBuilder pBuilder, final int pLevel )
        {
            if ( getIndent() != null )
            {
                for ( int i = 0; i < pLevel; i++ )
                {
                    pBuilder.append( getIndent() );
                }
            }
        }
    }

    // Node for embedded XML whose name field holds the raw XML text instead of a tag name.
    class GuiEmbeddedNode
        extends GuiXmlNode
    {

        GuiEmbeddedNode( final String embeddedXml )
        {
            super( embeddedXml );
        }

        @Override
        protected boolean isEmpty()
        {
            // Blank embedded text counts as empty and is skipped by the parent.
            return name == null || name.trim().length() == 0;
        }

        @Override
        public StringBuilder appendTo( final StringBuilder pBuilder, final int pLevel )
        {
            // Only multi-line embedded XML in pretty mode is parsed and re-indented, so it lines
            // up with the surrounding output. Single-line text, or any text in compact mode, is
            // copied verbatim. The embedded node's prolog and epilog are passed on to the parsed
            // root.
            if ( name.indexOf( '\n' ) != -1 && isPretty() )
            {

                try
                {
                    final XmlPullParser parser = new XmlPullParser( name, 1, 1 );
                    parser.setMixedContentMode( false );
                    // Advances to the first token, which parseTag expects to be the opening tag.
                    parser.readToken();
                    final GuiXmlNode root = parseTag( parser );
                    root.prolog = prolog;
                    root.epilog = epilog;
                    root.appendTo( pBuilder, pLevel );
                }
                catch ( IOException ignore )
                {
                    // should not happen
                }
            }
            else
            {
                pBuilder.append( name );
            }
            return pBuilder;
        }

        /**
         * Expects lastToken to be a start element and builds a GuiXmlNode from it. On return,
         * lastToken is that element's end token, which the caller must read past.
         */
        private GuiXmlNode parseTag( final XmlPullParser parser ) throws ParsingError, IOException
        {
            // token 0: opening tag
            if ( parser.lastToken() != XmlParser.TOKEN_START_ELEMENT )
            {

                throw new ParsingError( "Expected opening tag!",
                    parser.getLine(),
                    parser.getCol() );
            }
            final String tagName = parser.getTagName();
            final GuiXmlNode elem = new GuiXmlNode( tagName );
            // Consumes attribute tokens; afterwards lastToken is the first non-attribute token,
            // which the checks below inspect.
            parseAttributes( parser, elem );
            // token 1: closing tag
            if ( parser.lastToken() != XmlParser.TOKEN_END_ELEMENT )
            {
                // tokens 3 and 5: text content
                if ( parser.lastToken() == XmlParser.TOKEN_TEXT
                    || parser.lastToken() == XmlParser.TOKEN_CDATA )
                {
                    // Text or CDATA becomes the node's content, and the next token must then close
                    // the element. An element with text is therefore not parsed for child
                    // elements.
                    elem.content = parser.getTextValue();
                    parser.readToken();
                }
                else
                {
                    parseChildren( parser, elem );
                }

                // content or children read
                // swallow closing tag now
                if ( parser.lastToken() != XmlParser.TOKEN_END_ELEMENT )
                {
                    throw new ParsingError( "Expected closing tag </" + tagName + '>',
                        parser.getLine(),
                        parser.getCol() );
                }
            }
            return elem;
        }

        private void parseAttributes( final XmlPullParser parser,
                                      final GuiXmlNode elem ) throws ParsingError, IOException
        {
            // token 2: attribute
            while ( parser.readToken() == XmlParser.TOKEN_ATTRIBUTE )
            {
                elem.attributes.put( parser.getAttributeName(), parser.getAttributeValue() );
            }
        }

        private void parseChildren( final XmlPullParser parser,
                                    final GuiXmlNode parent ) throws ParsingError, IOException
        {
            // Each child is parsed up to its end token; readToken then moves to the next sibling
            // or to the parent's end token, which ends the loop.
            while ( parser.lastToken() != XmlParser.TOKEN_END_ELEMENT )
            { // recurse into children
                final GuiXmlNode child = parseTag( parser );
                parent.children.add( child );
                parser.readToken();
            }
        }
    }

}
