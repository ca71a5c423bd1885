/*
 * Adds table support to the editor: it registers itself as the style factory for the table, row
 * and cell style names, fills in default attributes for each such style description, registers a
 * TableEditor under the table editor name, and builds a TableStyle whenever a style is requested.
 * A style description counts as a table style when its factory is an instance of this class.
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

/**
 * Table editor module
 *
 */
public class TableModule implements Module, StyleFactory 
{
  public static final String TABLE_SNAME = "table";
  public static final String TABLE_ROW_SNAME = "table_row";
  public static final String TABLE_CELL_SNAME = "table_cell";
  public static final String TABLE_EDITORNAME = "table";

  public static boolean isTableStyle(StyleDesc desc) 
  {
    // Any description whose factory is a TableModule matches, so row and cell styles count as
    // table styles too.
    return desc.getStyleFacory() != null 
      && desc.getStyleFacory() instanceof TableModule;
  }

  public void initializeStyles(StyleSheet s) 
  {
    s.registerStyleFactory(TABLE_SNAME, this);
    s.registerStyleFactory(TABLE_ROW_SNAME, this);
    s.registerStyleFactory(TABLE_CELL_SNAME, this);
  }

  public void initializeStyle(StyleDesc d) 
  {
    // An editor already named in the description is kept, while defaultParagraph is always set to
    // br.
    if (d.getAttr("editor") == null)
      d.addAttr("editor", TABLE_EDITORNAME);

    d.addAttr("defaultParagraph", "br");

    String value;
    // Content and type are set only when the element has no type attribute or an empty one: cell
    // styles get 2 and every other table style gets 1.
    if ((value = d.getElement().getAttribute("type")) == null
      || value.length() == 0) {
      if (d.getStyleName().equals(TableModule.TABLE_CELL_SNAME)) {
          d.setContent(2);
          d.setType(2);
      } else {
          d.setContent(1);
          d.setType(1);
      }
    }
  }

  public void initializeEditor(EditorEngine e) 
  {
    e.registerEditor(TABLE_EDITORNAME, new TableEditor(e));
  }

  public Style createStyle(ViewKit v, Style pstyle, StyleDesc sdesc) 
  {
    return new TableStyle(pstyle, v, sdesc);
  }

}
