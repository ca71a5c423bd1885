/*
 * Shows a PropertiesModel as a three-column table (icon, name, node) inside a scroll pane, or a
 * centred text when no model is set. setModel builds a PropertiesTableModel on the caller's thread
 * and queues updateView on the event thread. updateView does nothing until getComponent has
 * created the scroll pane, and getComponent then builds the view itself. Each rebuild makes a new
 * table with renderers, the node cell editor, selection notification and a context menu filled by
 * nodes that implement PopupItemAppender. The editable flag is kept in a field, so it also applies
 * to table models and tables created later.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.FsTable;
import de.galbevo.firstspirit.ui.common.swing.ResizeColumnsAnywhere;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PropertiesSheetView {
    /**
     * Name given to the table through GuiUtil.setGuiTestName so GUI tests can find it.
     */
    public static final String PROPERTIES_SHEET_TABLE = "PropertiesSheet.table";


    private final SpecialistsBroker _broker;
    private final String _emptyViewText;
    private PropertiesTableModel _tableModel;
    private JComponent _component;
    private WheelingScrollPane _scrollPane;
    private FsTable _table;
    private boolean _editable;
    /**
     * Copy-on-write, so notifySelection can iterate while listeners are added or cleared;
     * addIfAbsent ignores a listener already registered.
     */
    private CopyOnWriteArrayList<SignalListener> _selectionListeners;

    public PropertiesSheetView(final SpecialistsBroker broker, final String emptyViewText) {
        _broker = broker;
        _emptyViewText = emptyViewText;
        _selectionListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * A null model clears the table model, so the next view update shows _emptyViewText instead of
     * a table.
     */
    public void setModel(final PropertiesModel model) {
        if (model == null) {
            _tableModel = null;
        } else {
            _tableModel = new PropertiesTableModel(_broker, model);
            _tableModel.setEditable(_editable);
        }
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Reads the node column of the selected row; null when no table exists (no model, or
     * getComponent not yet called) or no row is selected.
     */
    public PropertiesModel.Node getSelection() {
        if (_table != null) {
            final int selectedRow = _table.getSelectedRow();
            if (selectedRow >= 0) {
                return (PropertiesModel.Node) _table.getModel().getValueAt(selectedRow, PropertiesTableModel.Column.NODE.ordinal());
            }
        }
        return null;
    }

    public void addSelectionListener(final SignalListener listener) {
        _selectionListeners.addIfAbsent(listener);
    }

    /**
     * Called for every selection event of the current table; each listener gets a bare signal and
     * can read getSelection for the node.
     */
    private void notifySelection() {
        for (final SignalListener listener : _selectionListeners) {
            listener.onEvent();
        }
    }

    @RunsInEDT
    private void updateView() {
        // Before getComponent runs there is nothing to update; getComponent calls this method once
        // the scroll pane exists.
        if (_scrollPane == null) {
            return;
        }
        if (_tableModel == null) {
            _table = null;
            _scrollPane.setViewportView(new JLabel(_emptyViewText, SwingConstants.CENTER));
        } else {
            // A new table is built on each update; the previous one leaves the viewport together
            // with its listeners, renderers and editor.
            _table = FsTable.create(_tableModel, false);
            _table.setEnabled(true);
            _table.setEditable(_editable);
            _table.setShowGrid(true);
            _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            _table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            _table.setRowHeight(23);
            _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(final ListSelectionEvent e) {
                    notifySelection();
                }
            });
            _table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent e) {
                    handlePopupTrigger(e);
                }

                @Override
                public void mouseReleased(final MouseEvent e) {
                    handlePopupTrigger(e);
                }

                public void handlePopupTrigger(final MouseEvent e) {
                    if (!e.isPopupTrigger()) return;
                    // The row under the pointer is selected first; a click below the last row
                    // (rowAtPoint returns -1) clears the selection, so no menu appears.
                    final int rowAtPoint = _table.rowAtPoint(e.getPoint());
                    if (rowAtPoint >= 0 && rowAtPoint < _table.getRowCount()) {
                        _table.setRowSelectionInterval(rowAtPoint, rowAtPoint);
                    } else {
                        _table.clearSelection();
                    }

                    final int row = _table.getSelectedRow();
                    if (row >= 0) {
                        final Object node = _table.getModel().getValueAt(row, PropertiesTableModel.Column.NODE.ordinal());
                        // Only nodes implementing PopupItemAppender get a menu; they receive the
                        // current editable flag so they can choose what to offer.
                        if (node instanceof PopupItemAppender) {
                            final JPopupMenu popup = new JPopupMenu();
                            ((PopupItemAppender) node).append(popup, _editable);
                            // An empty menu is not shown, and the event is consumed only when a
                            // menu is shown.
                            if (popup.getComponentCount() > 0) {
                                popup.show(e.getComponent(), e.getX(), e.getY());
                                e.consume();
                            }
                        }
                    }
                }
            });

            GuiUtil.setGuiTestName(_table, PROPERTIES_SHEET_TABLE);

            final TableColumnModel columnModel = _table.getColumnModel();

            // Fixed 25 px wide and not resizable, since it holds only the section icon.
            final TableColumn iconColumn = columnModel.getColumn(PropertiesTableModel.Column.ICON.ordinal());
            iconColumn.setCellRenderer(new IconRenderer());
            iconColumn.setResizable(false);
            iconColumn.setMinWidth(25);
            iconColumn.setMaxWidth(25);

            final TableColumn nameColumn = columnModel.getColumn(PropertiesTableModel.Column.NAME.ordinal());
            nameColumn.setCellRenderer(new PropertyNameCellRenderer());

            final TableColumn nodeColumn = columnModel.getColumn(PropertiesTableModel.Column.NODE.ordinal());
            // Renderer and editor share one factory, but each adapter keeps its own per-class
            // visualizer cache.
            final PropertyVisualizerFactory visualizerFactory = PropertyVisualizerFactory.getDefaultFactory(_broker);
            nodeColumn.setCellRenderer(new PropertyCellRendererAdapter(_broker, visualizerFactory));
            nodeColumn.setCellEditor(new PropertyCellEditorAdapter(_broker, visualizerFactory));

            ResizeColumnsAnywhere.on(_table, true);

            _scrollPane.setViewportView(_table);
        }
        // Marks the scroll pane for layout again after its viewport content changed.
        _scrollPane.invalidate();
    }

    /**
     * The first call creates the scroll pane and panel and builds the view at once; since
     * updateView is marked to run on the event thread, call this method there too.
     */
    public JComponent getComponent() {
        if (_component == null) {
            _scrollPane = new WheelingScrollPane();

            _component = new JPanel(new BorderLayout());
            _component.add(_scrollPane);

            updateView();
        }
        return _component;
    }

    /**
     * Stores the flag for later rebuilds and pushes it into the current table model and table when
     * they exist.
     */
    public void setEditable(final boolean editable) {
        _editable = editable;
        if (_tableModel != null) {
            _tableModel.setEditable(editable);
        }
        if (_table != null) {
            _table.setEditable(editable);
        }
    }

    /**
     * Only drops the selection listeners; the view and model stay as they are.
     */
    public void tearDown() {
        _selectionListeners.clear();
    }

    /**
     * Shows the name column as a label, choosing colours in this order: section row, drop target
     * row, selected row, plain row.
     */
    private static class PropertyNameCellRenderer implements TableCellRenderer {
        private Color _selectionForeground;
        private Color _dropCellForeground;
        private Color _textForeground;
        private Color _dropCellBackground;
        private Color _selectionBackground;

        private JLabel _label = new JLabel();

        PropertyNameCellRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            final JTable.DropLocation dropLocation = table.getDropLocation();
            // A row counts as a drop cell when the table's current drop location points at this
            // row.
            final boolean dropCell = dropLocation != null && dropLocation.getRow() == row;

            final PropertiesTableModel tableModel = (PropertiesTableModel) table.getModel();
            final boolean grouping = tableModel.isSectionRow(row);
            if (grouping) {
                _label.setForeground(getTextForeground());
                _label.setBackground(SectionPropertyCellVisualizer.BACKGROUND);
                _label.setOpaque(true);
            } else if (dropCell) {
                _label.setForeground(getDropCellForeground());
                _label.setBackground(getDropCellBackground());
                _label.setOpaque(true);
            } else if (isSelected) {
                _label.setForeground(getSelectionForeground());
                _label.setBackground(getSelectionBackground());
                _label.setOpaque(true);
            } else {
                _label.setForeground(getTextForeground());
                // Plain rows are non-opaque so the table's own background shows.
                _label.setOpaque(false);
            }

            _label.setText(String.valueOf(value));
            _label.setComponentOrientation(table.getComponentOrientation());
            return _label;
        }

        private Color lookUp(final String key) {
            return UIManager.getColor(key, _label.getLocale());
        }

        private Color getTextForeground() {
            if (_textForeground == null) {
                _textForeground = lookUp("Table.foreground");
            }
            return _textForeground;
        }

        private Color getSelectionForeground() {
            if (_selectionForeground == null) {
                _selectionForeground = lookUp("Table.selectionForeground");
            }
            return _selectionForeground;
        }

        private Color getSelectionBackground() {
            if (_selectionBackground == null) {
                _selectionBackground = lookUp("Table.selectionBackground");
            }
            return _selectionBackground;
        }

        private Color getDropCellForeground() {
            if (_dropCellForeground == null) {
                // When the look and feel lacks the tree drop colours, selection colours are used
                // instead and cached in the drop fields.
                _dropCellForeground = lookUp("Tree.dropCellForeground");
                if (_dropCellForeground == null) {
                    _dropCellForeground = getSelectionForeground();
                }
            }
            return _dropCellForeground;
        }

        private Color getDropCellBackground() {
            if (_dropCellBackground == null) {
                _dropCellBackground = lookUp("Tree.dropCellBackground");
                if (_dropCellBackground == null) {
                    _dropCellBackground = getSelectionBackground();
                }
            }
            return _dropCellBackground;
        }
    }


    /**
     * Renders the icon column; the label is always opaque, so its background is set on every call.
     */
    private static class IconRenderer implements TableCellRenderer {
        private JLabel _label = new JLabel();

        public IconRenderer() {
            _label.setHorizontalAlignment(SwingConstants.CENTER);
            _label.setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Values that are not icons (null for non-section rows) clear both icon and text.
            if (value instanceof Icon) {
                _label.setIcon((Icon) value);
            } else {
                _label.setIcon(null);
                _label.setText("");
            }

            final PropertiesTableModel tableModel = (PropertiesTableModel) table.getModel();
            // Section rows use the section background; other rows take the table's selection or
            // normal background.
            if (tableModel.isSectionRow(row)) {
                _label.setBackground(SectionPropertyCellVisualizer.BACKGROUND);
            } else if (isSelected) {
                _label.setBackground(table.getSelectionBackground());
            } else {
                _label.setBackground(table.getBackground());
            }
            _label.setFont(table.getFont());
            return _label;
        }
    }

}
