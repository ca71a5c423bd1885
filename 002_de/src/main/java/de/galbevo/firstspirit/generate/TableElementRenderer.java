package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.template.Evaluator;

import jalnevia.table.TableModel;
import jalnevia.table.TableRow;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Renderer für Tabellenelemente
 *
 */
public class TableElementRenderer
	extends ElementRenderer
{
	/**
	 * Kontextvariable unter der der {@link TableElementRenderer}<br>
	 * gesetzt wird
	 */
	static final String CONTEXT_VARIABLE = "#table";
	/**
	 * -1 marks the row and column counts as not yet computed; getRows and getCols fill them on
	 * first call and reuse them afterwards.
	 */
	private int _rows = -1;
	private int _cols = -1;
	private TableFormatTemplate _style;

	/**
	 * Constructs a new instance of this class.
	 * @param gc the current generation context
	 * @param element the DOM-element belonging to this element renderer.
	 * @param parent The parent {@link ElementTemplateProvider}
	 */
	public TableElementRenderer(final AbstractGenerationContext gc, final Element element, final ElementTemplateProvider parent)
	{
		super(gc, element, parent);
		// Registers this renderer under "#table" so templates evaluated for this element can reach
		// it.
		_setVariableValue(CONTEXT_VARIABLE, this);
	}

	/**
	 * Resolves the table style named by the element's "style" attribute
	 * @return the table style, or <b>null</b> if none is set
	 */
	public TableFormatTemplate getStyle()
	{
		// A missing or empty "style" attribute leaves _style null, so the template store is
		// queried again on every call.
		if (_style == null)
		{
			final String style = getElement().getAttribute("style");
			if (style.length()>0)
			{
				final AbstractGenerationContext gc = getGenerationContext();
				// gc.isRelease() picks the release or current template store, so the style follows
				// the state being generated.
				final Store store = gc.getUserService().getStore(Store.Type.TEMPLATESTORE, gc.isRelease());
				// The cast assumes the element found under this name with
				// TableFormatTemplate.UID_TYPE is a TableFormatTemplate.
				_style = (TableFormatTemplate) store.getStoreElement(style, TableFormatTemplate.UID_TYPE);
			}
		}
		return _style;
	}

	/**
	 * @return the number of rows
	 */
	public int getRows()
	{
		if (_rows == -1)
		{
			_rows = 0;
			// Every child node counts as a row, including text or comment nodes between row
			// elements.
			for (Node row = _element.getFirstChild(); row != null; row = row.getNextSibling())
			{
				_rows++;
			}
		}
		return _rows;
	}

	/**
	 * @return the index of the last row (i.e. rows-1)
	 */
	public int getLastRow()
	{
		// Returns -1 for a table without children.
		return getRows() - 1;
	}

	/**
	 * @return number of columns
	 */
	public int getCols()
	{
		if (_cols == -1)
		{
			_cols = 0;
			// Columns are counted from the first child only, taken as the first row; later rows
			// are assumed to have the same width.
			Node col = _element.getFirstChild();
			if (col != null)
			{
				col = col.getFirstChild();
			}
			for (; col != null; col = col.getNextSibling())
			{
				// getAttributes() returns null for non-element nodes, so a text node among the
				// cells makes this throw.
				final Node span = col.getAttributes().getNamedItem("colspan");
				if (span != null)
				{
					// A cell with colspan="3" adds 3, so cells spanning 1, 3 and 1 give 5 columns;
					// a non-numeric value throws NumberFormatException.
					_cols += Integer.parseInt(span.getNodeValue());
				}
				else
				{
					_cols++;
				}
			}
		}
		return _cols;
	}

	/**
	 * @return the index of the last column (i.e. columns-1)
	 */
	public int getLastCol()
	{
		// Returns -1 when the first row has no cells.
		return getCols() - 1;
	}

	/**
	 * @see de.galbevo.firstspirit.generate.ElementRenderer#getContent()
	 */
	@Override
	public Object getContent()
	{
		// A new printer is returned on each call; rows are only produced when the printer's print
		// is invoked.
		return new TableRowPrinter();
	}

	/**
	 * Prints all rows with a {@link TableRowElementRenderer}
	 *
	 */
	private class TableRowPrinter extends ChildPrinter
	{
		/**
		 * @throws IOException if unable to write the rows' HTML
		 * @see de.galbevo.firstspirit.access.template.TypedObject#print(de.galbevo.firstspirit.access.template.Evaluator)
		 */
		@Override
		public void print(final Evaluator evaluator) throws IOException
		{
			// The TableModel is rebuilt from the DOM and validated on every print, so rows come
			// from the validated model rather than the raw child nodes counted by getRows.
			final TableModel table = new TableModel(getElement());
			table.validate();

			final AbstractGenerationContext gc = getGenerationContext();
			for (TableRow row = table.getTableBody().firstRow(); row != null; row = row.nextRow())
			{
				// Each row renderer prints with the generation context, not the evaluator given to
				// this method.
				new TableRowElementRenderer(gc, TableElementRenderer.this, row).print(gc);
			}
		}
	}
}
