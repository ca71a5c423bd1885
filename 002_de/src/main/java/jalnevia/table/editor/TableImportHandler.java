/*
 * Completes a table's import. When the table element ends, a TableModel is built over it,
 * validated, and then normalized by the table editor.
 */
package jalnevia.table.editor;

import jalnevia.editor.EditorEngine;
import jalnevia.editor.imp.ImportState;
import jalnevia.table.TableModel;
import jalnevia.view.ElementDesc;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table import handler
 */
public class TableImportHandler {
	EditorEngine m_engine;
	TableEditor m_tableEditor;
	ElementDesc m_ed;

	public TableImportHandler(EditorEngine engine,TableEditor ted,ElementDesc ed) {
		m_tableEditor=ted;
		m_ed=ed;
		m_engine=engine;
	}
	public void importElement(Element e,Node to) {
	}
	/**
	 * Done adding children to table element. Normalize table and validate TableModel
	 */
	public void endElement(Element dst,ImportState state) {
		TableModel m=new TableModel(dst);
		// The error handler is set before validate, so problems found during validation reach the
		// table editor.
		m.setErrorHandler(m_tableEditor);
		m.validate();
		m_tableEditor.normalizeTable(m);
	}
}
