/*
 * Registers itself as the style factory for the table, row and cell style names, and registers a
 * TableEditor under "table". It also fills default attributes into their style descriptions and
 * creates a TableStyle for each of them.
 */
package jalnevia.table;

import jalnevia.Module;
import jalnevia.editor.EditorEngine;
import jalnevia.table.editor.TableEditor;
import jalnevia.table.view.TableStyle;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleFactory;
import jalnevia.view.StyleSheet;
import jalnevia.view.ViewKit;

public class TableModule implements Module, StyleFactory
{
	/**
	 * Table View Style name
	 * */
	final static public String TABLE_SNAME = "table";
	final static public String TABLE_ROW_SNAME = "table_row";
	final static public String TABLE_CELL_SNAME = "table_cell";
	final static public String TABLE_EDITORNAME = "table";
	/**
	 * A null factory gives false, as does a factory of any other kind.
	 */
	static public boolean isTableStyle(StyleDesc sdesc)
	{
		return (sdesc.getStyleFacory() != null && sdesc.getStyleFacory() instanceof TableModule);
	}
	/**
	 * Initialize table styles
	 * */
	public void initializeStyles(StyleSheet styleLoader)
	{
		styleLoader.registerStyleFactory(TABLE_SNAME, this);
		styleLoader.registerStyleFactory(TABLE_ROW_SNAME, this);
		styleLoader.registerStyleFactory(TABLE_CELL_SNAME, this);
	}
	/**
	 * Initialize table style
	 *
	 * */
	public void initializeStyle(StyleDesc style)
	{
		// An editor attribute that is already set is kept.
		if (style.getAttr("editor") == null) {
			style.addAttr("editor", TABLE_EDITORNAME);
		}
		style.addAttr("defaultParagraph", "br");
		String v;
		// Content and type are set only when the element has no type attribute or an empty one.
		// Cells get 2, and tables and rows get 1.
		if ((v = style.getElement().getAttribute("type")) == null || v.length() == 0) { // no explicit type given
			if (style.getStyleName().equals(TABLE_CELL_SNAME)) {
				style.setContent(2); // default style
				style.setType(2); // default style
			} else {
				style.setContent(1);
				style.setType(1);
			}
		}
	}
	/**
	 * Initialize table editors
	 * @param knit
	 */
	public void initializeEditor(EditorEngine knit)
	{
		knit.registerEditor(TABLE_EDITORNAME, new TableEditor(knit));
	}
	/**
	 * @See StyleFactory
	 * */
	public Style createStyle(ViewKit vkit, Style pstyle, StyleDesc style)
	{
		return new TableStyle(pstyle, vkit, style);
	}
}
