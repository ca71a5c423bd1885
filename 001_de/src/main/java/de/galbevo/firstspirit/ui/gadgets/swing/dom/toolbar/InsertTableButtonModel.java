/*
 * Inserts a table built from a table format template at the caret, and enables its toolbar button
 * only where a table may go. A button press in onActivation reads the table format templates from
 * the template store, then either takes the only one directly or lets the user pick one through a
 * select operation, and hands the result to insertTable. insertTable copies the template's default
 * table, fits it to the template's row and column rules and inserts it as one undoable operation.
 * caretMoved keeps the button disabled in read-only editors and wherever the caret or selection
 * start lies inside a table.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectUiType;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.JalneViaUtil;

import jalnevia.editor.CaretListener;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ImageIcon;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Model representing the popup to choose a predefined table to be inserted into the document.
 */
public class InsertTableButtonModel extends EditorButtonModel implements CaretListener {

  /**
   * Tag name used both to find the table in a template default and to test whether the caret is
   * already inside a table.
   */
  public static final String TABLE_TAG = "table";

  private final Language _language;
  private final ImageIcon _icon;
  private final String _tooltip;
  private final SpecialistsBroker _broker;

  public InsertTableButtonModel(JalneViaPane editorPane, Language language, ImageIcon icon, String tooltip, SpecialistsBroker broker) {
    super(editorPane);

    this._language = language;
    this._icon = icon;
    this._tooltip = tooltip;
    this._broker = broker;
  }

  @Override
  public void setTool(ToolbarButton button) {
    super.setTool(button);
    button.setName("insert table");
    button.setIcon(_icon);
    button.setTooltip(_tooltip);
  }

  /**
   * Zero templates do nothing, one is inserted without asking, and two or more open a
   * single-choice picker rooted at the format templates folder.
   */
  @Override
  public void onActivation(final ActionEvent event) {
    // get template store
    TemplateStoreRoot templateStore = (TemplateStoreRoot) this._broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
    final FormatTemplates formatTemplates = templateStore.getFormatTemplates();
    final List<TableFormatTemplate> tableTemplates = formatTemplates.getChildren(TableFormatTemplate.class, true).toList();

    // no templates available?
    if (tableTemplates.isEmpty()) return;

    // only one template available? -> use this one
    if (tableTemplates.size() == 1) {
      this.insertTable(tableTemplates.get(0));
      return;
    }

    // get operation
    final OperationAgent opAgent = this._broker.requireSpecialist(OperationAgent.TYPE);
    final SelectStoreElementOperation op = opAgent.getOperation(SelectStoreElementOperation.TYPE);
    if (op == null) {
      return;
    }

    op.setTitle(this._broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.access.editor.swing.DomGuiEditor_insert_table_tooltip"));
    op.applyFilterFolderBased(false);
    op.setMultiSelect(false);
    // More than ten templates get a dialog and up to ten a plain list: 11 templates give DIALOG,
    // 10 give LIST.
    op.selectUiType(tableTemplates.size() > 10 ? SelectUiType.DIALOG : SelectUiType.LIST);
    op.addTypeToSelect(TableFormatTemplate.class);

    // add this template store
    final ProjectOptions projOpts = op.addProject(null);
    final ProjectOptions.StoreTypeOptions storeOpts = projOpts.addStoreType(Store.Type.TEMPLATESTORE);
    storeOpts.addTopLevelFolders(new IDProvider[]{formatTemplates});

    // An empty result, as when the picker is cancelled, inserts nothing; otherwise only the first
    // chosen element is used.
    final List<SelectStoreElementOperation.Selection> selection = op.perform();
    if (!selection.isEmpty()) {
      this.insertTable((TableFormatTemplate) selection.get(0).getElement());
    }
  }

  /**
   * Builds the table from the first default of the template in the editor's language, then forces
   * it to the computed row and column counts before inserting it.
   */
  private void insertTable(TableFormatTemplate tableTemplate) {
    final JalneViaPane.CMSEditor editor = this.getEditor();

    final DomElement element = (DomElement) tableTemplate.getDefaults().get(0).getEditor().get(this._language);
    // Null when the default content holds no table element, which leads to a fresh table in the
    // branch below.
    final org.w3c.dom.Element tableTag = (org.w3c.dom.Element) element.get().getElementsByTagName(TABLE_TAG).item(0);

    // Both counts are at least two: a minimum of 0 rows yields 2 rows, and a minimum of 4 yields
    // 4.
    final int rows = Math.max(2, tableTemplate.getMinimumRowCount());
    int columns = Math.max(2, tableTemplate.getMinimumColumnCount());

    org.w3c.dom.Element table;
    if (tableTag == null) {
      // The new rows stay empty here; the column pass below fills each one with td cells.
      table = editor.getDocument().createElement(TABLE_TAG);
      // create a table with the minimal number of rows
      for (int r = 0; r < rows; r++) {
        table.appendChild(table.getOwnerDocument().createElement("tr"));
      }
    } else {
      // From here on, rows and cells are created through the editor document, which now owns the
      // table.
      table = (org.w3c.dom.Element) editor.getDocument().adoptNode(tableTag); // avoids wrong document association

      // ensure that template settings will be preserved
      final NodeList trElements = table.getElementsByTagName("tr");
      final int tr = trElements.getLength();
      if (tr > 0) {
        final NodeList tdElements = ((org.w3c.dom.Element) trElements.item(0)).getElementsByTagName("td");
        final int td = tdElements.getLength();
        if (td > 0) {
          // The first row may widen the table, capped at the template maximum: with 5 cells, a
          // maximum of 3 and a minimum of 2, columns becomes 3.
          final int cleansedTd = Math.min(td, tableTemplate.getMaximumColumnCount());
          columns = Math.max(columns, cleansedTd);
        }
      }

      // ensure that there is a minimal number of rows
      if (tr < rows) {
        // adding the missing rows
        for (int i = tr; i < rows; i++) {
          table.appendChild(table.getOwnerDocument().createElement("tr"));
        }
      } else if (tr > rows) {
        // remove the additional rows
        for (int i = tr - 1; i >= rows; i--) {
          table.removeChild(trElements.item(i));
        }
      }
    }

    // ensure that there is a minimal number of columns
    final NodeList trElements = table.getElementsByTagName("tr");
    final int tr = trElements.getLength();
    for (int i = 0; i < tr; i++) {
      final org.w3c.dom.Element tableRow = (org.w3c.dom.Element) trElements.item(i);
      final NodeList tdElements = tableRow.getElementsByTagName("td");
      final int td = tdElements.getLength();
      if (td < columns) {
        // adding the missing columns
        for (int c = td; c < columns; c++) {
          tableRow.appendChild(table.getOwnerDocument().createElement("td"));
        }
      } else if (td > columns) {
        // remove the additional columns
        for (int c = td - 1; c >= columns; c--) {
          tableRow.removeChild(tdElements.item(c));
        }
      }
    }

    table.setAttribute("style", tableTemplate.getUid());

    // The lock and the operation are opened together and closed in reverse order in the finally
    // block, so a failed insert still releases the editor.
    editor.lockUpdate();
    editor.startOperation("insert table", false);
    try {
      if (editor.getDocument().getDocumentElement().getFirstChild() == null) {
        String defaultParagraph = editor.getStyleSheet().getDefaultParagraph();
        // document is empty -> add a paragraph around the table
        org.w3c.dom.Element p = editor.getDocument().createElement(defaultParagraph);
        p.appendChild(table);
        editor.insert(p);
      } else {
        editor.insert(table);
      }
    } finally {
      editor.endOperation();
      editor.unlockUpdate();
    }
  }

  /**
   * With a selection, the button is enabled only when start and end share one element and the
   * start is outside a table; without one, the caret node decides, and an attribute node is first
   * replaced by its owning element.
   */
  @Override
  public void caretMoved(Position oldCaretPosition, Position newCaretPosition) {
    if (this.getEditor().isEditable()) {
      Selection selection = this.getEditor().getSelection();

      if (selection.hasContent()) {
        Position start = selection.getStartPosition();
        Position end = selection.getEndPosition();
        boolean sameRow = start.getElement() == end.getElement();
        this.setEnabled(sameRow && !JalneViaUtil.containedIn(start.getNode(), TABLE_TAG));
      } else {
        Node n = newCaretPosition != null ? newCaretPosition.getNode() : null;
        if (n instanceof Attr) {
          n = ((Attr) n).getOwnerElement();
        }
        setEnabled(!JalneViaUtil.containedIn(n, TABLE_TAG));
      }
    } else {
      this.setEnabled(false);
    }
  }

}
