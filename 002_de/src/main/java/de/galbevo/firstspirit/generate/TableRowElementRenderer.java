package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.template.Evaluator;

import jalnevia.table.TableCell;
import jalnevia.table.TableRow;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Renderer für Tabellenzeilenelemente
 *
 */
public class TableRowElementRenderer
	extends ElementRendererWithStyle
{
	/**
	 * Context variable under which the current row renderer is registered for its templates.
	 */
	private static final String CONTEXT_VARIABLE = "#tr";
	private final TableFormatTemplate _style;
	private StyleTemplate _styleTemplate;
	private final TableRow _row;

	/**
	 * Constructs a new instance of this class.
	 * @param gc the current generate context
	 * @param parent the table this row belongs to
	 * @param row the row's {@link TableRow JalneVia-TableRow}
	 */
	TableRowElementRenderer(final AbstractGenerationContext gc, final TableElementRenderer parent, final TableRow row)
	{
		super(gc, row.getElement(), parent.getElementTemplateProvider());
		// The table's style is taken once at construction; null when the table has no style, and
		// then no row style template is looked up.
		_style = parent.getStyle();
		_row = row;
		_setVariableValue(CONTEXT_VARIABLE, this);
	}

	/**
	 * Retrieves the row's style template from the table's {@link TableFormatTemplate}
	 *
	 * @return the row's {@link StyleTemplate}
	 */
	@Override
	StyleTemplate getStyleTemplate()
	{
		// The lookup result is cached only when non-null, so a row without a style link repeats
		// the lookup on each call.
		if (_styleTemplate == null && _style != null)
		{
			// Column -1 asks the table format for the row-level style rather than a cell style.
			final StyleTemplateLink styleLink = _style.getStyleTemplate(getRow(), lastRow(), -1, false);
			if (styleLink != null)
			{
				_styleTemplate = styleLink.getTargetTemplate();
			}
		}
		return _styleTemplate;
	}

	/**
	 * @return the row number (starting from 0)
	 */
	public int getRow()
	{
		return _row.getRow();
	}

	/**
	 * @return the row number (starting from 1)
	 */
	public int getRowNumber()
	{
		return getRow()+1;
	}

	/**
	 * @return <b>true</b> if this is the first row of the table
	 */
	public boolean firstRow()
	{
		return getRow()==0;
	}

	/**
	 * @return <b>true</b> if this is the last row of the table
	 */
	public boolean lastRow()
	{
		// Only element siblings count, so trailing whitespace text nodes do not stop the last row
		// being recognised.
		for (Node next = _element.getNextSibling(); next != null; next = next.getNextSibling())
		{
			if (next.getNodeType()==Node.ELEMENT_NODE)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a pseudo {@link TypedObject} which prints all cells of this row
	 */
	@Override
	public Object getContent()
	{
		return new TableCellPrinter();
	}

	/**
	 * Exposes the table's style to the renderer
	 * @return the table's {@link TableFormatTemplate style template}
	 */
	protected TableFormatTemplate getStyle()
	{
		return _style;
	}

	/**
	 * Overrides the generic render method:<br>
	 * If the row contains no cell elements it is discarded completely.
	 *
	 * @param evaluator The evaluating instance
	 * @throws IOException if there is an IO problem
	 * @see de.galbevo.firstspirit.generate.ElementRendererWithStyle#print(de.galbevo.firstspirit.access.template.Evaluator)
	 */
	@Override
	public void print(final Evaluator evaluator) throws IOException
	{
		// A row without any cells prints nothing at all, including no row markup from the style
		// template.
		if (_row.firstCell()!=null)
		{
			super.print(evaluator);
		}
	}

	/**
	 * Prints all cells with a {@link TableCellElementRenderer}
	 *
	 */
	private final class TableCellPrinter extends ChildPrinter
	{
		/**
		 * @throws IOException if unable to write the cell's HTML
		 * @see de.galbevo.firstspirit.access.template.TypedObject#print(de.galbevo.firstspirit.access.template.Evaluator)
		 */
		@Override
		public void print(final Evaluator evaluator) throws IOException
		{
			for (TableCell cell = _row.firstCell(); cell != null; cell = cell.nextCell())
			{
				// Each cell renderer gets this row renderer as parent so it can reach the table
				// style and row position.
				AbstractGenerationContext gc = getGenerationContext();
				new TableCellElementRenderer(gc, TableRowElementRenderer.this, cell).print(evaluator);
			}
		}
	}
}
