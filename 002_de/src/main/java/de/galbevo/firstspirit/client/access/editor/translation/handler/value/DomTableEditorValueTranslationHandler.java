/*
 * Translation handler for table editor values. Export writes a FORMAT DOMTABLE wrapper around a
 * FORMAT table element with one FORMAT tr per row, and writes each cell through
 * DomNodeTranslationHelper. Import builds a fresh table for the target language, feeds the XML
 * through DomNodeTranslationHelper and stores the result. It also accepts a compatibility layout
 * of CMS_CELL elements whose row attribute groups them into rows. Extending the DTD is delegated
 * to DomNodeTranslationHelper.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.editor.JalneViaValue;
import de.galbevo.firstspirit.access.editor.DomTableEditorValue;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.editor.value.TableCell;
import de.galbevo.firstspirit.access.editor.value.TableDomNode;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.TableImpl;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a translation handler for {@link DomTableEditorValue}s.
 */
public class DomTableEditorValueTranslationHandler implements EditorValueTranslationHandler<DomTableEditorValue> {

  public void extendDTD(final ElementType parentType) {
    DomNodeTranslationHelper.extendDTD(parentType);
  }

  public boolean hasToBeExported(final DomTableEditorValue editorValue,
                                 final ExportContext<TranslationExportConfiguration> context) {
    // language-dependent and set
    return editorValue.isLanguageDependent() && editorValue.isSet(context.getSourceLanguage());
  }

  public void exportTranslatable(final DomTableEditorValue editorValue,
                                 final Element node,
                                 final ExportContext<TranslationExportConfiguration> context) {
    // A language-independent value is read from SOLE_LANGUAGE; a missing table, or one with no
    // rows or no columns, writes nothing, not even the wrapper.
    final Table table = editorValue.get(editorValue.isLanguageDependent() ? context.getSourceLanguage() : JalneViaValue.SOLE_LANGUAGE);
    if (table == null || table.getRows() <= 0 || table.getColumns() <= 0) {
      return;
    }

    final Element domTable = node.getOwnerDocument().createElement("FORMAT");
    domTable.setAttribute("name", "DOMTABLE");
    node.appendChild(domTable);

    final Element tableNode = domTable.getOwnerDocument().createElement("FORMAT");
    tableNode.setAttribute("name", "table");
    domTable.appendChild(tableNode);

    for (int row = 0; row < table.getRows(); ++row) {
      final Element rowNode = tableNode.getOwnerDocument().createElement("FORMAT");
      rowNode.setAttribute("name", "tr");
      tableNode.appendChild(rowNode);

      for (int col = 0; col < table.getColumns(); ++col) {
        final TableCell cell = table.getCell(row, col);
        // A cell is exported only at positions where it is non-null and reports isAt for the
        // current row and column.
        if (cell != null && cell.isAt(row, col)) {
          DomNodeTranslationHelper.exportTranslatable(cell, rowNode, context);
        }
      }
    }
  }

  public void adoptUntranslatable(final DomTableEditorValue editorValue,
                                  final ImportContext<TranslationImportConfiguration> context) {
    // nothing to do
  }

  public void importTranslation(final DomTableEditorValue editorValue,
                                final Element node,
                                final ImportContext<TranslationImportConfiguration> context) {
    // Compatibility mode applies when the node's first child is an element and any descendant is a
    // CMS_CELL; the cells then sit directly under that first child element, and rows are rebuilt
    // from their row attributes.
    final boolean compatibility = node.getFirstChild() instanceof Element && node.getElementsByTagName("CMS_CELL").getLength() > 0;
    // The table is built on a fresh empty table element, so the stored result contains only
    // imported content.
    final Table table = new TableImpl(XmlUtilities.nparse("<table/>").getDocumentElement(), null, context, context.getTargetLanguage(), false);
    DomNode parentNode = (DomNode) table;

    Element element2Import = getFirstChildElement(node);
    // In the standard layout the element under DOMTABLE is the FORMAT table whose children, the tr
    // formats, are imported into the table.
    if (!compatibility && element2Import != null) {
      // skip DOMTABLE node
      element2Import = getFirstChildElement(element2Import);
    }

    // no root element to import
    if (element2Import == null) {
      context.logError("Root import element not found, skipping import");
      return;
    }

    Node child = element2Import.getFirstChild();

    // compatibility mode: look up the row format template
    FormatTemplate rowTemplate = null;
    if (compatibility) {
      final StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);
      final TemplateStoreRoot templateStore = (TemplateStoreRoot)
              storeAgent.getStore(Store.Type.TEMPLATESTORE, false);
      final FormatTemplates formatTemplates = templateStore.getFormatTemplates();
      rowTemplate = formatTemplates.getFormatTemplate("tr");
      // In compatibility mode no row exists yet; the first cell with a row attribute creates one.
      parentNode = null;
      if (rowTemplate == null) {
        context.logError("Format template 'tr' could not be found, skipping import of dom table");
        return;
      }
    }

    // A new tr node starts whenever the row attribute changes from the previous cell's; e.g. cells
    // with rows 0, 0, 1 give two rows holding two cells and one cell. A cell without a row
    // attribute joins the current row.
    String row = "";
    while (child != null) {
      if (compatibility && ((Element) child).hasAttribute("row")) {
        final String thisRow = ((Element) child).getAttribute("row");
        if (!thisRow.equals(row)) {
          parentNode = ((TableDomNode) table).appendChild(rowTemplate);
        }
        row = thisRow;
      }

      // In the standard layout parentNode stays the table itself for every child.
      DomNodeTranslationHelper.importTranslation(parentNode, child, context);
      child = child.getNextSibling();
    }

    try {
      // The built table is set for the target language; an InvalidValueException is logged instead
      // of propagated.
      editorValue.set(context.getTargetLanguage(), table);
    } catch (final InvalidValueException e) {
      context.logError("Invalid value", e);
    }
  }

  /**
   * Returns the first element child, skipping text such as whitespace between tags, or null if
   * there is none.
   */
  private static Element getFirstChildElement(final Element element) {
    Node child = element.getFirstChild();
    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        return (Element) child;
      }
      child = child.getNextSibling();
    }
    return null;
  }
}
