package de.galbevo.firstspirit.parser.impl;

import de.galbevo.common.io.CharInput;
import de.galbevo.common.io.ReaderCharInput;
import de.galbevo.common.io.StringCharInput;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.generate.functions.DataAssociationFunction;
import de.galbevo.firstspirit.generate.functions.EditorIdFunction;
import de.galbevo.firstspirit.generate.functions.IsSetFunction;
import de.galbevo.firstspirit.generate.functions.PreviewIdFunction;
import de.galbevo.firstspirit.parser.impl.functions.CmsHeaderImpl;
import de.galbevo.firstspirit.parser.impl.functions.FunctionFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * This is the main entry class for parsing FirstSpirit templates. To parse a template string use one of
 * the static functions <code>parseTemplate(..)</code> or one of the functions of ParserBuilder to also change other
 * options than just the factory.
 * <p/>
 * <p>
 * Example for keeping comments:
 * <pre>
 *     final TemplateDocument template = Parser.builder()
 *                                             .functionFactory(myFactory)
 *                                             .includeComments().parseTemplate(reader);
 * </pre>
 */
public class Parser {

    private static final int MIN_OPERATOR_PRECEDENCE = 0;

    private final Tokenizer _tokenizer;

    private TemplateElementImpl _templateElement;

    private TemplateDocumentImpl _root;

    private FunctionFactory _functionFactory;

    private boolean _includeComments;

    private boolean _strict;

    /**
     * Returns the {@link de.galbevo.firstspirit.parser.impl.Parser.ParserBuilder}.
     * @return the builder to create a custom ParserBuilder
     */
    public static ParserBuilder builder() {
        return new ParserBuilder();
    }

    /////////////////////////////////////////////////////////////////////////////
    //////////////////////////// PUBLIC INTERFACE  //////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Parses a template string with default settings.
     *
     * @param templateCode the template code to parse
     * @return the parsed TemplateDocument
     * @throws ParsingError if parsing error occurs
     * @see #builder()
     */
    public static TemplateDocument parseTemplate(final String templateCode) throws ParsingError {
        return parseTemplate(templateCode, null);
    }

    /**
     * Parses a template string with the given FunctionFactory.
     *
     * @param templateCode    the template code to parse
     * @param functionFactory the function factory to use
     * @return the parsed TemplateDocument
     * @throws ParsingError if parsing error occurs
     * @see #builder()
     */
    public static TemplateDocument parseTemplate(final String templateCode,
                                                 final FunctionFactory functionFactory) throws
            ParsingError {
        try {
            return parseTemplate(new StringCharInput(templateCode), functionFactory);
        } catch (final IOException e) {
            // Row and column are -1 because the failure happened outside the parsed text.
            throw new ParsingError("unexpected io error - " + e, -1, -1, e);
        }
    }

    /**
     * Parses a template from a Reader with default settings.
     *
     * @param templateCode the Reader with the template code to parse
     * @return the parsed TemplateDocument
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     * @see #builder()
     */
    public static TemplateDocument parseTemplate(final Reader templateCode)
            throws IOException, ParsingError {
        return parseTemplate(new ReaderCharInput(templateCode), null);
    }

    /**
     * Parses a template from a Reader with given start position and default settings.
     *
     * @param templateCode the Reader with the template code to parse
     * @param row          the row where the included reader starts at the parsing of the outer reader
     * @param column       the column where the included reader starts at the parsing of the outer reader
     * @return the parsed TemplateDocument
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     * @see #builder()
     */
    public static TemplateDocument parseTemplate(final Reader templateCode, final int row, final int column)
            throws IOException, ParsingError {
        return parseTemplate(new ReaderCharInput(templateCode, row, column), null);
    }

    /**
     * Parses a template from the given Reader with the given Function factory.
     *
     * @param templateCode    the Reader with the template code to parse
     * @param functionFactory the function factory to use
     * @return the parsed TemplateDocument
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     * @see #builder()
     */
    public static TemplateDocument parseTemplate(final Reader templateCode,
                                                 final FunctionFactory functionFactory)
            throws IOException, ParsingError {
        return parseTemplate(new ReaderCharInput(templateCode), functionFactory);
    }

    /**
     * Parses a template from the given Reader with the given Function factory and the given start position.
     *
     * @param templateCode    the Reader with the template code to parse
     * @param functionFactory the function factory to use
     * @param row             the row where the included reader starts at the parsing of the outer reader
     * @param column          the column where the included reader starts at the parsing of the outer reader
     * @return the parsed TemplateDocument
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     * @see #builder()
     */
    public static TemplateDocument parseTemplate(final Reader templateCode,
                                                 final FunctionFactory functionFactory,
                                                 final int row, final int column)
            throws IOException, ParsingError {
        return parseTemplate(new ReaderCharInput(templateCode, row, column), functionFactory);
    }

    /**
     * Parses a template from the given String with the given Function factory, using the simple tokenizer.
     *
     * @param templateCode    the template code to parse
     * @param functionFactory the function factory to use
     * @return the parsed TemplateDocument
     * @throws java.io.IOException if io error occurs
     * @see #builder()
     */
    public static TemplateDocument parseSimpleTemplate(final String templateCode, final FunctionFactory functionFactory) throws IOException {
        // The simple tokenizer here skips the builder's strict, comment and offset settings and
        // always uses template mode.
        final Parser parser = new Parser(new SimpleTokenizer(templateCode, false));
        parser.setFunctionFactory(functionFactory);
        parser.parseTemplate();
        return parser.getTemplateDocument();
    }

    private static TemplateDocument parseTemplate(final CharInput charReader,
                                                  final FunctionFactory functionFactory) throws IOException, ParsingError {
        final Parser parser = new Parser(new Tokenizer(charReader, false));
        parser.setFunctionFactory(functionFactory);
        parser.parseTemplate();
        return parser.getTemplateDocument();
    }

    /**
     * parse with a given Tokenizer and a FunctionFactory
     *
     * @param tokenizer       the tokenizer to use
     * @param functionFactory the function factory to use
     * @return the parsed document
     * @throws java.io.IOException if io error occurs
     */
    public static TemplateDocument parseTemplate(final Tokenizer tokenizer,
                                                 final FunctionFactory functionFactory) throws IOException {
        final Parser parser = new Parser(tokenizer);
        parser.setFunctionFactory(functionFactory);
        parser.parseTemplate();
        return parser.getTemplateDocument();
    }

    /**
     * Parses an dynamic expression string with default settings.
     *
     * @param expression the expression to parse
     * @return the parsed expression
     * @throws ParsingError if parsing error occurs
     * @see #builder()
     */
    public static Expression parseExpression(final String expression) throws ParsingError {
        return parseExpression(expression, null);
    }

    /**
     * Parses an dynamic expression string with the given FunctionFactory.
     *
     * @param expression      the expression to parse
     * @param functionFactory the function factory to use
     * @return the parsed expression
     * @throws ParsingError         if parsing error occurs
     * @see #builder()
     */
    public static Expression parseExpression(final String expression, final FunctionFactory functionFactory) throws ParsingError {
        try {
            return parseExpression(new StringReader(expression), functionFactory);
        } catch (final IOException ioe) {
            throw new ParsingError("io exception", -1, -1, ioe);
        }
    }

    /**
     * Parses an dynamic expression from a Reader with default settings.
     *
     * @param expression the Reader with the expression to parse
     * @return the parsed expression
     * @throws java.io.IOException if io error occurs
     * @throws ParsingError        if parsing error occurs
     * @see #builder()
     */
    public static Expression parseExpression(final Reader expression) throws IOException, ParsingError {
        return parseExpression(new ReaderCharInput(expression), null);
    }

    /**
     * Parses an dynamic expression from a Reader with the given FunctionFactory.
     *
     * @param expression      the Reader with the expression to parse
     * @param functionFactory the function factory to use
     * @return the parsed expression
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     * @see #builder()
     */
    public static Expression parseExpression(final Reader expression, final FunctionFactory functionFactory)
            throws IOException, ParsingError {
        return parseExpression(new ReaderCharInput(expression), functionFactory);
    }

    /**
     * Parses an dynamic expression from a Reader with the given start position and default settings.
     *
     * @param expression the Reader with the expression to parse
     * @param row        the row where the included reader starts at the parsing of the outer reader
     * @param column     the column where the included reader starts at the parsing of the outer reader
     * @return the parsed expression
     * @throws java.io.IOException if io error occurs
     * @throws ParsingError        if parsing error occurs
     * @see #builder()
     */
    public static Expression parseExpression(final Reader expression, final int row, final int column)
            throws IOException, ParsingError {
        return parseExpression(new ReaderCharInput(expression, row, column), null);
    }

    /**
     * Parses an dynamic expression from a Reader with the given start position and the given FunctionFactory.
     *
     * @param expression      the Reader with the expression to parse
     * @param row             the row where the included reader starts at the parsing of the outer reader
     * @param column          the column where the included reader starts at the parsing of the outer reader
     * @param functionFactory the function factory to use
     * @return the parsed expression
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     * @see #builder()
     */
    public static Expression parseExpression(final Reader expression, final int row, final int column,
                                             final FunctionFactory functionFactory)
            throws IOException, ParsingError {
        return parseExpression(new ReaderCharInput(expression, row, column), functionFactory);
    }

    private static Expression parseExpression(final CharInput charReader, final FunctionFactory functionFactory)
            throws IOException, ParsingError {
        // true puts the tokenizer in expression mode rather than template mode. No end-of-input
        // check follows, so trailing tokens after the expression are not reported.
        final Parser parser = new Parser(new Tokenizer(charReader, true));
        parser.setFunctionFactory(functionFactory);
        return parser.parseCompleteExpression();
    }


    /**
     * The function factory is null until set, which disables headers and factory functions.
     * Comments are excluded and sets are parsed leniently unless the builder sets otherwise.
     */
    public Parser(final Tokenizer tokenizer) throws ParsingError {
        _tokenizer = tokenizer;
        _strict = false;
    }

    /**
     * Include CMS_COMMENT in the result
     *
     * @param includeComments true if include CMS_COMMENT
     */
    private void setIncludeComments(final boolean includeComments) {
        _includeComments = includeComments;
    }

    private void setFunctionFactory(final FunctionFactory functionFactory) {
        _functionFactory = functionFactory;
    }

    private void setStrict(final boolean strict) {
        _strict = strict;
    }

    //////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// BASIC FUNCTIONS //////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    private TemplateDocumentImpl getTemplateDocument() {
        return _root;
    }

    /**
     * consume the current look ahead token and return it.
     */
    private Token consume() throws IOException {
        return _tokenizer.consume();
    }

    private int la() throws IOException {
        return _tokenizer.la(1).getType();
    }

    private int getColumn() {
        return _tokenizer.getColumn();
    }

    private int getLine() {
        return _tokenizer.getLine();
    }

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////// PARSER IMPLEMENTATION  ///////////////////////////
    ////////////////////////////// TEMPLATE         /////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    private void parseTemplate() throws IOException {
        _root = new TemplateDocumentImpl(_tokenizer.getLine(), _tokenizer.getColumn());
        _templateElement = _root;
        Token firstToken = _tokenizer.la(1);
        // A header token is accepted only as the first token, or right after a leading
        // whitespace-only text token. Anywhere later, parse() rejects it with "<CMS_HEADER> must
        // be first part of template".
        if (firstToken.getType() == Token.CMS_HEADER) {
            // The header is built by the function factory, so a template with a header cannot be
            // parsed without one.
            if (_functionFactory == null) {
                throw new ParsingError("no header function factory provided", _tokenizer.getLine(),
                        _tokenizer.getColumn());
            }
            consume();
            _templateElement.addPrintable(new CmsHeaderImpl(firstToken.getValue().toString(), _functionFactory, getLine(), getColumn()));
        } else if ((firstToken.getType() == Token.TEXT) && (firstToken.getText().trim().length() == 0)) {
            consume();
            Token secondToken = _tokenizer.la(1);
            if (secondToken.getType() == Token.CMS_HEADER) {
                if (_functionFactory == null) {
                    throw new ParsingError("no header function factory provided", _tokenizer.getLine(),
                            _tokenizer.getColumn());
                }
                consume();
                // The first-token branch uses getValue() and this one getText(); the two differ by
                // token, so they are not interchangeable here.
                _templateElement.addPrintable(new CmsHeaderImpl(secondToken.getText(),//attention .value bzw. .text
                        _functionFactory, getLine(), getColumn()));
            } else {
                _templateElement.addPrintable(new TextImpl(firstToken.getText(), getLine(), getColumn()));
            }
        }
        parse();
        // parse() returns on any token it does not handle, such as an END tag with no open block.
        // Anything other than end of input (-1) at this point is therefore a stray token.
        Token t = consume();
        if (t.getType() != Token.EOF) {
            throw new ParsingError("Unexpected token '" + t.getText() + "'", getLine(), getColumn());
        }
    }

    /**
     * Reads elements into the current _templateElement until it meets a token it does not handle,
     * such as an END/ELSE/CASE token or end of input. That token is left unconsumed so the
     * enclosing construct can decide whether it fits.
     */
    private void parse() throws IOException {
        while (true) {
            Token t;
            switch (la()) {
                case Token.TEXT:
                    t = consume();
                    _templateElement.addPrintable(new TextImpl(t.getText(), getLine(), getColumn()));
                    break;
                case Token.CMS_VALUE:
                    consume();
                    _templateElement.addPrintable(parseCmsValue());
                    break;
                case Token.CMS_IF:
                    consume();
                    parseCmsIf();
                    break;
                case Token.CMS_FOR:
                    consume();
                    parseCmsFor();
                    break;
                case Token.CMS_SWITCH:
                    consume();
                    parseCmsSwitch();
                    break;
                case Token.CMS_SET:
                    consume();
                    parseCmsSet();
                    break;
                case Token.CMS_TRIM:
                    consume();
                    parseCmsTrim();
                    break;
                case Token.CMS_BLOCK:
                    consume();
                    parseCmsBlock();
                    break;
                case Token.CMS_INCLUDE:
                    consume();
                    _templateElement.addPrintable(parseCmsInclude());
                    break;
                case Token.CMS_REF:
                    consume();
                    _templateElement.addPrintable(parseCmsRef());
                    break;
                case Token.CMS_RENDER:
                    consume();
                    _templateElement.addPrintable(parseCmsRender());
                    break;
                case Token.CMS_HEADER:
                    throw new ParsingError("<CMS_HEADER> must be first part of template", getLine(), getColumn());
                case Token.COMMENT:
                    t = consume();
                    // The first three characters are skipped so the comment's own opening cannot
                    // count as its closing "--$"; comments are always checked, even when they are
                    // not kept.
                    if (!t.getText().substring(3).endsWith("--$")) {
                        throw new ParsingError("unclosed comment", getLine(), getColumn());
                    }
                    if (_includeComments) {
                        _templateElement.addPrintable(new CmsComment(getLine(), getColumn(), t.getText()));
                    }
                    break;
                default:
                    return;
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    ////////////////////////   CMS (TEMPLATE) ELEMENTS   /////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    private void parseCmsIf() throws IOException {
        CmsIfImpl cmsIf = new CmsIfImpl(getLine(), getColumn(), parseCompleteExpression());
        consumeToken(1);
        _templateElement.addPrintable(cmsIf);
        // _templateElement is swapped to each branch body so the recursive parse() fills that
        // body. It must be restored to outer before returning, or later siblings would land inside
        // the IF.
        TemplateElementImpl outer = _templateElement;
        _templateElement = new TemplateDocumentImpl(getLine(), getColumn(), true);
        cmsIf.setThen(_templateElement);
        parse();

        while (true) {
            Token t;
            t = consume();
            switch (t.getType()) {
                case Token.CMS_END_IF:
                    _templateElement = outer;
                    return;
                case Token.CMS_ELSE:
                    // A second ELSE is not rejected; it replaces the earlier else branch or ELSIF
                    // chain through setElse.
                    _templateElement = new TemplateDocumentImpl(getLine(), getColumn(), true);
                    cmsIf.setElse(_templateElement);
                    parse();
                    break;
                case Token.CMS_ELSIF:
                    // An ELSIF becomes the else-branch of the previous IF and then the current IF
                    // itself, so a chain of ELSIFs forms a nested else-if linked list under the
                    // first CMS_IF.
                    CmsIfImpl cmsElsif = new CmsElsif(getLine(), getColumn(), parseCompleteExpression());
                    consumeToken(1);
                    cmsIf.setElse(cmsElsif);
                    cmsIf = cmsElsif;
                    _templateElement = new TemplateDocumentImpl(getLine(), getColumn(), true);
                    cmsIf.setThen(_templateElement);
                    parse();
                    break;
                case Token.EOF:
                    throw new ParsingError("Missing $CMS_END_IF$ for $CMS_IF(..)$ from " +
                            "line " + cmsIf._line + ", column " + cmsIf._col, getLine(), getColumn());
                default:
                    throw new ParsingError("Unexpected token '" + t.getText() + "' (unclosed CMS_IF)", getLine(),
                            getColumn());
            }

        }
    }

    private void consumeToken(final int expectedTokenType) throws IOException {
        final Token t = consume();
        if (t.getType() != expectedTokenType) {
            throw new ParsingError("Unexpected token '" + t.getText() + "'", getLine(), getColumn());
        }
    }

    private Expression parseCmsCase() throws IOException {
        final Expression expression = parseCompleteExpression();
        final Token t = _tokenizer.consume();
        if (t.getType() != Token.CLOSE) {
            throw new ParsingError("Unexpected token '" + t.getText() + "' " + t.getType() +
                    ", expected ')$'", getLine(), getColumn());
        }
        return expression;
    }

    private CmsRefImpl parseCmsRef() throws IOException {
        final CmsRefImpl ref = new CmsRefImpl(getLine(), getColumn());
        parseMethod(ref, true);
        final Token t = consume();
        if (t.getType() != Token.CLOSE) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected '" + Token.TOKEN_CLOSE.getText() +
                    '\'', getLine(), getColumn());
        }
        return ref;
    }

    private CmsRenderImpl parseCmsRender() throws IOException {
        final CmsRenderImpl render = new CmsRenderImpl(getLine(), getColumn());
        parseMethod(render, true);
        final Token t = consume();
        if (t.getType() != Token.CLOSE) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected ')$'", getLine(), getColumn());
        }
        return render;
    }

    private CmsValueImpl parseCmsValue() throws IOException {
        final CmsValueImpl cmsValue = new CmsValueImpl(getLine(), getColumn(), parseCompleteExpression());
        Token t = consume();
        // The optional ",default:expr" part is recognised only when ',' is followed by an
        // identifier, and that identifier must be literally "default".
        if (t.getType() == Token.COMMA && la() == Token.IDENTIFIER) {
            t = consume();
            if (!"default".equals(t.getText())) {
                throw new ParsingError("unexpected token '" + t.getText() + "', expected 'default'", getLine(), getColumn());
            }
            t = consume();
            if (t.getType() != Token.DOUBLE_COLON) {
                throw new ParsingError("unexpected token '" + t.getText() + "', expected ':'", getLine(), getColumn());
            }
            cmsValue.setDefault(parseCompleteExpression());
            t = consume();
        }
        if (t.getType() != Token.CLOSE) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected ')$'", getLine(), getColumn());
        }
        return cmsValue;
    }

    private void parseCmsFor() throws IOException {
        CmsForImpl forLoop = new CmsForImpl(getLine(), getColumn());
        _templateElement.addPrintable(forLoop);
        Token t = consume();
        if (t.getType() != Token.IDENTIFIER) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected identifier", getLine(),
                    getColumn());
        }
        forLoop.setVariableName(t.getText());
        t = consume();
        if (t.getType() != Token.COMMA) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected ','", getLine(), getColumn());
        }
        forLoop.setLoopExpression(parseCompleteExpression());
        t = consume();
        if (t.getType() != Token.CLOSE) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected ')$'", getLine(), getColumn());
        }
        TemplateElementImpl outer = _templateElement;
        _templateElement = new TemplateDocumentImpl(getLine(), getColumn(), true);
        parse();
        t = consume();
        if (t.getType() == Token.CMS_END_FOR) {
            forLoop.setBody(_templateElement);
            _templateElement = outer;
        } else if (t.getType() == Token.EOF) {
            throw new ParsingError("Missing $CMS_END_FOR$ for $CMS_FOR(..)$ from line " + forLoop._line +
                    ", column " + forLoop._col, getLine(), getColumn());
        } else {
            throw new ParsingError("Unexpected token '" + t.getText() +
                    "', missing $CMS_END_FOR$ for $CMS_FOR(..)$ from line " +
                    forLoop._line + ", column " + forLoop._col, getLine(), getColumn());
        }
    }

    private void parseCmsTrim() throws IOException {
        final CmsTrimImpl element = new CmsTrimImpl(getLine(), getColumn());
        // TRIM and BLOCK differ only in node type and expected end token. Both share parseBlock,
        // whose body document is built without the flag that the IF/FOR/SWITCH bodies pass.
        parseBlock(element, Token.TOKEN_CMS_END_TRIM);
    }

    private void parseCmsBlock() throws IOException {
        final CmsBlockImpl element = new CmsBlockImpl(getLine(), getColumn());
        parseBlock(element, Token.TOKEN_CMS_END_BLOCK);
    }

    private void parseBlock(final CmsBlockImpl element, final Token endToken) throws IOException {
        _templateElement.addPrintable(element);
        // The block's parameters are parsed without quoted names, unlike REF/RENDER/INCLUDE, which
        // pass true.
        parseMethod(element, false);
        Token t = consume();
        if (t.getType() != Token.CLOSE) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected '" + Token.TOKEN_CLOSE + "'", getLine(),
                    getColumn());
        }
        final TemplateElementImpl outer = _templateElement;
        _templateElement = new TemplateDocumentImpl(getLine(), getColumn());
        parse();
        t = consume();
        // Compared by type only, so whichever end token matches endToken's type closes the block.
        if (t.getType() == endToken.getType()) {
            element.setBody(_templateElement);
            _templateElement = outer;
        } else if (t.getType() == Token.EOF) {
            throw new ParsingError("Missing " + endToken.getText() +
                    " for line " + element._line + ", column " + element._col, getLine(), getColumn());
        } else {
            throw new ParsingError("Unexpected token '" + t.getText() + "', missing " + endToken +
                    " for line " + element._line + ", column " + element._col, getLine(), getColumn());
        }
    }

    private void parseCmsSwitch() throws IOException {
        CmsSwitchImpl cmsSwitch = new CmsSwitchImpl(getLine(), getColumn(), parseCompleteExpression());
        consumeToken(1);
        _templateElement.addPrintable(cmsSwitch);
        TemplateElementImpl outer = _templateElement;
        _templateElement = new TemplateDocumentImpl(getLine(), getColumn(), true);
        // The body before the first CASE is stored with a null expression. Each CASE token closes
        // the previous section, and END_SWITCH closes the last one, so the number of addCase calls
        // is one more than the number of CASE tags.
        Expression expression = null;
        parse();

        while (true) {
            Token t;
            t = consume();
            switch (t.getType()) {
                case Token.CMS_END_SWITCH:
                    cmsSwitch.addCase(expression, _templateElement);
                    _templateElement = outer;
                    return;
                case Token.CMS_CASE:
                    // The previous section is stored before this CASE's expression is parsed,
                    // because expression still holds the previous section's key at this point.
                    cmsSwitch.addCase(expression, _templateElement);
                    expression = parseCmsCase();
                    _templateElement = new TemplateDocumentImpl(getLine(), getColumn(), true);
                    parse();
                    break;
                case Token.EOF:
                    throw new ParsingError("Missing $CMS_END_SWITCH$ for $CMS_SWITCH(..)$ from line " +
                            cmsSwitch._line + ", column " + cmsSwitch._col, getLine(), getColumn());
                default:
                    throw new ParsingError("Unexpected token '" + t.getText() +
                            "', missing $CMS_END_SWITCH$ for $CMS_SWITCH(..)$ from line " +
                            cmsSwitch._line + ", column " + cmsSwitch._col, getLine(), getColumn());
            }
        }
    }

    private void parseCmsSet() throws IOException {
        final int line = getLine();
        final int col = getColumn();
        final Expression expr = parseDottedExpression();
        final CmsSetImpl setExpression = new CmsSetImpl(expr, line, col);
        _templateElement.addPrintable(setExpression);
        Token token = consume();
        // After the variable, ",mode:\"LEGACY\"" may appear any number of times before the value.
        // A ',' followed by an expression and ')$' gives an inline value; ')$' directly after the
        // variable starts a block value up to CMS_END_SET.
        loop:
        while (true) {
            switch (token.getType()) {
                case Token.COMMA:
                    final Expression expression = parseCompleteExpression();
                    token = consume();
                    // The expression is a mode option only when it is the bare identifier "mode"
                    // followed by ':'; any other expression before ':' ends in the "expected ')$'"
                    // error.
                    if (token.getType() == Token.DOUBLE_COLON &&
                            expression instanceof Identifier && "mode".equals(expression.toString())) {
                        token = consume();
                        if (token.getType() == Token.CONSTANT && "LEGACY".equals(token.getText())) {
                            setExpression.setLegacyMode(true);
                            token = consume();
                        } else {
                            throw new ParsingError("unexpected token '" + token.getText() + "', expected \"LEGACY\"", getLine(), getColumn());
                        }
                    } else if (token.getType() != Token.CLOSE) {
                        throw new ParsingError("unexpected token '" + token.getText() + "', expected ')$'", getLine(), getColumn());
                    } else {
                        setExpression.setValueExpression(expression);
                        break loop;
                    }
                    break;
                case Token.CLOSE:
                    final TemplateElementImpl outer = _templateElement;
                    // The inner template is placed at the SET tag's own line and column, not the
                    // current position, and is labelled with the variable so errors point at the
                    // SET.
                    _templateElement = new TemplateDocumentImpl(line, col, true);
                    _templateElement.setInfo("inner Template \"" + setExpression.getVariableExpression() + "\"");
                    parse();
                    Token lastToken = consume();
                    if (lastToken.getType() == Token.CMS_END_SET) {
                        setExpression.setValueExpression(_templateElement);
                        _templateElement = outer;
                    } else if (lastToken.getType() == Token.EOF) {
                        throw new ParsingError("Missing $CMS_END_SET$ for $CMS_SET(..)$ from line " + setExpression._line +
                                ", column " + setExpression._col, getLine(), getColumn());
                    } else {
                        throw new ParsingError("Unexpected token '" + lastToken.getText() + "'", getLine(), getColumn());
                    }
                    break loop;
                default:
                    throw new ParsingError("unexpected token '" + token.getText() + "', expected ',' or ')$'", getLine(), getColumn());
            }
        }
    }

    private CmsIncludeImpl parseCmsInclude() throws IOException {
        final int line = getLine();
        final int col = getColumn();
        final CmsIncludeImpl includeMethod = new CmsIncludeImpl(line, col);
        parseMethod(includeMethod, true);
        final Token t = consume();
        if (t.getType() != Token.CLOSE) {
            throw new ParsingError("unexpected token '" + t.getText() + "', expected ')$'", getLine(), getColumn());
        }
        return includeMethod;
    }


    //////////////////////////////////////////////////////////////////////////
    ///////////////////////// EXPRESSION PARSER //////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    /**
     * parse a complete expression including all following binary operations
     *
     * @throws java.io.IOException if io error occurs
     * @throws ParsingError        if parsing error occurs
     * @return the parsed expression
     */
    private Expression parseCompleteExpression() throws IOException {
        Expression result = _parseExpression(true);
        // A null result means the next token cannot start an expression. That token is consumed
        // only so the error message can name it.
        if (result == null) {
            final Token t = consume();
            throw new ParsingError("wrong token '" + t.getText() + "' - expected expression", getLine(), getColumn());
        }
        // Statements check their own syntax once the whole expression is built, so operands of
        // binary operators are checked too.
        if (result instanceof Statement) {
            ((Statement) result).checkSyntax();
        }
        return result;
    }

    /**
     * parse an expression
     *
     * @param complete whether the expression should be parsed completly.
     *                 With complete = true, we completely parse Operatorexpressions (a==1) or ([1,2,3]==[1]),
     *                 whereas we only parse one block with complete = false, like (a==1) in (a==1) + 1
     * @return the parsed inner expression, or null if the next token does not start an expression
     * @throws java.io.IOException if io error occurs
     * @throws ParsingError        if parsing error occurs
     */
    private Expression _parseExpression(final boolean complete) throws IOException {
        switch (la()) {
            case Token.CONSTANT:
            case Token.IDENTIFIER:
            case Token.LIST_OPEN:
            case Token.SET_OPEN:
                if (complete) {
                    return parseExpression(parseDottedExpression(), MIN_OPERATOR_PRECEDENCE);
                }
                return parseDottedExpression();

            case Token.MINUS:
                // -expr
                consume();
                int line = getLine();
                int col = getColumn();
                // Unary operators bind to one unit only (complete = false), so "-a + b" parses as
                // (-a) + b and not -(a + b).
                Expression inner = _parseExpression(false);
                // A second leading '-' is rejected, so "--x" is an error rather than a double
                // negation. "-(-x)" still works because the bracket wraps the inner minus in a
                // CombinedExpression.
                if (inner instanceof MinusExpression) {
                    throw new ParsingError("duplicate '-' detected", line, col);
                }
                if (complete) {
                    return parseExpression(new MinusExpression(line, col, inner), MIN_OPERATOR_PRECEDENCE);
                }
                return new MinusExpression(line, col, inner);

            case Token.NOT:
                // !expr
                consume();
                line = getLine();
                col = getColumn();
                inner = _parseExpression(false);
                if (complete) {
                    return parseExpression(new NotExpression(inner, line, col), MIN_OPERATOR_PRECEDENCE);
                }
                return new NotExpression(inner, line, col);

            case Token.BRACKET_OPEN:
                // ( expr )
                consume();
                line = getLine();
                col = getColumn();
                Expression expr = parseCompleteExpression();
                if (consume().getType() != Token.BRACKET_CLOSE) {
                    throw new ParsingError("missing closing bracket ')'", getLine(), getColumn());
                }
                // Brackets are recorded on the expression itself instead of adding another node
                // when it is already a CombinedExpression; any other expression is wrapped first
                // so the brackets have somewhere to live.
                if (expr instanceof CombinedExpression) {
                    ((CombinedExpression) expr).addBrackets();
                } else {
                    final CombinedExpression outer = new CombinedExpression(line, col, expr);
                    outer.addBrackets();
                    expr = outer;
                }
                // A bracketed expression may be followed by member access, as in (a + b).c; this
                // is checked before the binary operator pass so the access binds to the bracket.
                if (la() == Token.DOT) {
                    expr = parseDottedExpression(new DottedExpression(expr));
                }
                if (complete) {
                    return parseExpression(expr, MIN_OPERATOR_PRECEDENCE);
                }
                return expr;

            default:
                return null;

        }
    }

    private AbstractExpression parseList() throws IOException {
        final int line = getLine();
        final int col = getColumn();
        // "[]" gives an empty list. Otherwise the first element decides the form: "..": range
        // [a..b], "]": single-element list, ",": list of several elements.
        if (la() == Token.LIST_CLOSE) {
            consume();
            return new ListExpression(line, col);
        }
        final Expression firstExpression = parseCompleteExpression();
        Token t = consume();
        switch (t.getType()) {
            case Token.DOTDOT:
                final RangeExpression rangeExpression = new RangeExpression(line, col, firstExpression, parseCompleteExpression());
                t = consume();
                if (t.getType() != Token.LIST_CLOSE) {
                    throw new ParsingError("Unexpected token '" + t.getText() + "' " + t.getType() +
                            ", expected ']'", getLine(), getColumn());
                }
                // A range holds exactly two bounds; a second ".." before ']' is reported as an
                // unexpected token.
                rangeExpression.checkSyntax();
                return rangeExpression;
            case Token.LIST_CLOSE:
                final ListExpression singleExpression = new ListExpression(line, col);
                singleExpression.addToList(firstExpression);
                return singleExpression;
            case Token.COMMA:
                final ListExpression listExpression = new ListExpression(line, col);
                listExpression.addToList(firstExpression);
                while (true) {
                    listExpression.addToList(parseCompleteExpression());
                    t = consume();
                    switch (t.getType()) {
                        case Token.LIST_CLOSE:
                            listExpression.checkSyntax();
                            return listExpression;
                        // Any token after an element other than ']' is taken as a separator, so
                        // separators are not checked to be ','.
                        default:
                            continue;
                    }
                }
            default:
                throw new ParsingError("Unexpected token '" + t.getText() + "' " + t.getType() +
                        ", expected ',', '..', or ']''", getLine(), getColumn());
        }
    }

    private SetExpression parseSet() throws IOException {
        if (_strict) return parseSet_strict();

        return parseSet_lenient();
    }

    private SetExpression parseSet_strict() throws IOException {
        final SetExpression setExpression = new SetExpression(getLine(), getColumn());
        // "{:}" is the only way to write an empty map; "{}" is an empty set.
        if (la() == Token.DOUBLE_COLON) {
            consume();
            if (la() != Token.SET_CLOSE) {
                final Token unexpectedToken = consume();
                throw new ParsingError("expected '}', got '" + unexpectedToken.getText() + '\'', getLine(), getColumn());
            }
            consume();
            setExpression.setIsMap();
            return setExpression;
        }
        if (la() == Token.SET_CLOSE) {
            consume();
            return setExpression;
        }

        // In strict mode entries, plain or key:value, must be separated by ','; the last entry is
        // followed by '}'.
        while (true) {
            final Expression expression = parseCompleteExpression();
            final Token token = consume();
            switch (token.getType()) {
                case Token.COMMA:
                    setExpression.addElement(expression);
                    break;
                case Token.SET_CLOSE:
                    setExpression.addElement(expression);
                    return setExpression;
                case Token.DOUBLE_COLON:
                    final Expression value = parseCompleteExpression();
                    setExpression.addElement(new MapEntry(expression, value));
                    final Token closingToken = consume();

                    if (closingToken.getType() == Token.SET_CLOSE) {
                        return setExpression;
                    }

                    if (closingToken.getType() != Token.COMMA) {
                        throw new ParsingError("expected '}' or ',', got '" + closingToken.getText() + '\'', getLine(), getColumn());
                    }

                    break;
                default:
                    throw new ParsingError("expected '}' or ',', got '" + token.getText() + '\'', getLine(), getColumn());
            }
        }
    }

    private SetExpression parseSet_lenient() throws IOException {
        // look ahead and parse entries of set
        final SetExpression setExpression = new SetExpression(getLine(), getColumn());
        // Lenient mode allows missing separators and any number of commas, so "{a b,,c}" gives
        // three elements. Entries go through addElement_lenient, not the strict addElement.
        while (true) {
            switch (la()) {
                case Token.COMMA:
                    consume();
                    break;
                case Token.SET_CLOSE:
                    consume();
                    return setExpression;
                case Token.DOUBLE_COLON:
                    // empty map
                    consume();
                    Token t = consume();
                    if (t.getType() != Token.SET_CLOSE) {
                        throw new ParsingError("wrong token '" + t.getText() +
                                "' - expected '}'", getLine(), getColumn());
                    }
                    setExpression.setIsMap();
                    return setExpression;
                default:
                    final Expression expression = parseCompleteExpression();
                    if (la() == Token.DOUBLE_COLON) {
                        consume();
                        setExpression.addElement_lenient(new MapEntry(expression, parseCompleteExpression()));
                    } else {
                        setExpression.addElement_lenient(expression);
                    }

            }
        }
    }

    /**
     * Parse the rest of the expression following the 'left' expression.
     * The next Token should be an operator, otherwise 'left' is returned.
     *
     * @param left                    the left expression
     * @param minOperatorPrecedence   the minimal operator precedence to continue parsing
     * @return the parsed expression
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     */
    private Expression parseExpression(final Expression left, final int minOperatorPrecedence) throws IOException {
        // if the next token is a binary operator, parse recursively
        if (nextTokenIsBinaryOperator(la())) {
            // Precedence climbing: an operator binding looser than the caller's minimum ends this
            // level and is left for an outer call. With min 0 nothing is ever cut off here, since
            // the lowest precedence is 0.
            final int currentPrecedence = operatorPrecedence(la());
            if (currentPrecedence < minOperatorPrecedence) {
                return left;
            }
            final Token operation = consume();
            // The right operand is parsed with complete = false so that it takes a single unit
            // only; any operator after it is handled by the precedence check below, not swallowed
            // here.
            Expression right = _parseExpression(false);
            if (right == null) {
                throw new ParsingError("missing operand for " + operation.getText(), getLine(),
                        getColumn());
            }
            if (nextTokenIsBinaryOperator(la())) {
                final int nextPrecedence = operatorPrecedence(la());
                // Only a strictly higher next precedence makes the right side absorb the following
                // operator. Equal precedence falls through and combines with the left, which makes
                // chains like a - b - c associate to the left: ((a - b) - c).
                if (nextPrecedence > currentPrecedence) {
                    // Worked example for 1 + 2 * 3: after "+" (precedence 4) the right operand is
                    // 2; "*" has precedence 5 > 4, so 2 * 3 is built first and the result is 1 +
                    // (2 * 3).
                    right = parseExpression(right, currentPrecedence + 1);
                }
            }
            // Recursing with the caller's minimum, not the current precedence, lets further
            // operators at any level at or above that minimum keep extending the combined
            // expression.
            return parseExpression(new CombinedExpression(operation, left, right), minOperatorPrecedence);
        }
        return left;
    }

    //check if the next Token is a binary operator
    private boolean nextTokenIsBinaryOperator(int token) {
        // Must stay in sync with operatorPrecedence; a token added here without a precedence makes
        // parseExpression throw IllegalStateException.
        switch (token) {
            case Token.IMPLIES:
            case Token.EQUAL:
            case Token.NEQUAL:
            case Token.LTEQUAL:
            case Token.GTEQUAL:
            case Token.MOD: // %
            case Token.AND: // &
            case Token.MULT: // *
            case Token.ADD: // +
            // '-' counts as binary only after an operand; at the start of an expression
            // _parseExpression handles it first as unary minus (case Token.MINUS).
            case Token.MINUS: // -
            case Token.DIV: // /
            case Token.LESS: // <
            case Token.GREATER: // >
            case Token.OR: // |
                return true;
            default:
                return false;
        }
    }

    /**
     * return the precedence of the given token.
     * the precedence is needed to parse expressions like
     * a.b[1] * 2 +3 correctly by binding * stronger than +
     *
     * @param op the operator
     * @return the precedence for the operation
     */
    private static int operatorPrecedence(final int op) {
        // Lower numbers bind more loosely: 0 is the loosest (tokens 20 and '|'), 5 the tightest
        // ('%', '*', '/'). Every token accepted by nextTokenIsBinaryOperator must have a case
        // here, or parsing throws IllegalStateException.
        switch (op) {
            case Token.IMPLIES:
            case Token.OR:
                return 0;
            case Token.AND:
                return 1;
            case Token.EQUAL:
            case Token.NEQUAL:
                return 2;
            case Token.LTEQUAL:
            case Token.GTEQUAL:
            case Token.LESS:
            case Token.GREATER:
                return 3;
            case Token.ADD:
            case Token.MINUS:
                return 4;
            case Token.MOD:
            case Token.MULT:
            case Token.DIV:
                return 5;
            default:
                throw new IllegalStateException("invalid operator token " + op);
        }
    }

    /**
     * parse expressions through recursive descent parsing
     *
     * @return the parsed dotted expression
     * @throws java.io.IOException  if io error occurs
     * @throws ParsingError         if parsing error occurs
     */
    private Expression parseDottedExpression() throws IOException {
        Token t = consume();
        Expression startExpression;
        switch (t.getType()) {
            case Token.CONSTANT:
                startExpression = new ConstantImpl(t.getValue(), getLine(), getColumn());
                break;
            case Token.IDENTIFIER:
                startExpression = new Identifier(t.getText(), getLine(), getColumn());
                break;
            case Token.SET_OPEN:
                startExpression = parseSet();
                break;
            case Token.LIST_OPEN:
                startExpression = parseList();
                break;
            default:
                throw new ParsingError("unexpected token '" + t.getText() + "'", getLine(), getColumn());
        }
        loop:
        while (true) {
            switch (la()) {
                case Token.BRACKET_OPEN:
                    // '(' after an identifier is a top-level function call resolved by
                    // createMethod. After any other start expression it ends the dotted expression
                    // and is left for the caller.
                    if (startExpression instanceof Identifier) {
                        consume();
                        Method method = createMethod((Identifier) startExpression);
                        parseMethod(method, false);
                        t = consume();
                        if (t.getType() != Token.BRACKET_CLOSE) {
                            throw new ParsingError("unexpected token '" + t.getText() + "', expected ')'", getLine(), getColumn());
                        }
                        method.checkSyntax();
                        startExpression = method;
                    } else {
                        break loop;
                    }
                    break;
                case Token.LIST_OPEN:
                    consume();
                    startExpression = new GetExpression(startExpression, new Getter(parseList()));
                    break;
                case Token.DOT:
                    // Once a '.' chain starts, the rest is handled by the DottedExpression
                    // overload; its result is unwrapped and returned straight away, so no call or
                    // '[' can follow a chain at this level.
                    return parseDottedExpression(new DottedExpression(startExpression)).getExpression();
                case Token.LAMBDA:
                    // "x -> expr" (token 2000) is allowed only when the left side is a plain
                    // identifier. It becomes a lambda with a single named parameter carrying the
                    // parameter name and the body.
                    if (startExpression instanceof Identifier) {
                        consume();
                        final String varName = ((Identifier) startExpression).getIdentifierName();
                        // Identifiers starting with '#' are rejected as lambda parameters.
                        if (varName.charAt(0) == '#') {
                            throw new ParsingError("illegal variable name for lambda expression", getLine(), getColumn());
                        }
                        @SuppressWarnings("deprecation")
                        final MethodLambda method = new MethodLambda(true, startExpression.getSourceLine(),
                                startExpression.getSourceColumn());
                        final Expression expression = parseCompleteExpression();
                        method.addParameter(new NamedParameter(startExpression.getSourceLine(),
                                startExpression.getSourceColumn(), varName, expression));
                        return method;
                    }
                    throw new ParsingError("lambda only allowed for variables", getLine(), getColumn());
                default:
                    break loop;
            }
        }
        return startExpression;
    }

    /**
     * A function from the factory takes priority over the built-in names below, so a factory can
     * override e.g. "if" or "isSet". An unknown name is a parse error, not a lazy lookup.
     */
    private Method createMethod(final Identifier id) {
        final String idName = id.getIdentifierName();
        if (_functionFactory != null) {
            final Method function = _functionFactory.createFunction(idName);
            if (function != null) {
                function.setSourceLine(id.getSourceLine());
                function.setSourceColumn(id.getSourceColumn());
                return function;
            }
        }
        if ("lambda".equals(idName)) {
            return new MethodLambda(id.getSourceLine(), id.getSourceColumn());
        }
        if ("eval".equals(idName)) {
            return new MethodEval(id.getSourceLine(), id.getSourceColumn());
        }
        if ("if".equals(idName)) {
            return new MethodIf(id.getSourceLine(), id.getSourceColumn());
        }
        if ("class".equals(idName)) {
            return new MethodClassForName(id.getSourceLine(), id.getSourceColumn());
        }
        if ("apiDoc".equals(idName)) {
            return new ApiDocMethod(id.getSourceLine(), id.getSourceColumn());
        }
        if ("guiDoc".equals(idName)) {
            return new GuiDocMethod(id.getSourceLine(), id.getSourceColumn());
        }
        if ("isSet".equals(idName)) {
            final IsSetFunction fct = new IsSetFunction();
            fct.setSourceLine(id.getSourceLine());
            fct.setSourceColumn(id.getSourceColumn());
            return fct;
        }
        if ("editorId".equals(idName)) {
            return new EditorIdFunction(id.getSourceLine(), id.getSourceColumn());
        }
        if ("previewId".equals(idName)) {
            return new PreviewIdFunction(id.getSourceLine(), id.getSourceColumn());
        }
        if ("dataAssociation".equals(idName)) {
            return new DataAssociationFunction(id.getSourceLine(), id.getSourceColumn());
        }
        throw new ParsingError("unrecognized method name '" + idName + "'",
                id.getSourceLine(), id.getSourceColumn());
    }

    private DottedExpression parseDottedExpression(final DottedExpression result) throws IOException {
        while (la() == Token.DOT) {
            consume();
            AbstractAccessible accessible = parseAccessible();
            // Indexing after a member, as in a.b[0][1], is nested per access, so each '[' wraps
            // the attribute or method built before it.
            while (la() == Token.LIST_OPEN) {
                consume();
                accessible = new GetAccessible(accessible, new Getter(parseList()));
            }
            result.addAccessible(accessible);
        }
        return result;
    }

    /**
     * Parse an attribute access or method call
     *
     * @return the parsed Accessible
     * @throws java.io.IOException if io error occurs
     */
    private AbstractAccessible parseAccessible() throws IOException {
        final Token t = consume();
        if (t.getType() != Token.IDENTIFIER) {
            throw new ParsingError("unexpected token '" + t.getText() + "'", getLine(), getColumn());
        }
        switch (la()) {
            case Token.BRACKET_OPEN:
                // A name followed by '(' after a dot is a member method call on the preceding
                // value, resolved by name later. Unlike top-level calls, it is not resolved
                // through createMethod.
                final MethodImpl m = new MethodImpl(t.getText(), getLine(), getColumn());
                consume();
                parseMethod(m, false);
                final Token op = consume();
                if (op.getType() != Token.BRACKET_CLOSE) {
                    throw new ParsingError("unexpected token '" + op.getText() + "', expected ')'", getLine(), getColumn());
                }
                m.checkSyntax();
                return m;

            default:
                return new Attribute(t.getText(), getLine(), getColumn());
        }
    }

    /**
     * parse the parameters up to the closing bracket
     * Example: a, b: 5)
     *
     * @param method : the method call
     * @param allowQuotedParamNames whether string constants may be used as parameter names
     */
    private void parseMethod(final Method method, final boolean allowQuotedParamNames)
            throws IOException {

        // immediately leave with no parameters
        switch (la()) {
            // Both ')$' and ')' end the list, so the same code handles tag parameters and call
            // arguments. The closing token is left for the caller to consume and check.
            case Token.CLOSE:
            case Token.BRACKET_CLOSE:
                return;
        }

        // parse parameters
        loop:
        while (true) {
            // _parseExpression is called directly so that the null case can report the token
            // itself; parseCompleteExpression is used for values after ':'.
            final Expression expr = _parseExpression(true);
            if (expr == null) {
                final Token t = consume();
                throw new ParsingError("unexpected token '" + t.getText(), getLine(), getColumn());
            }
            switch (la()) {
                case Token.BRACKET_CLOSE:
                case Token.CLOSE:
                    method.addParameter(expr);
                    break loop;
                case Token.COMMA:
                    consume();
                    method.addParameter(expr);
                    break;
                case Token.DOUBLE_COLON:
                    final Token t = consume();
                    // "name: value" needs a bare identifier as the name. A quoted string is
                    // accepted only where allowQuotedParamNames is true (REF, RENDER, INCLUDE).
                    if (expr instanceof Identifier) {
                        method.addParameter(new NamedParameter(expr.getSourceLine(), expr.getSourceColumn(),
                                ((Identifier) expr).getIdentifierName(), parseCompleteExpression()));
                    } else if (allowQuotedParamNames && (expr instanceof ConstantImpl) && (((ConstantImpl) expr).getValue() instanceof String)) {
                        method.addParameter(new NamedParameter(expr.getSourceLine(), expr.getSourceColumn(),
                                ((ConstantImpl) expr).getValue().toString(), parseCompleteExpression()));
                    } else {
                        throw new ParsingError("unexpected token '" + t.getText() + "', expected ')' or ','", getLine(), getColumn());
                    }
                    switch (la()) {
                        case Token.COMMA:
                            consume();
                            break;
                        case Token.BRACKET_CLOSE:
                        case Token.CLOSE:
                            break loop;
                        default:
                            throw new ParsingError("unexpected token '" + consume().getText() + "', expected ')' or ','",
                                    getLine(), getColumn());
                    }
                    break;
                default:
                    final Token t2 = consume();
                    throw new ParsingError("unexpected token '" + t2.getText() + "', expected ')' or ','",
                            getLine(), getColumn());
            }
        }
    }

    /*--- Parser Builder ---*/

    public static class ParserBuilder {

        private FunctionFactory _functionFactory;

        private boolean _includeComments;

        /**
         * Rows and columns are 1-based by default and passed straight to the input, so error
         * positions include this offset.
         */
        private int _row = 1;

        private int _column = 1;

        private boolean _strict = false;

        private boolean _simpleMode = false;

        private ParserBuilder() { // private default constructor
        }

        /**
         * Sets the {@link de.galbevo.firstspirit.parser.impl.functions.FunctionFactory} to use while parsing a
         * template.
         * <p/>
         * <p>Example:
         * <pre>
         * Parser.builder().functionFactory(factory).parseTemplate(..)
         * </pre>
         *
         * @param functionFactory the FunctionFactory
         * @return the ParserBuilder with the specified FunctionFactory
         */
        public ParserBuilder functionFactory(final FunctionFactory functionFactory) {
            _functionFactory = functionFactory;
            return this;
        }

        /**
         * Include CMS_COMMENT in the result
         *
         * @return the ParserBuilder with the specified comments settings
         */
        public ParserBuilder includeComments() {
            _includeComments = true;
            return this;
        }

        /**
         * This function initializes the start position of the template (by default row and column are 1).
         * <p/>
         * <p>
         * This function is useful when the parsing works on a template that is a specific part of a
         * larger file and this part starts at a specific row (and column) of the file, so that
         * parsing errors report the correct row and column.
         *
         * @param row    the start row
         * @param column the start column
         * @return the ParserBuilder with the specified template start position
         */
        public ParserBuilder rowColumnOffset(final int row, final int column) {
            _row = row;
            _column = column;
            return this;
        }

        /**
         * Enables the strict parsing of set and map definitions, which requires entries to be separated by ','.
         *
         * @return the ParserBuilder with the specified strict mode
         */
        public ParserBuilder strictMode() {
            _strict = true;
            return this;
        }

        /**
         * Package-private setter, so callers can also switch strict mode back off.
         */
        ParserBuilder strictMode(final boolean strict) {
            _strict = strict;
            return this;
        }

        ParserBuilder simpleExpressionMode() {
            _simpleMode = true;
            return this;
        }

        /**
         * Parse a dynamic expression from the specified string with the given settings.
         *
         * @param expression the expression to parse
         * @return the parsed expression
         * @throws ParsingError if parsing error occurs
         */
        public Expression parseExpression(final String expression) throws ParsingError {
            try {
                // The expression flag true puts the tokenizer in expression mode; parseTemplate
                // below uses false.
                return createParser(new StringCharInput(expression, _row, _column), true).parseCompleteExpression();
            } catch (final IOException e) {
                throw new ParsingError("unexpected io error - " + e, -1, -1, e);
            }
        }

        /**
         * Parse a dynamic expression from the specified reader.
         *
         * @param expression the expression to parse
         * @return the parsed expression
         * @throws java.io.IOException if an I/O problem occurs
         * @throws ParsingError        if parsing error occurs
         */
        public Expression parseExpression(final Reader expression) throws IOException {
            return createParser(new ReaderCharInput(expression, _row, _column), true).parseCompleteExpression();
        }

        /**
         * Parse a template from the specified string with the given settings.
         *
         * @param template the template to parse
         * @return the parsed template
         * @throws ParsingError if parsing error occurs
         */
        public TemplateDocument parseTemplate(final String template) throws ParsingError {
            try {
                return parseTemplate(new StringCharInput(template, _row, _column));
            } catch (final IOException e) {
                throw new ParsingError("unexpected io error - " + e, -1, -1, e);
            }
        }

        /**
         * Parse a template from the specified reader.
         *
         * @param sourceReader the reader containing the template source
         * @return the parsed template
         * @throws java.io.IOException if an I/O problem occurs
         * @throws ParsingError        if parsing error occurs
         */
        public TemplateDocument parseTemplate(final Reader sourceReader) throws ParsingError, IOException {
            return parseTemplate(new ReaderCharInput(sourceReader, _row, _column));
        }

        private TemplateDocument parseTemplate(final CharInput input) throws ParsingError, IOException {
            final Parser parser = createParser(input, false);
            parser.parseTemplate();
            return parser.getTemplateDocument();
        }

        /**
         * Every parser built here gets all builder settings. Values set after this call do not
         * affect a parser that already exists.
         */
        private Parser createParser(final CharInput input, final boolean expression) {
            final Tokenizer tokenizer;
            if (_simpleMode) {
                tokenizer = new SimpleTokenizer(input, expression);
            } else {
                tokenizer = new Tokenizer(input, expression);
            }
            final Parser parser = new Parser(tokenizer);
            parser.setStrict(_strict);
            parser.setFunctionFactory(_functionFactory);
            parser.setIncludeComments(_includeComments);
            return parser;
        }
    }

}
