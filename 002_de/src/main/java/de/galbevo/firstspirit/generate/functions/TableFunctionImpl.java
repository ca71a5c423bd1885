/*
 * Implements the "Table" template function: it turns a tableFormat XML parameter into row rules,
 * cell rules, named templates and a header template, then at generation time evaluates tableData
 * into a Table and hands its DOM to a TableElementRenderer. setNodeParameter has to run before
 * rendering, because it fills the spec lists and template maps and then sorts the specs so the
 * most specific rule comes first. While rendering, the inner provider calls getRowTemplate and
 * getCellTemplate, which return the template of the first spec that matches the position. Inline
 * templates from the XML are also kept as this function's child elements.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlPullParser;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.ElementRenderer;
import de.galbevo.firstspirit.generate.ElementTemplateProvider;
import de.galbevo.firstspirit.generate.TableCellElementRenderer;
import de.galbevo.firstspirit.generate.TableElementRenderer;
import de.galbevo.firstspirit.generate.TableRowElementRenderer;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.functions.FunctionFactory;
import de.galbevo.firstspirit.parser.impl.functions.GenericHeaderFunction;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableFunctionImpl extends GenericHeaderFunction {
    public static final String NAME = "Table";
    private static final Class<?> LOGGER = TableFunctionImpl.class;

    /**
     * Type codes returned by getType; they index both dimensions of PRIORITIES.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_ODD = 1;
    private static final int TYPE_EVEN = 2;
    private static final int TYPE_RANGE = 3;
    private static final int TYPE_CONSTANT = 4;
    private static final int TYPE_LAST = 5; // %n = 5 = LAST

    /**
     * Indexed as [rowType][colType]; a lower value sorts earlier and so wins. A constant row with
     * a constant column gives 0 and is tried before ALL/ALL at 15. RowSpec reads column 0, so row
     * rules rank ALL 15, ODD/EVEN 13, range 10, constant or LAST 6.
     */
    private static final int[][] PRIORITIES = new int[][]{{15, 14, 14, 11, 7, 7}, {13, 12, 12, 9, 4, 4}, {13, 12, 12, 9, 4, 4}, {10, 8, 8, 5, 2, 2}, {6, 3, 3, 1, 0, 0}, {6, 3, 3, 1, 0, 0},};

    /**
     * Templates declared by ROWSPEC and CELLSPEC, looked up by a rule's 'spec' attribute only at
     * render time, so a named template may be declared after the rule that uses it; a repeated
     * name replaces the earlier template.
     */
    private final Map<String, TemplateDocument> _name2rowTemplate = new HashMap<String, TemplateDocument>();
    private final Map<String, TemplateDocument> _name2cellTemplate = new HashMap<String, TemplateDocument>();

    /**
     * Sorted by priority at the end of setNodeParameter; lookups return the first match, so list
     * order decides which rule wins.
     */
    private final List<RowSpec> _rowSpecs = new ArrayList<RowSpec>();
    private final List<CellSpec> _cellSpecs = new ArrayList<CellSpec>();
    /**
     * Set by HEADERSPEC and used for the table element itself; a later HEADERSPEC replaces an
     * earlier one.
     */
    private TemplateDocument _rootTemplate;
    private Expression _tableData;
    private FunctionFactory _functionFactory;
    /**
     * Inline templates in document order, exposed through getChildCount and getChildAt.
     */
    private final List<TemplateDocument> _children = new ArrayList<TemplateDocument>();

    @Override
    public String getFunctionName() {

        return NAME;
    }

    @Override
    public int getChildCount() {
        return _children.size();
    }

    @Override
    public TemplateElement getChildAt(final int index) {
        return _children.get(index);
    }

    @Override
    public void checkSyntax() throws ParsingError {
        // tableData is the only parameter this check requires.
        if (_tableData == null) {
            throw new ParsingError("missing parameter 'tableData'", getSourceLine(), getSourceColumn());
        }
    }

    /**
     * Walks the sorted row rules and returns the template of the first match, or null (logged at
     * debug level) when none applies.
     */
    public TemplateDocument getRowTemplate(final int row, final boolean lastRow) {
        for (final RowSpec spec : _rowSpecs) {
            if (spec.isForRow(row, lastRow)) {
                return spec.getTemplate(_name2rowTemplate);
            }
        }

        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("no row template found for " + row + ", lastRow=" + lastRow, LOGGER);
        }

        return null;
    }

    /**
     * Same first-match lookup as getRowTemplate, over the cell rules with row, column, fill and
     * last-position conditions.
     */
    public TemplateDocument getCellTemplate(final int row, final int col, final boolean filled, final boolean lastRow, final boolean lastCol) {
        for (final CellSpec spec : _cellSpecs) {
            if (spec.isForCell(row, col, filled, lastRow, lastCol)) {
                return spec.getTemplate(_name2cellTemplate);
            }
        }

        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("no cell template found for " + row + ", " + col + ", filled=" + filled + ", lastRow=" + lastRow + ", lastCol=" + lastCol, LOGGER);
        }

        return null;
    }

    @Override
    protected Object getContextObject(final Evaluator evaluator) throws Exception {
        final Object data;
        // A constant holds a variable name (setTableData admits only string constants), so it is
        // resolved by lookup rather than evaluated.
        if (_tableData instanceof Constant) {
            data = evaluator.getVariableValue((String) ((Constant) _tableData).getValue());
        } else {
            data = _tableData.eval(evaluator);
        }

        // Both failure cases log the error and return an empty string instead of a renderer, so
        // generation goes on.
        if (data == null) {
            evaluator.logError("'tableData' is null: '" + _tableData + '\'');
            return "";
        }

        if (!(data instanceof Table)) {
            evaluator.logError("'tableData' has wrong type: '" + data.getClass().getName() + '\'');
            return "";
        }

        // The cast assumes the evaluator is a generation context; the provider is an inner object
        // that reads this instance's specs.
        return new TableElementRenderer((AbstractGenerationContext) evaluator, ((Table) data).getDom(), new ElementTemplateProviderImpl());
    }

    public void setTableData(final Expression value) {
        // A non-string constant such as a number is rejected at parse time; string constants and
        // other expressions are accepted.
        if (value instanceof Constant && !(((Constant) value).getValue() instanceof String)) {
            throw new ParsingError("parameter 'tableData' must be a CMS_VALUE_PARAM", value.getSourceLine(), value.getSourceColumn());
        }

        _tableData = value;
    }

    @Override
    public void setNodeParameter(final String parameterName, final String xml, final int line, final int col) throws ParsingError {
        if (!"tableFormat".equals(parameterName)) {
            throw new ParsingError("unsupported node paramter '" + parameterName + '\'', line, col);
        }

        final XmlPullParser xpp = XmlPullParser.create(xml, line, col);
        xpp.setMixedContentMode(false);

        try {
            // Consumes the root element's start so the loop begins at its first child.
            xpp.readToken();
            // one iteration per child element of the format definition
            while (xpp.readToken() == XmlPullParser.TOKEN_START_ELEMENT) {
                final String tag = xpp.getTagName();

                // Moves past the tag; with attributes the parser now sits on the first one, and
                // readAttributes leaves it on the token after the last.
                xpp.readToken();
                final Map<String, String> attributes = readAttributes(xpp);

                final TemplateDocument template;
                final int l;
                final int c;
                // Position after the attributes, used by every error for this element and passed
                // to the specs.
                l = xpp.getLine();
                c = xpp.getCol();

                switch (xpp.lastToken()) {
                case XmlPullParser.TOKEN_END_ELEMENT:
                    // An empty element has no inline template, so the rule must then name one
                    // through 'spec'.
                    template = null;
                    break;

                case XmlPullParser.TOKEN_TEXT:
                case XmlPullParser.TOKEN_CDATA:
                    // The body is parsed as a template at its own source position with this
                    // instance's function factory; the element is expected to close right after
                    // the body.
                    template = Parser.parseTemplate(new StringReader(xpp.getTextValue()), getFunctionFactory(), xpp.getLine(), xpp.getCol());
                    final int assertToken = xpp.readToken();
                    assert (assertToken == XmlPullParser.TOKEN_END_ELEMENT);
                    _children.add(template);
                    break;

                default:
                    throw new IllegalStateException(xpp.getDebugText());
                }

                // The tag decides where the template goes: CELL and ROW become rules, CELLSPEC and
                // ROWSPEC named entries, HEADERSPEC the root template.
                if ("CELL".equals(tag)) {
                    _cellSpecs.add(new CellSpec(l, c, attributes, template));
                } else if ("ROW".equals(tag)) {
                    _rowSpecs.add(new RowSpec(l, c, attributes, template));
                } else if ("CELLSPEC".equals(tag)) {
                    final String name = attributes.get("name");

                    if (name == null) {
                        throw new ParsingError("missing attribute 'name'", l, c);
                    }

                    _name2cellTemplate.put(name, template);
                } else if ("ROWSPEC".equals(tag)) {
                    final String name = attributes.get("name");

                    if (name == null) {
                        throw new ParsingError("missing attribute 'name'", l, c);
                    }

                    _name2rowTemplate.put(name, template);
                } else if ("HEADERSPEC".equals(tag)) {
                    _rootTemplate = template;
                } else {
                    throw new ParsingError("unsupported tag '" + tag + '\'', l, c);
                }
            }

            // Collections.sort is stable, so rules of equal priority keep document order and the
            // earlier one wins.
            Collections.sort(_cellSpecs);
            Collections.sort(_rowSpecs);

        } catch (IOException e) {
            // The XML comes from an in-memory string; an IOException is logged, and with
            // assertions enabled also raises an AssertionError.
            Logging.logError("TableFunctionImpl.setNodeParameter() - " + e, e, LOGGER);
            assert (false) : " no io";
        }
    }

    private FunctionFactory getFunctionFactory() {
        // Created on the first inline template and reused for every later one.
        if (_functionFactory == null) {
            _functionFactory = FunctionFactoryImpl.createFunctionFactory();
        }

        return _functionFactory;
    }

    private Map<String, String> readAttributes(final XmlPullParser xpp) throws IOException {
        // Without attributes a shared immutable empty map is returned; callers only read from it.
        if (xpp.lastToken() != XmlPullParser.TOKEN_ATTRIBUTE) {
            return Collections.emptyMap();
        }

        final Map<String, String> result = new HashMap<String, String>();
        while (xpp.lastToken() == XmlPullParser.TOKEN_ATTRIBUTE) {
            result.put(xpp.getAttributeName(), xpp.getAttributeValue());
            xpp.readToken();
        }

        return result;
    }

    /**
     * Keywords match only in all upper or all lower case. '%n' and '%n-%n' mean last; any other
     * string containing '-' becomes a range, e.g. '2-5', and everything else is a single number. A
     * leading minus, as in '-3', also counts as a range whose empty start then fails to parse.
     */
    private static int getType(final String s) {
        if ("ALL".equals(s) || "all".equals(s)) {
            return TYPE_ALL;
        } else if ("ODD".equals(s) || "odd".equals(s)) {
            return TYPE_ODD;
        } else if ("EVEN".equals(s) || "even".equals(s)) {
            return TYPE_EVEN;
        } else if ("%n".equals(s) || "%n-%n".equals(s) || "LAST".equals(s) || "last".equals(s)) {
            return TYPE_LAST;
        } else if (s.indexOf('-') != -1) {
            return TYPE_RANGE;
        }

        return TYPE_CONSTANT;
    }

    /**
     * Returns inclusive {start, end}: ALL gives 0..Integer.MAX_VALUE, '3-%n' gives 3..MAX_VALUE,
     * '4' gives 4..4. ODD, EVEN and LAST get -1..-1 and rely on their own clauses in isForRow and
     * isForCell.
     */
    private static int[] parseRange(final String s, final int type, final String attribute, final int parseLine, final int parseCol) {
        final int start, end;
        switch (type) {
        case TYPE_ALL:
            start = 0;
            end = Integer.MAX_VALUE;
            break;

        case TYPE_RANGE:
            // Splits at the first '-', so '1-2-3' yields an end of '2-3', which fails to parse.
            final int index = s.indexOf('-');
            start = parseNumber(s.substring(0, index), "invalid value for attribute '" + attribute + "' in CELL element: '" + s + '\'', parseLine, parseCol);
            end = parseNumber(s.substring(index + 1), "invalid value for attribute '" + attribute + "' in CELL element: '" + s + '\'', parseLine, parseCol);
            break;

        case TYPE_CONSTANT:
            start = end = parseNumber(s, "invalid value for attribute '" + attribute + "' in CELL element: '" + s + '\'', parseLine, parseCol);
            break;

        default:
            start = end = -1;
            break;
        }

        return new int[] { start, end };
    }

    private static int parseNumber(final String s, final String errorMessage, final int parseLine, final int parseCol) {
        // '%n' as a bound stands for an open end.
        if ("%n".equals(s)) { return Integer.MAX_VALUE; }

        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ParsingError(errorMessage, parseLine, parseCol);
        }
    }

    /**
     * One ROW rule: the rows it covers plus either an inline template or the name of a ROWSPEC
     * template; the constructor demands exactly one of the two.
     */
    private static final class RowSpec implements Comparable<RowSpec> {
        private final int _rowType;
        private final int _rowStart;
        private final int _rowEnd;
        private final int _priority;

        private final String _templateName;
        private final TemplateDocument _template;

        private RowSpec(final int parseLine, final int parseCol, final Map<String, String> attributes, final TemplateDocument template) {
            // The row selector comes from the 'number' attribute.
            String rowString = attributes.get("number");
            if (rowString == null) {
                throw new ParsingError("missing attribute 'row' in CELL element", parseLine, parseCol);
            }
            rowString = rowString.trim();
            _rowType = getType(rowString);
            final int[] range = parseRange(rowString, _rowType, "row", parseLine, parseCol);
            _rowStart = range[0];
            _rowEnd = range[1];

            // A row rule ranks like a cell rule with the ALL column.
            _priority = PRIORITIES[_rowType][0];

            _template = template;
            _templateName = attributes.get("spec");
            if (_template == null && _templateName == null) {
                throw new ParsingError("both template and 'spec' attribute missing", parseLine, parseCol);
            } else if (_template != null && _templateName != null) {
                throw new ParsingError("both template and 'spec' attribute specified", parseLine, parseCol);
            }
        }

        public boolean isForRow(final int row, final boolean lastRow) {
            // Even rows have the low bit clear, so row 0 counts as even; LAST matches only when
            // the caller flags the last row; the range clause serves ALL, ranges and constants.
            return (_rowType == TYPE_EVEN && (row & 1) == 0) || (_rowType == TYPE_ODD && (row & 1) == 1) || (lastRow && _rowType == TYPE_LAST) || (_rowStart <= row && row <= _rowEnd);
        }

        public TemplateDocument getTemplate(final Map<String, TemplateDocument> namedTemplates) {
            // An unknown spec name yields null, the same result as no matching rule.
            return _template != null ? _template : namedTemplates.get(_templateName);
        }

        @Override
        public int compareTo(final RowSpec o) {
            // Compares by priority only, so equal priorities stay in document order under the
            // stable sort.
            if (_priority < o._priority)
                return -1;
            else if (_priority == o._priority)
                return 0;
            else return 1;
        }
    }

    /**
     * One CELL rule combining a row selector, a column selector and a fill condition, with an
     * inline template or a 'spec' name.
     */
    private static final class CellSpec implements Comparable<CellSpec> {
        /**
         * Bit flags: FILLED_OR_EMPTY is EMPTY | FILLED, so a single AND tests a cell against any
         * fill type.
         */
        private static final int EMPTY = 1;
        private static final int FILLED = 2;
        private static final int FILLED_OR_EMPTY = 3;

        private final int _rowType;
        private final int _colType;
        private final int _colStart;
        private final int _colEnd;
        private final int _rowStart;
        private final int _rowEnd;
        private final int _fillType;
        private final int _priority;

        private final String _templateName;
        private final TemplateDocument _template;

        private CellSpec(final int parseLine, final int parseCol, final Map<String, String> attributes, final TemplateDocument template) {
            String rowString = attributes.get("row");
            if (rowString == null) {
                throw new ParsingError("missing attribute 'row' in CELL element", parseLine, parseCol);
            }
            rowString = rowString.trim();
            _rowType = getType(rowString);
            final int[] range = parseRange(rowString, _rowType, "row", parseLine, parseCol);
            _rowStart = range[0];
            _rowEnd = range[1];

            String colString = attributes.get("col");
            if (colString == null) {
                throw new ParsingError("missing attribute 'col' in CELL element", parseLine, parseCol);
            }
            colString = colString.trim();
            _colType = getType(colString);
            final int[] range1 = parseRange(colString, _colType, "col", parseLine, parseCol);
            _colStart = range1[0];
            _colEnd = range1[1];

            final String fillTypeString = attributes.get("filltype");
            // Without 'filltype' the rule applies to both kinds of cell; the value is matched
            // case-insensitively.
            if (fillTypeString == null) {
                _fillType = FILLED_OR_EMPTY;
            } else if ("FILLED".equalsIgnoreCase(fillTypeString)) {
                _fillType = FILLED;
            } else if ("EMPTY".equalsIgnoreCase(fillTypeString)) {
                _fillType = EMPTY;
            } else {
                throw new ParsingError("invalid value for attribute 'filltype' in CELL element: '" + fillTypeString + '\'', parseLine, parseCol);
            }

            // Row '2' with col 'ALL' gives PRIORITIES[4][0] = 6, while row 'ALL' with col '1'
            // gives PRIORITIES[0][4] = 7, so the row-specific rule is tried first.
            _priority = PRIORITIES[_rowType][_colType];

            _template = template;
            _templateName = attributes.get("spec");
        }

        public boolean isForCell(final int row, final int col, final boolean filled, final boolean lastRow, final boolean lastCol) {
            // Fill, column and row must all match. An empty cell maps to EMPTY = 1; against the
            // default 3, 1 & 3 = 1 passes, against FILLED = 2, 1 & 2 = 0 skips the rule.
            return (((filled ? FILLED : EMPTY) & _fillType) != 0) &&
                    ((_colType == TYPE_EVEN && (col & 1) == 0)
                            || (_colType == TYPE_ODD && (col & 1) == 1)
                            || (lastCol && _colType == TYPE_LAST)
                            || (_colStart <= col && col <= _colEnd)) &&
                    ((_rowType == TYPE_EVEN && (row & 1) == 0)
                            || (_rowType == TYPE_ODD && (row & 1) == 1)
                            || (lastRow && _rowType == TYPE_LAST)
                            || (_rowStart <= row && row <= _rowEnd));
        }

        public TemplateDocument getTemplate(final Map<String, TemplateDocument> namedTemplates) {
            // Inline template first, otherwise the named CELLSPEC template, or null for an unknown
            // name.
            return _template != null ? _template : namedTemplates.get(_templateName);
        }

        @Override
        public int compareTo(final CellSpec o) {
            // Orders by priority alone, like RowSpec.
            if (_priority < o._priority)
                return -1;
            else if (_priority == o._priority) return 0;
            else return 1;
        }
    }

    /**
     * A non-static inner class, so it reads this function's spec lists and root template.
     */
    private class ElementTemplateProviderImpl implements ElementTemplateProvider {

        @Override
        public TemplateDocument getTagTemplate(final ElementRenderer e) {
            if (e instanceof TableCellElementRenderer) {
                final TableCellElementRenderer cell = (TableCellElementRenderer) e;
                // A cell counts as filled when its DOM element has any child node.
                return getCellTemplate(cell.getRow(), cell.getCol(), cell.getElement().getFirstChild() != null, cell.lastRow(), cell.lastCell());
            } else if (e instanceof TableRowElementRenderer) {
                final TableRowElementRenderer row = (TableRowElementRenderer) e;
                return getRowTemplate(row.getRow(), row.lastRow());
            } else if ("table".equals(e.getElement().getTagName())) {
                return _rootTemplate;
            }

            return null;
        }
    }
}
