/*
 * Answers the table editor's questions about a cell: its background colour, text colour and
 * alignment, whether rows or columns may be added or deleted, and whether its properties can be
 * edited. It finds the table format template named by the table body's "style" attribute and asks
 * that template for the style template link at the cell's position. Format templates come from the
 * template store through the broker and are cached by style name, and misses are cached as a
 * marker. Colours and alignment come from the style template's default values. Editing fills a
 * form from the first cell's attributes, shows the dialog later on the Swing event thread, and
 * writes the results back to every selected cell in one editor operation. The setter flags are
 * checked before any template lookup.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom;

import de.galbevo.common.Null;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.SimpleEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.swing.dom.TableStyleProvider;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.InvalidFormDefinition;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.operations.ShowFormDialogOperation;

import jalnevia.editor.Editor;
import jalnevia.table.TableCell;
import jalnevia.table.TableModel;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Standard implementation for the style provider for tables.
 */
public class BrokerBasedTableStyleProvider implements TableStyleProvider
{
	/**
	 * Source of the store, forms, localization and operation agents; it is set once in the
	 * constructor.
	 */
	private final SpecialistsBroker _broker;

	/**
	 * map between style identifiers and their table format
	 */
	private Map<String, Object> _tableFormatCache;
	/**
	 * The class object that is passed to Logging as the logger key.
	 */
	private static final Class<BrokerBasedTableStyleProvider> LOGGER = BrokerBasedTableStyleProvider.class;
	/**
	 * Asked for the editor only when edited properties are written back in setCellProperties.
	 */
	private Generator<Editor> _editorProvider;


	/**
	 * Creates an instance.
	 *
	 * @param broker         gives access to all agents. Not <code>null</code>.
	 * @param editorProvider provides access to the editor.
	 */
	public BrokerBasedTableStyleProvider(final SpecialistsBroker broker, Generator<Editor> editorProvider)
	{
		_broker = broker;
		_editorProvider = editorProvider;
	}


	/**
	 * Reads the "bgcolor" default of the cell's style template. A missing value gives null, and so
	 * does a value that string2color rejects with NumberFormatException, so the caller gets no
	 * colour instead of an exception.
	 */
	@Override
	public Color getColorForCell(final TableCell cell)
	{
		final String s = getAttribute(cell, "bgcolor");
		if (s != null)
		{
			try
			{
				return StringUtil.string2color(s);
			}
			catch (final NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getColorForCell, but for the "color" default.
	 */
	@Override
	public Color getForegroundColorForCell(final TableCell cell)
	{
		final String s = getAttribute(cell, "color");
		if (s != null)
		{
			try
			{
				return StringUtil.string2color(s);
			}
			catch (final NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	/**
	 * Compares the "align" default case-insensitively, so "Right" gives RIGHT and "block" gives
	 * CENTER. A missing or unrecognised value falls back to LEFT.
	 */
	@Override
	public Alignment getAlignmentForCell(final TableCell cell)
	{
		final String s = getAttribute(cell, "align");
		if (s != null)
		{
			if ("right".equalsIgnoreCase(s))
			{
				return Alignment.RIGHT;
			}
			if ("left".equalsIgnoreCase(s))
			{
				return Alignment.LEFT;
			}
			if ("center".equalsIgnoreCase(s))
			{
				return Alignment.CENTER;
			}
			if ("block".equalsIgnoreCase(s))
			{
				return Alignment.CENTER;
			}
		}
		return Alignment.LEFT;
	}

	/**
	 * Returns a dom attribute of the style template of the cell.
	 *
	 * @param cell      cell; not null
	 * @param attribute name of the style template attribute;
	 *                  not null; maybe one of:
	 *                  <ul>
	 *                  <li>bgcolor,</li>
	 *                  <li>align,</li>
	 *                  <li>color.</li>
	 *                  </ul>
	 * @return the value of the style attribute; null if not found
	 */
	private String getAttribute(final TableCell cell, final String attribute)
	{
		final StyleTemplateLink templateLink = getStyleTemplate(cell);
		if (templateLink != null && templateLink.getTargetTemplate() != null)
		{
			final StyleTemplate styleTemplate = templateLink.getTargetTemplate();

			if (styleTemplate != null)
			{
				((AbstractStoreElement) styleTemplate).requestPrivilegedAccess();
				// The privileged access requested just above is returned in finally, so it is
				// released even when reading the defaults throws.
				try
				{
					final DataValue value = styleTemplate.getDefaults().get(attribute);
					if (value != null)
					{
						// The single value is read for SOLE_LANGUAGE and turned into a string, and
						// a null editor value stays null.
						return Objects.toStringOrNull(value.getEditor().get(EditorValue.SOLE_LANGUAGE));
					}
				}
				finally
				{
					((AbstractStoreElement) styleTemplate).returnPrivilegedAccess();
				}
			}
		}

		return null;
	}


	/**
	 * Returns the style template of the cell.
	 *
	 * @param cell the cell
	 * @return the style template; maybe null.
	 */
	private StyleTemplateLink getStyleTemplate(final TableCell cell)
	{
		final TableModel tableModel = cell.getTableModel();
		// The table body's "style" attribute names the table format template; an empty value means
		// the table has none, so there is no style template.
		final String style = tableModel.getTableBody().getElement().getAttribute("style");
		if (style.length() == 0)
		{
			return null;
		}

		final int rowCount = tableModel.getRows();
		final int colCount = tableModel.getCols();
		// The table dimensions let the format template tell whether the cell is in the last row or
		// the last column.
		return getStyleTemplate(style, cell, rowCount, colCount);
	}

	/**
	 * When false, canAddColumn and canDeleteColumn refuse before any template is consulted.
	 */
	private boolean _canChangeColumn = true;

	public void setCanChangeColumn(boolean canChangeColumn)
	{
		_canChangeColumn = canChangeColumn;
	}

	private boolean _forInlineTables = true;

	public void setForInlineTables(boolean forInlineTables)
	{
		_forInlineTables = forInlineTables;
	}

	@Override
	public boolean isForInlineTables()
	{
		return _forInlineTables;
	}

	/**
	 * When false, canAddRow and canDeleteRow refuse before any template is consulted.
	 */
	private boolean _canChangeRow = true;

	public void setCanChangeRow(boolean canChangeRow)
	{
		_canChangeRow = canChangeRow;
	}

	@Override
	public boolean canDeleteRow(final TableCell cell)
	{
		if (!_canChangeRow)
		{
			return false;
		}

		final TableModel tableModel = cell.getTableModel();
		final TableFormatTemplate tableFormatTemplate = getTableFormatTemplate(tableModel);
		if (tableFormatTemplate == null)
		{
			return true;
		}
		if (tableModel.getRows() <= tableFormatTemplate.getMinimumRowCount())
		{
			return false;
		}
		final StyleTemplateLink styleTemplateLink = getStyleTemplate(cell);
		return styleTemplateLink == null || styleTemplateLink.isDeletable();
	}

	/**
	 * Reads the style name again on each call; the template itself is served from the cache.
	 */
	private TableFormatTemplate getTableFormatTemplate(final TableModel tableModel)
	{
		return getTableFormatTemplate(tableModel.getTableBody().getElement().getAttribute("style"));
	}

	@Override
	public boolean canAddRow(final TableCell cell)
	{
		if (!_canChangeRow)
		{
			return false;
		}

		final TableModel tableModel = cell.getTableModel();
		final TableFormatTemplate tableFormatTemplate = getTableFormatTemplate(tableModel);
		if (tableFormatTemplate == null)
		{
			return true;
		}
		if (tableModel.getRows() >= tableFormatTemplate.getMaximumRowCount())
		{
			return false;
		}
		// Example: with 5 rows, a cell in row 4 is in the last row, so its style link must be
		// absent or deletable. Cells in rows 0 to 3 pass once the maximum is not reached.
		if (tableModel.getRows() == cell.getRow() + 1) // new lower row
		{
			final StyleTemplateLink styleTemplateLink = getStyleTemplate(cell);
			return styleTemplateLink == null || styleTemplateLink.isDeletable();
		}
		else
		{
			return true;
		}
	}


	@Override
	public boolean canDeleteColumn(final TableCell cell)
	{
		if (!_canChangeColumn)
		{
			return false;
		}

		final TableModel tableModel = cell.getTableModel();
		final TableFormatTemplate tableFormatTemplate = getTableFormatTemplate(tableModel);
		if (tableFormatTemplate == null)
		{
			return true;
		}
		if (tableModel.getCols() <= tableFormatTemplate.getMinimumColumnCount())
		{
			return false;
		}
		final StyleTemplateLink styleTemplateLink = getStyleTemplate(cell);
		return styleTemplateLink == null || styleTemplateLink.isDeletable();
	}

	@Override
	public boolean canAddColumn(final TableCell cell)
	{
		if (!_canChangeColumn)
		{
			return false;
		}

		final TableModel tableModel = cell.getTableModel();
		final TableFormatTemplate tableFormatTemplate = getTableFormatTemplate(tableModel);
		if (tableFormatTemplate == null)
		{
			return true;
		}
		if (tableModel.getCols() >= tableFormatTemplate.getMaximumColumnCount())
		{
			return false;
		}
		// Same rule as for rows. With 3 columns, only a cell in column 2 has its style link
		// checked for deletability.
		if (tableModel.getCols() == cell.getColumn() + 1) // new column on the right side
		{
			final StyleTemplateLink styleTemplateLink = getStyleTemplate(cell);
			return styleTemplateLink == null || styleTemplateLink.isDeletable();
		}
		else
		{
			return true;
		}
	}

	@Override
	public boolean cellPropertiesEditable(final List<TableCell> cells)
	{
		// A selection whose cells have different style links yields null and so false. Otherwise
		// editing needs an editable link and at least one GOM form element of the target template
		// that is not hidden.
		final StyleTemplateLink template = getStyleTemplate(cells);
		if (template != null && template.isEditable() && template.getTargetTemplate() != null)
		{
			final StyleTemplate styleTemplate = template.getTargetTemplate();
			if (styleTemplate != null)
			{
				final GomEditorProvider gomProvider = styleTemplate.getGomProvider();
				for (final GomFormElement gomElement : gomProvider.forms())
				{
					if (!gomElement.isHidden())
					{
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public void editCellProperties(final List<TableCell> cells)
	{
		// Stops quietly when the cells share no style template. The first cell's element supplies
		// the values that are shown in the dialog.
		final StyleTemplateLink templateLink = getStyleTemplate(cells);
		if (templateLink == null || templateLink.getTargetTemplate() == null)
		{
			return;
		}

		final StyleTemplate template = templateLink.getTargetTemplate();
		final Element element = cells.get(0).getElement();

		assert template != null;

		// show cell properties dialog
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final Form form;
		try
		{
			// An invalid form definition is shown as a localized error, and editing is abandoned
			// before any dialog opens.
			form = _broker.requireSpecialist(FormsAgent.TYPE).getForm(template.getGomSource());
		}
		catch (final InvalidFormDefinition e)
		{
			final String message = localizationAgent
				.getMessage("fs-resource.fs.ui.operations.ShowFormDialogOperation_InvalidFormDefinition",
					new String[]{e.getMessage()});
			showErrorMessage(message);
			return;
		}

		// Each visible form element with a simple editor is preset from the attribute of the same
		// name on the first cell; a missing attribute keeps the model's value. Visible elements
		// with other editor types are logged and skipped.
		final DataImpl data = new DataBuilder(_broker).basedOn(form.getModel()).toData();
		final int len = data.getSize();
		for (int i = 0; i < len; i++)
		{
			final DataValue value = data.get(i);
			final EditorValue<?> editor = value.getEditor();
			final GomFormElement formElement = editor.getForm();
			if (formElement != null && !formElement.isHidden())
			{
				if (editor instanceof SimpleEditorValue)
				{
					final Attr attr = element.getAttributeNode(value.getName());
					if (attr != null)
					{
						final SimpleEditorValue simpleEditorValue = (SimpleEditorValue) editor;
						simpleEditorValue.setValueFromText(EditorValue.SOLE_LANGUAGE, attr.getValue());
					}
				}
				else
				{
					Logging.logError("editor '" + value.getName() + "' in style template '" + template.getUid() +
						"' (id=" + template.getId() + ")  has wrong type", LOGGER);
				}
			}
		}

		// The operation is fully configured here on the calling thread, and only its perform call
		// is deferred.
		final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
		final ShowFormDialogOperation operation =
			operationAgent.getOperation(ShowFormDialogOperation.TYPE);
		assert operation != null;
		operation.setTitle(localizationAgent.getMessage("jalnevia.undo.change_cell_attributes"));
		operation.setFormData(new DataWrappingFormData(data));
		operation.setRuleset(template.getRulesetDefinition());
		operation.setValidation(true);
		operation.setDefaults(template.getFormDefaults());


		// the dialog is performed later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final List<Language> languages = Collections.<Language>singletonList(EditorValue.SOLE_LANGUAGE);
					// Only a non-null result is copied into data for the sole language and applied
					// to all cells; a null result leaves the cells unchanged.
					final FormData formData = operation.perform(form, languages);
					if (formData != null)
					{
						DataUtil.copy(formData, data, form.getModel(), languages);
						setCellProperties(cells, data);
					}
				}
				catch (final ShowFormDialogOperation.InvalidRulesetDefinition e)
				{
					// A ruleset error raised while performing the dialog is reported the same way
					// as a form definition error.
					final String message = localizationAgent
						.getMessage("fs-resource.fs.ui.operations.ShowFormDialogOperation_InvalidRulesetDefinition",
							new String[]{e.getMessage()});
					showErrorMessage(message);
				}
			}
		});
	}

	/**
	 * Shows the message as an error request with a single OK button through the operation agent.
	 */
	private void showErrorMessage(final String message)
	{
		final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
		final RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
		assert operation != null;
		operation.setKind(RequestOperation.Kind.ERROR);
		operation.addOk();
		operation.perform(message);
	}

	/**
	 * Locks updates and groups all changes into one operation labelled with the localized undo
	 * text. The finally block ends the operation and unlocks the editor even if a change throws.
	 */
	void setCellProperties(final List<TableCell> cells, final Data data)
	{
		final Editor editor = _editorProvider.invoke();
		editor.lockUpdate();
		editor.startOperation(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("jalnevia.undo.change_cell_attributes"), false);
		try
		{
			for (final TableCell cell : cells)
			{
				final Element e = cell.getElement();
				final int len = data.getSize();
				for (int i = 0; i < len; i++)
				{
					final DataValue value = data.get(i);
					final EditorValue<?> editorValue = value.getEditor();
					if (editorValue instanceof SimpleEditorValue)
					{
						final SimpleEditorValue simple = (SimpleEditorValue) editorValue;
						// A value that is unset, or that has null or empty text, removes the
						// attribute; any other value sets it. Example: "align" set to "right"
						// gives align="right", and clearing it removes the attribute. Non-simple
						// values leave the cell's attributes untouched.
						if (!editorValue.isSet())
						{
							editor.removeAttribute(e, value.getName());
						}
						else
						{
							final String s = simple.getTextValue(EditorValue.SOLE_LANGUAGE);
							if (s == null || (s.length() == 0))
							{
								editor.removeAttribute(e, value.getName());
							}
							else
							{
								editor.setAttribute(e, value.getName(), s);
							}
						}
					}
				}
			}
		}
		finally
		{
			editor.endOperation();
			editor.unlockUpdate();
		}
	}


	/**
	 * Returns the style template of the given cells.
	 *
	 * @param cells list of cells; not null, maybe empty
	 * @return the style template, if all cells has the same template; null otherwise
	 */
	public StyleTemplateLink getStyleTemplate(final List<TableCell> cells)
	{
		// An empty list, a table without a style name, or a first cell without a template all give
		// null.
		if (cells.isEmpty())
		{
			return null;
		}

		final TableCell firstCell = cells.get(0);
		final TableModel tableModel = firstCell.getTableModel();
		final String style = tableModel.getTableBody().getElement().getAttribute("style");
		if (style.length() == 0)
		{
			return null;
		}

		// The row and column counts of the first cell's table are used for every cell in the list.
		final int rowCount = tableModel.getRows();
		final int colCount = tableModel.getCols();
		final StyleTemplateLink template = getStyleTemplate(style, firstCell, rowCount, colCount);
		if (template == null)
		{
			return null;
		}

		// The loop checks the first cell again, and any cell whose link is not equal to the first
		// cell's link makes the result null. Example: if the format template gives the last row a
		// different link, selecting a middle cell and a last-row cell returns null.
		for (final TableCell cell : cells)
		{
			final StyleTemplateLink t = getStyleTemplate(style, cell, rowCount, colCount);
			if (!(template.equals(t)))
			{
				return null;
			}
		}

		return template;
	}


	/**
	 * Returns the style template of the given cell.
	 *
	 * @param style        name of the table format template
	 * @param cell         the cell
	 * @param rowCount     row count of the table
	 * @param colCount     column count of the table
	 * @return the style template link; maybe null.
	 */
	private StyleTemplateLink getStyleTemplate(final String style, final TableCell cell, final int rowCount,
											   final int colCount)
	{
		final TableFormatTemplate tft = getTableFormatTemplate(style);
		if (tft != null)
		{
			final int row = cell.getRow();
			final int col = cell.getColumn();
			// The flags mark the last row and the last column. Example: rowCount 3 and row 2 gives
			// true, while row 1 gives false.
			return tft.getStyleTemplate(row, row + 1 == rowCount, col, col + 1 == colCount);
		}
		else
		{
			return null;
		}
	}


	private TableFormatTemplate getTableFormatTemplate(final String style)
	{
		// The cache is created on first use. ConcurrentHashMap does not accept null values, so
		// Null.INSTANCE marks a style name with no template, and each missing name is looked up in
		// the store only once.
		if (_tableFormatCache == null)
		{
			_tableFormatCache = new ConcurrentHashMap<String, Object>();
		}
		final Object o = _tableFormatCache.get(style);
		if (o == null)
		{
			// Looks up the style name as a table format template UID in the template store.
			final TableFormatTemplate element = (TableFormatTemplate)
				_broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE)
					.getStoreElement(style, TableFormatTemplate.UID_TYPE);
			if (element == null)
			{
				if (Logging.isDebugEnabled(LOGGER))
				{
					Logging.logDebug("table format template '" + style + "' not found", LOGGER);
				}
				_tableFormatCache.put(style, Null.INSTANCE);
			}
			else
			{
				_tableFormatCache.put(style, element);
			}
			// The first lookup returns the store result, which is null on a miss; later calls for
			// the same name answer from the cache.
			return element;
		}
		else if (o == Null.INSTANCE)
		{
			return null;
		}
		else
		{
			return (TableFormatTemplate) o;
		}
	}
}
