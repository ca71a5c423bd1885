package de.galbevo.firstspirit.common.gui;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Column model that maps the column index -1 to the first column.
 */
public class SafeTableColumnModel extends DefaultTableColumnModel {

    private static final long serialVersionUID = 0; // for serialization

    /**
     * {@inheritDoc}
     */
    public TableColumn getColumn(int columnIndex) {

        if (columnIndex == -1 || columnIndex == -1) {
            columnIndex = 0;
        }

        return super.getColumn(columnIndex);
    }

}
