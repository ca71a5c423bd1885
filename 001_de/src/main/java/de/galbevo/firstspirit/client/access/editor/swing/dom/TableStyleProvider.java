package de.galbevo.firstspirit.client.access.editor.swing.dom;

import jalnevia.table.TableCell;

import java.awt.Color;
import java.util.List;

/**
 * Used to define the attributes used to initiate the style in the TableModule.
 *
 * <p>Implementations of this interface can be passed to a TableModule Instance.</p>
 */
public interface TableStyleProvider {
    /**
     * Returns background color of table cell.
     *
     * @param cell
     *         table cell to retrieve color for.
     *
     * @return color to use for cell, null for default color
     */
    Color getColorForCell(TableCell cell);

    /**
     * Returns foreground color of table cell.
     *
     * @param cell
     *         table cell to retrieve color for.
     *
     * @return color to use for cell, null for default color
     */
    Color getForegroundColorForCell(TableCell cell);

    /**
     * Returns horizontal alignment of table cell.
     *
     * @param cell
     *         table cell to retrieve alignment for.
     *
     * @return horizontal alignment to use for cell, null for default alignment
     */
    Alignment getAlignmentForCell(TableCell cell);

    /**
     * @param cell
     *         table cell for which the check should occur
     *
     * @return false if removal is prohibited
     */
    boolean canDeleteRow(TableCell cell);

    /**
     * @param cell
     *         table cell for which the check should occur
     *
     * @return false if addition is prohibited
     */
    boolean canAddRow(TableCell cell);

    /**
     * @param cell
     *         table cell for which the check should occur
     *
     * @return false if removal is prohibited
     */
    boolean canDeleteColumn(TableCell cell);

    /**
     * @param cell
     *         table cell for which the check should occur
     *
     * @return false if addition is prohibited
     */
    boolean canAddColumn(TableCell cell);

    /**
     * Checks whether the properties of the given {@link jalnevia.table.TableCell table cells} may be changed.
     *
     * @param cells
     *         A list of {@link jalnevia.table.TableCell table cells} for which the check should occur
     *
     * @return False if they may not be changed
     */
    boolean cellPropertiesEditable(List<TableCell> cells);

    /**
     * Lets the user edit the properties of the currently selected cells.
     *
     * @param cells
     *         Cells to be edited.
     */
    void editCellProperties(List<TableCell> cells);

    /**
     * Returns whether the implementations supports inline tables. Inline tables are tables that are marked by a <code>div</code> tag with the
     * attribute <code>display: inline-table;</code>.
     *
     * @return <code>true</code> if inline tables are supported
     */
    boolean isForInlineTables();

    /**
     * Defines the allowed alignments for html content elements.
     */
    enum Alignment {
        /**
         * Order matters: TableModule uses the ordinal as the text alignment value, so LEFT, RIGHT
         * and CENTER must stay at 0, 1 and 2.
         */
        LEFT,
        RIGHT,
        CENTER,
        BLOCK
    }
}
