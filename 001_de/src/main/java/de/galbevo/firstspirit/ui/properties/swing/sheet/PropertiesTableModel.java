/*
 * Flattens a PropertiesModel into one row list for the sheet table. Nodes outside any section are
 * gathered first under a virtual section with a localized general-properties label, followed by
 * each section the flattener found. Each section adds a row for itself, then rows for its direct
 * children that are not sections. Only the node column can be edited, and the node editor writes
 * into the node, so setValueAt only tells listeners that all data changed.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.properties.PropertiesFlattenizer;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Node;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Section;
import de.galbevo.firstspirit.ui.properties.VirtualSection;

import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class PropertiesTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /**
     * Row order is display order, with each section row directly before its child rows.
     */
    private final ArrayList<Node> _nodes;

    public PropertiesTableModel(final SpecialistsBroker broker, final PropertiesModel model) {
        final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
        _nodes = new ArrayList<Node>();

        final PropertiesFlattenizer flattenizer = new PropertiesFlattenizer(localizationAgent);
        flattenizer.flatten(model.getRoots());
        // The virtual section is added only when simple nodes exist, so a model made only of
        // sections shows no general-properties row.
        if (!flattenizer.simpleNodes.isEmpty()) {
            final String label = localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesView_generalProperties");
            final VirtualSection section = new VirtualSection(label, flattenizer.simpleNodes);
            appendSection(section);
        }
        for (final Section section : flattenizer.sections) {
            appendSection(section);
        }
    }

    private void appendSection(final Section section) {
        _nodes.add(section);
        for (final Node node : section.getChildren()) {
            // Nested sections are left out here. Example: a section with children A, a sub-section
            // S and B gives three rows: the section, A and B.
            if (!(node instanceof Section)) {
                _nodes.add(node);
            }
        }
    }

    public int getRowCount() {
        return _nodes.size();
    }

    public int getColumnCount() {
        return Column.count();
    }

    @Override
    public Class<?> getColumnClass(final int col) {
        return Column.get(col).getType();
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        final Node node = _nodes.get(rowIndex);
        final Column column = Column.get(columnIndex);
        // True only for the node column, and only when the row's node reports itself editable;
        // section rows follow the same rule.
        return column == Column.NODE && node.isEditable();
    }

    public Object getValueAt(final int row, final int col) {
        final Node node = _nodes.get(row);
        final Column column = Column.get(col);

        switch (column) {
            case ICON:
                // Only section rows get an icon; every other row returns null, which IconRenderer
                // shows as a blank cell.
                if (node instanceof Section) {
                    return IconLibrary.getIcon("popup-wf-properties");
                }
                break;
            case NAME:
                return node.getLabel();
            case NODE:
                return node;
            default:
                break;
        }

        return null;
    }

    @Override
    public void setValueAt(final Object aValue, final int row, final int col) {
        // The passed value is ignored; listeners are told that all rows may have changed, so the
        // table repaints.
        fireTableDataChanged();
    }

    public boolean isSectionRow(final int row) {
        // Row must be in range, otherwise the list throws IndexOutOfBoundsException.
        return _nodes.get(row) instanceof Section;
    }

    public void setEditable(final boolean editable) {
        // Walks rows from last to first and sets the flag on every node, section rows included.
        final ListIterator<Node> listIterator = _nodes.listIterator(_nodes.size());
        while (listIterator.hasPrevious()) {
            final Node node = listIterator.previous();
            node.setEditable(editable);
        }
    }

    public enum Column {
        ICON(Icon.class),
        NAME(String.class),
        NODE(Node.class);

        private Class<?> _type;

        Column(final Class<?> type) {
            _type = type;
        }

        public Class<?> getType() {
            return _type;
        }

        public static int count() {
            return values().length;
        }

        /**
         * Ordinals 0 to 2 map to ICON, NAME and NODE, matching the table's column indexes; any
         * other value throws IllegalArgumentException.
         */
        public static Column get(final int ordinal) {
            if (0 <= ordinal && ordinal < count()) {
                return values()[ordinal];
            }
            throw new IllegalArgumentException("no such column '" + ordinal + "'");
        }
    }


}
