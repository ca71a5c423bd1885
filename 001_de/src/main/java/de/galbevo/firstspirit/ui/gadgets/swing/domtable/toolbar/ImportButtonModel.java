/*
 * Toolbar button model that imports a table from a file and replaces the whole content of a
 * jalnevia editor with it. onActivation shows ImportTableDialog and, on OK, reads the chosen file
 * with the chosen encoding. Delimiter-separated text is turned into a table/tr/td DOM by
 * parseText; an XML file is parsed as it is. Either way the document element goes to
 * JalneViaUtil.replaceAll. caretMoved switches the button given to setTool on or off to follow the
 * editor's editable state.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.domtable.toolbar;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.Localizer;
import de.galbevo.common.util.CsvReader;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.ImportTableDialog;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.JalneViaUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar.EditorButtonModel;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import jalnevia.editor.CaretListener;
import jalnevia.view.Position;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

public class ImportButtonModel extends EditorButtonModel implements CaretListener {
	private final String _tooltip;
	/**
	 * Kept so the localization and operation specialists can be looked up when the button is
	 * activated.
	 */
	private final SpecialistsBroker _broker;

	public ImportButtonModel(final JalneViaPane jalneViaPane, final String tooltip, final SpecialistsBroker broker) {
		super(jalneViaPane);
		_tooltip = tooltip;
		_broker = broker;
	}

	@Override
	public void setTool(final ToolbarButton button) {
		super.setTool(button);
		button.setIcon(IconLibrary.HTML_importmedia_normal);
		button.setTooltip(_tooltip);
	}

	@Override
	public void caretMoved(final Position from, final Position to) {
		// Checked again on every caret move, so the button tracks whether the editor is currently
		// editable.
		getTool().setEnabled(getEditor().isEditable());
	}

	@Override
	public void onActivation(final ActionEvent e) {
		final ImportTableDialog dialog = new ImportTableDialog(JOptionPane.getFrameForComponent(getEditorPane()),
				(Localizer) _broker.requireSpecialist(LocalizationAgent.TYPE));
		// Cancelling the dialog changes nothing, and a path that is not a regular file is ignored
		// without a message.
		if (dialog.isOk()) {
			File file = new File(dialog.getFileName());
			if (file.isFile()) {
				final String text = FileUtilities.fileToString(file, dialog.getEncoding());
				// delimiter separated text
				if (dialog.getImportType() == ImportTableDialog.TEXT) {
					try {
						// parseText uses only the first character of the delimiter from the
						// dialog.
						final Document doc = ImportButtonModel.parseText(dialog.getDelimiter(), text);

						JalneViaUtil.replaceAll(getEditor(), doc.getDocumentElement());
					} catch (Exception ex) {
						// When no RequestOperation is available the exception is rethrown to the
						// caller; otherwise the user gets an error dialog and the editor keeps its
						// old content.
						final RequestOperation operation = _broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
						if (operation == null) {
							throw ex;
						}

						final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
						final String message = localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.store_FailedReadingData") + '\n' + ex.getLocalizedMessage();
						operation.setKind(RequestOperation.Kind.ERROR);
						operation.addOk();
						// Shows the localized failure text plus the exception message on a second
						// line, with a single OK button, before the stack trace is written to
						// stderr.
						operation.perform(message);
						System.err.println("parsing error: ");
						ex.printStackTrace();
					}
				// xml document
				} else if (dialog.getImportType() == ImportTableDialog.XML) {
					try {
						// Parsed straight from the file; the encoding chosen in the dialog is not
						// passed here.
						final Document doc = XmlUtilities.parse(file);
						JalneViaUtil.replaceAll(getEditor(), doc.getDocumentElement());
					} catch (SAXParseException ex) {
						// XML errors are only written to stderr: the user sees no dialog and the
						// editor content stays as it was.
						System.err.println("parsing error at line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex);
					} catch (Exception ex) {
						System.err.println("parsing error: ");
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds a table element with one tr per non-blank input line and one td per value, then pads
	 * short rows with empty td elements so all rows have the same cell count. For example,
	 * "a;b\nc" with ';' gives rows [a, b] and [c], and the second row gets one empty td.
	 * cellDelimiter must not be empty, because its first character is read.
	 */
	private static Document parseText(final String cellDelimiter, final String string) {
		final CsvReader csvReader = new CsvReader(new StringReader(string), cellDelimiter.charAt(0));

		// document with a table at top level
		final Document doc = XmlUtilities.createDocument();
		final Element root = doc.createElement("table");
		doc.appendChild(root);

		// The first row exists before any token is read, so a VALUE token always has a row to go
		// into.
		Element row = doc.createElement("tr");
		root.appendChild(row);

		// used to get the number of cells per row after everything has been parsed; maps row to number of cells in that row
		final Map<Element, Integer> cellCounts = new HashMap<Element, Integer>();
		cellCounts.put(row, 0);

		boolean hasMore = true;
		while (hasMore) {
			try {
				final CsvReader.CsvToken csvToken = csvReader.read();
				switch (csvToken.getType()) {
					// a new cell
					case CsvReader.CsvToken.VALUE: {
						final Element cell = doc.createElement("td");
						row.appendChild(cell);

						String token = csvToken.getValue();
						// remove all occurrences of '\r'
						token = StringUtil.replaceInString(token, "\r", "");
						// replace '\n's by actual 'br'-Elements
						int index = token.indexOf('\n');
						// For example, "x\ny" becomes text "x", a br element, then text "y"; a
						// trailing "x\n" leaves an empty text node after the br.
						while (index > -1) {
							final String line = token.substring(0, index);
							token = token.substring(index + 1);
							final Text textNode = doc.createTextNode(line);
							cell.appendChild(textNode);
							cell.appendChild(doc.createElement("br"));

							index = token.indexOf('\n');
						}
						final Text textNode = doc.createTextNode(token);
						cell.appendChild(textNode);

						cellCounts.put(row, cellCounts.get(row) + 1);
					}
					break;

					// a new Row
					case CsvReader.CsvToken.NEW_LINE: {
						// A row is started only when the current one already holds a cell, so
						// blank input lines never create empty rows.
						if (row.hasChildNodes()) {
							row = doc.createElement("tr");
							root.appendChild(row);
							cellCounts.put(row, 0);
						}
					}
					break;

					// end of file
					case CsvReader.CsvToken.EOF: {
						if (row.hasChildNodes()) {
							// everything was read
						} else {
							// remove empty last row
							root.removeChild(row);
							// Removing the row from the map as well keeps it out of the padding
							// step. For empty input the map ends up empty, and Collections.max
							// then throws NoSuchElementException.
							cellCounts.remove(row);
						}
						hasMore = false;
					}
					break;
				}
			} catch (IOException e) {
				// reading from a string does not fail
				continue;
			}
		}

		// If there are less cells in a row than in the whole table, add empty cells


		final int maxCells = Collections.max(cellCounts.values());

		// Rows are padded one by one, so the HashMap's iteration order does not matter. For counts
		// 3, 1 and 2 the maximum is 3, and the rows get 0, 2 and 1 empty cells.
		for (final Map.Entry<Element, Integer> rowEntry : cellCounts.entrySet()) {
			final Element aRow = rowEntry.getKey();
			final int iCell = rowEntry.getValue();
			for (int i = iCell; i < maxCells; i++) {
				final Element cell = doc.createElement("td");
				aRow.appendChild(cell);
			}
		}

		return doc;
	}
}
