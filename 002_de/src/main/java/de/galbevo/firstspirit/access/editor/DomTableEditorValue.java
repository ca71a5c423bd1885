package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.editor.value.TableCell;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDomTable;

import java.util.List;

/**
 * Editor value for tables, i.e. tables with cells according to certain cell templates.
 *
 * @see EditorValue
 */
public interface DomTableEditorValue extends EditorValue<Table>
{
  /**
   * Key under which the table is serialised; unlike the other keys it is written in lower case.
   */
  String TABLE_KEY = "table";

  /**
   * Get the number of rows of the table.
   *
   * @return the number of rows of the table
   */
  int getRows(Language language);

  /**
   * Get the number of columns of the table.
   *
   * @return the number of columns of the table
   */
  int getColumns(Language language);

  /**
   * Adds a row to the table.
   *
   * @param language the language to add the row for
   * @param position the actual position to add the row at. Ranges from {@code 1} to {@code getRows(language)+1}
   * @throws IllegalArgumentException if {@code position <=0 || position > getRows(language)+1}
   */
  void addRow(Language language, int position);

  /**
   * Deletes a row of the table.
   *
   * @param language the language to delete the row for
   * @param row      the actual row to delete. Ranges from {@code 1} to {@code getRows(language)}
   * @throws IllegalArgumentException if {@code row <=0 || row > getRows(language)}
   */
  void deleteRow(Language language, int row);

  /**
   * Adds a column to the table.
   *
   * @param language the language to add the column for
   * @param position the actual position to add the column at. Ranges from {@code 1} to {@code getColumns(language)+1}
   * @throws IllegalArgumentException if {@code position <=0 || position > getColumns(language)+1}
   */
  void addColumn(Language language, int position);

  /**
   * Deletes a column of the table.
   *
   * @param language the language to delete the column for
   * @param column   the actual column to delete. Ranges from {@code 1} to {@code getColumns(language)}
   * @throws IllegalArgumentException if {@code column <=0 || column > getColumns(language)}
   */
  void deleteColumn(Language language, int column);

  /**
   * Gets a {@link TableCell} for the specified table cell.
   *
   * @param language the language of the correct cell in table
   * @param row      the actual row containing the cell.        Ranges from {@code 1} to {@code getRows(language)}
   * @param column   the actual column containing the cell.     Ranges from {@code 1} to {@code getColumns(language)}
   * @return the TableCell found
   */
  TableCell getCell(Language language, int row, int column);

  /**
   * Get the form for this item.
   *
   * @return the form
   */
  @Override
  GomDomTable getForm();

  /**
   * Get the output section for the specified table cell.
   *
   * @param language the language of the correct cell in table
   * @param row      the actual row containing the cell.    Ranges from {@code 1} to {@code getRows(language)}
   * @param column   the actual column containing the cell. Ranges from {@code 1} to {@code getColumns(language)}
   * @return the Section found
   */
  Section getSection(Language language, int row, int column);

  /**
   * Get all link templates suitable for the contained {@link DomElement}s.
   *
   * @return {@link List} with all suitable {@link LinkTemplate linktemplates}.
   */
  List<LinkTemplate> getAllowedLinkTemplates();
}
