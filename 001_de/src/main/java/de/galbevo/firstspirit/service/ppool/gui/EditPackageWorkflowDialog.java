/*
 * Shows a modal table in which the user assigns a workflow to each package event type, working on
 * its own copy of the mapping passed in. Rows come from _types, the ordered keys of _typeNames;
 * column 1 shows the mapped value and column 2 a clear button that stores NO_EVENT_HANDLER.
 * Double-click or Edit opens SelectionDialog with the workflow uids of the project's template
 * store, and the choice is written back into _eventMappings before the table is refreshed. Callers
 * build the dialog, may call setSubscription, call getResult (which blocks), and read
 * getEventMapping when it returned true. The renderers colour the workflow cell by checking the
 * mapped name against the template store and the subscribed package.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * The dialog that manages the events and the mapping to assigned workflows <br />
 */
public class EditPackageWorkflowDialog extends SelfDisposingDialog {
    /**
     * Marks an event that explicitly has no handler. Its toString is empty, so the cell shows
     * blank text. It is not a String, so the (String) casts elsewhere throw ClassCastException,
     * and their catch blocks decide the outcome for it.
     */
    public static final Object NO_EVENT_HANDLER = new Object() {
        @Override
        public String toString() {
            return "";
        }
    };
    private GuiHost _host;
    /**
     * Keyed by event type; each value is a workflow uid String or NO_EVENT_HANDLER. A type with no
     * entry returns null, which the model treats as "nothing assigned".
     */
    private Map<Byte, Object> _eventMappings;
    private WorkflowTableModel _tableModel;
    private JTable _table;
    /**
     * Only the OK action sets this; Cancel and closing the window leave it false.
     */
    private boolean _ok = false;

    /**
     * A LinkedHashMap keeps insertion order, so _types lists the event types in the order they
     * were put, and that order is the table's row order.
     */
    private Map<Byte, String> _typeNames;
    private Byte[] _types;

    /**
     * Optional; while null, isExtendedFromPackage returns false for every row.
     */
    private Subscription _subscription;


    /**
     * Used only by getResult, which sizes this dialog relative to the parent.
     */
    private JDialog _parent;
    /**
     * Enabled only while a table row is selected, through the selection listener in initGui.
     */
    private JButton _editBtn;

    /**
     * Creates a new Edit Workflows dialog.
     *
     * @param host            the host
     * @param workflowMapping the map
     */
    public EditPackageWorkflowDialog(JDialog parent, GuiHost host, Map workflowMapping) {
        // _host must be set before the other calls because both read its resource bundle.
        // initTypeNameMap must also run before initGui, because the table model built there reads
        // _types and _typeNames.
        super(parent);
        _parent = parent;
        _host = host;
        _eventMappings = new HashMap<Byte, Object>();
        // putAll copies the caller's entries into a new map, so edits do not reach the caller's
        // map. The caller gets them only through getEventMapping. The raw Map is unchecked here.
        _eventMappings.putAll(workflowMapping);
        initTypeNameMap();
        initGui();
    }

    public void setSubscription(Subscription forrendering) {
        _subscription = forrendering;
    }

    private void initTypeNameMap() {
        _typeNames = new LinkedHashMap<Byte, String>();
        // WF und ErrorHandler
        _typeNames.put(Package.WF_OK, _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.Package.WF_OK_Name"));
        _typeNames.put(Package.WF_ERROR, _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.Package.WF_ERROR_Name"));
        _typeNames.put(Package.WF_CONFLICT, _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.Package.WF_CONFLICT_Name"));
        _typeNames.put(Package.WF_RELEASE, _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.Package.WF_RELEASE_Name"));
        _typeNames.put(Package.WF_ACTUALIZE, _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.Package.WF_ACTUALIZE_Name"));

        // Fixed snapshot of the keys: row i of the table always stands for _types[i].
        _types = _typeNames.keySet().toArray(new Byte[_typeNames.size()]);
    }

    private void initGui() {
        // Modal, so setVisible(true) in getResult blocks until OK or Cancel hides the dialog.
        setModal(true);
        String dlgTitle = _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.Title");
        setTitle(dlgTitle);

        JPanel contentPane = new BgrdPanel(new BorderLayout());
        setContentPane(contentPane);
        //Ueberschrift
        JPanel titlePanel = new JPanel(new BorderLayout(0, 0));
        final JLabel label = new JLabel(dlgTitle);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 13));
        titlePanel.add(label, BorderLayout.NORTH);
        titlePanel.add(new JLabel(" "), BorderLayout.SOUTH);
        titlePanel.setOpaque(false);
        getContentPane().add(titlePanel, BorderLayout.NORTH);
        //Tabelle

        _tableModel = new WorkflowTableModel();
        // DoubleClickTable makes a double click on any row open the same editor as the Edit
        // button.
        _table = new DoubleClickTable(_tableModel);
        ListSelectionModel selModel = new DefaultListSelectionModel();
        selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _table.setSelectionModel(selModel);
        final ExtendedWorkflowCellRenderer cr = new ExtendedWorkflowCellRenderer();
        // The view column indices equal the model columns (0 event name, 1 workflow, 2 clear
        // button). Column reordering is disabled below, which keeps that mapping true.
        _table.getColumnModel().getColumn(1).setCellRenderer(cr);
        // These apply to column 2 because getColumnClass reports JButton.class for it.
        _table.setDefaultRenderer(JButton.class, new ButtonTableCellRenderer());
        _table.setDefaultEditor(JButton.class, new ButtonTableCellEditor());
        final CustomEventCellRenderer ccr = new CustomEventCellRenderer();
        _table.getColumnModel().getColumn(0).setCellRenderer(ccr);
        _table.getTableHeader().setReorderingAllowed(false);
        // _editBtn is assigned further down in this method; the listener reads it only when the
        // selection changes, which happens after initGui has finished.
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener()  {
            public void valueChanged(ListSelectionEvent e) {
                int row = _table.getSelectedRow();
                _editBtn.setEnabled(row > -1);
            }
        });
        _table.setRowHeight(20);
        // The clear column is pinned to 20 pixels, matching the 20-pixel row height, so the button
        // cell stays square.
        TableColumn column = _table.getColumnModel().getColumn(2);
        column.setMinWidth(20);
        column.setPreferredWidth(20);
        column.setMaxWidth(20);

        final JScrollPane scroll = new JScrollPane(_table);
        scroll.createHorizontalScrollBar();
        scroll.setOpaque(false);
        scroll.setBorder(BorderFactory.createEtchedBorder());
        getContentPane().add(scroll, BorderLayout.CENTER);

        JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
        btnLine.setOpaque(false);
        _editBtn = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.Edit"));
        _editBtn.setOpaque(false);
        _editBtn.setDefaultCapable(true);
        _editBtn.setEnabled(false);
        _editBtn.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                editEvent();
            }
        });
        btnLine.add(_editBtn);
        AbstractAction okAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // _ok must be set before hiding, because hiding lets getResult return, and
                // getResult returns _ok.
                _ok = true;
                setVisible(false);
            }
        };
        JButton okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
        okBtn.setOpaque(false);
        okBtn.setDefaultCapable(true);
        okBtn.addActionListener(okAction);
        btnLine.add(okBtn);
        AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };
        JButton cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
        cancelBtn.setOpaque(false);
        cancelBtn.addActionListener(cancelAction);
        btnLine.add(cancelBtn);
        // Enter and Escape trigger OK and Cancel wherever focus is inside the dialog.
        okBtn.registerKeyboardAction(okAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        cancelBtn.registerKeyboardAction(cancelAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getContentPane().add(btnLine, BorderLayout.SOUTH);
    }

    /**
     * Does nothing without a selection. Otherwise it lists the workflow uids of the project's
     * template store, preselects the current mapping and, after OK, stores the new choice.
     * Choosing the no-choice entry stores NO_EVENT_HANDLER. Cancel leaves the mapping untouched.
     */
    private void editEvent() {
        final int index = _table.getSelectedRow();
        if (index == -1) {
            return;
        }
        // The selected view row is used directly as an index into _types. That holds because the
        // table has no sorter or filter.
        final Byte type = _types[index];
        List<String> names = new ArrayList<String>();
        int mode = SelectionDialog.WF;

        TemplateStoreRoot store = (TemplateStoreRoot) _host.getUserService().getStore(Store.Type.TEMPLATESTORE, false);
        for (Workflow workflow : store.getWorkflows().getChildren(Workflow.class, true)) {
            names.add(workflow.getUid());
        }
        // SelectionDialog inserts its no-choice entry at index 0 of this same list.
        final SelectionDialog dlg = new SelectionDialog(this, names, mode);

        try {
            // A null mapping makes setSelected choose the no-choice entry. For NO_EVENT_HANDLER
            // the cast fails first, and the dialog keeps its default selection, which is also
            // index 0.
            final String selected = (String) _eventMappings.get(type);
            dlg.setSelected(selected);


        } catch (ClassCastException e) {
            // kein workflow
        }
        if (dlg.getResult()) {
            final String newSelected = dlg.getValue();
            // getValue returns null when the no-choice entry (or nothing) is selected. That case
            // is stored as NO_EVENT_HANDLER and not removed, so the type keeps an explicit "no
            // handler" entry.
            if (newSelected != null) {
                _eventMappings.put(type, newSelected);
            } else {
                _eventMappings.put(type, NO_EVENT_HANDLER);

            }
            // Every row is refreshed, since both renderers recompute colours from the current
            // mapping.
            _tableModel.fireTableDataChanged();
        }
    }

    /**
     * Returns whether the dialog has been closed with "OK" button (or by pressing Enter). <br />
     *
     * @return true if "OK" button has been used, else false
     */
    public boolean getResult() {
        // Sizes the dialog to 90% of the parent and centres it on the screen, then blocks until it
        // is hidden. Example: an 800x600 parent gives 720x540, which on a 1920x1080 screen is
        // placed at (600, 270). _ok is never reset, so calling this again after an OK still
        // returns true.
        pack();
        setSize((int) (_parent.getWidth() * 0.9), (int) (_parent.getHeight() * 0.9));
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((d.width - getSize().width) / 2, (d.height - getSize().height) / 2);
        toFront();
        setVisible(true);
        return _ok;
    }

    /**
     * Returns the workflow mapping set.
     *
     * @return a Map with the type's as keys and the assigned Workflow
     */
    public Map<Byte, Object> getEventMapping() {
        // Returns the internal map itself, not a copy. Values are uid Strings or NO_EVENT_HANDLER.
        // The map also keeps any caller entries whose keys are not in _types.
        return _eventMappings;
    }

    /**
     * Three fixed columns over the rows in _types. It reads the dialog's fields directly, so it
     * has no data of its own to keep in step.
     */
    private class WorkflowTableModel extends AbstractTableModel {
        public WorkflowTableModel() {
            super();
        }

        public void updateData() {
            fireTableDataChanged();
        }

        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            // The row count comes from the event types, and rows are resolved through _types by
            // index.
            return _types.length;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 2) {
                return JButton.class;
            }
            return String.class;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            final Object type = _types[rowIndex];

            switch (columnIndex) {
                case 0:
                    return _typeNames.get(type);
                case 1:
                    try {
                        // Returns the raw value: a uid, NO_EVENT_HANDLER (shown blank through its
                        // toString) or null for no entry.
                        return _eventMappings.get(type);
                    } catch (ClassCastException ignore) {
                    }
                    return "";
                case 2:
                    // Only a placeholder value; the button renderer and editor ignore the value
                    // and draw their own button.
                    return dummyBtn;
                default:
                    return "???";
            }
        }

        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.Event");
                case 1:
                    return _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.Workflow");
                case 2:
                    return " ";
                default:
                    return "???";
            }
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the clear-button column goes through a cell editor; workflow changes go through
            // editEvent instead.
            return (columnIndex == 2);
        }

        /**
         * True only when the mapped uid equals the workflow name that the subscribed package
         * declares for this type. It is false when there is no mapping, no subscription, no
         * package name, any lookup exception, or a non-String value.
         */
        public boolean isExtendedFromPackage(int row) {
            final Object type = _types[row];

            try {
                final String current = (String) _eventMappings.get(type);
                if (current == null) {
                    return false;
                }
                if (_subscription == null) {
                    return false;
                }
                try {
                    // Any exception from the package lookup counts as "not from the package"
                    // rather than stopping the render.
                    final String workflowNameInPackage = _subscription.getPackage().getWorkflowName((Byte) type);
                    if (workflowNameInPackage == null) {
                        return false;
                    }
                    return workflowNameInPackage.equals(current);
                } catch (Exception igno) {
                    return false;
                }
            } catch (ClassCastException ignore) {
                return false;
            }
        }

        /**
         * True when the row has no mapping, or when the template store finds a workflow under the
         * mapped name. A non-String value such as NO_EVENT_HANDLER makes the cast fail and returns
         * false.
         */
        public boolean isValidForThisProject(int row) {
            try {
                final Object type = _types[row];
                final String name = (String) _eventMappings.get(type);
                if (name == null) {
                    // darf kein workflow sein
                    return true;
                }
                final TemplateStoreRoot store = (TemplateStoreRoot) _host.getUserService().getStore(Store.Type.TEMPLATESTORE, false);
                return (store.getWorkflowByName(name) != null);
            } catch (ClassCastException ignore) {
                return false;
            }
        }
    }


    private class DoubleClickTable extends JTable {

        public DoubleClickTable(TableModel model) {
            super(model);
        }

        public void processMouseEvent(MouseEvent me) {
            // The superclass runs first so the click has already updated the selection before
            // editEvent reads getSelectedRow.
            super.processMouseEvent(me);
            // Only the MOUSE_CLICKED event with count 2 counts; the press and release events of
            // the same gesture are skipped, so one double click opens one editor.
            if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) { //process the event
                editEvent();
            }
        }
    }

    /**
     * A modal list chooser whose first entry is the no-choice item. Its own _ok is set by OK,
     * Enter or a double click on an item, and it hides the outer dialog's field of the same name.
     */
    private class SelectionDialog extends SelfDisposingDialog {

        /**
         * The mode changes only the title and the label; editEvent always passes WF.
         */
        public static final int WF = 0;
        public static final int SCRIPT = 1;
        private JList _list;
        private boolean _ok = false;
        private List<String> _names;

        public SelectionDialog(Dialog owner, List<String> names, int mode) {
            super(owner);
            _names = names;
            this.setModal(true);
            if (mode == WF) {
                setTitle(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.SelectionDialog.Title_WF"));
            } else {
                setTitle(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.SelectionDialog.Title_SCRIPT"));
            }

            final JPanel contentPane = new BgrdPanel();
            contentPane.setLayout(new BorderLayout());
            setContentPane(contentPane);

            // List
            _names.add(0, _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.SelectionDialog.NoChoice"));
            // The Vector is built after the no-choice entry is inserted, so list indices match
            // _names indices, which getValue relies on.
            _list = new JList(new Vector<String>(_names));

            _list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        int index = _list.locationToIndex(e.getPoint());
                        // locationToIndex returns -1 only for an empty list; this list always
                        // holds at least the no-choice entry.
                        if (index > -1) {
                            _ok = true;
                            setVisible(false);
                        }
                    }
                }
            });


            _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The no-choice entry is the default, so accepting without picking anything yields
            // getValue() == null.
            _list.setSelectedIndex(0);
            final JScrollPane sp = new JScrollPane(_list);
            contentPane.add(sp, BorderLayout.CENTER);

            JLabel label = new JLabel(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.SelectionDialog.ChooseWorkflow"));
            if (mode == SCRIPT) {
                label = new JLabel(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageWorkflowDialog.SelectionDialog.ChooseScript"));
            }
            contentPane.add(label, BorderLayout.NORTH);

            //Button Ok
            AbstractAction okAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    _ok = true;
                    setVisible(false);
                }
            };
            JButton okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
            okBtn.setOpaque(false);
            okBtn.setEnabled(true);
            okBtn.addActionListener(okAction);
            okBtn.setDefaultCapable(true);
            //Cancel Button
            AbstractAction cancelAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            };
            JButton cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
            cancelBtn.setOpaque(false);
            cancelBtn.addActionListener(cancelAction);
            okBtn.registerKeyboardAction(okAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            cancelBtn.registerKeyboardAction(cancelAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

            //Button 
            JPanel btnPanel = new JPanel();
            btnPanel.setOpaque(false);
            btnPanel.add(okBtn);
            btnPanel.add(cancelBtn);

            contentPane.add(btnPanel, BorderLayout.SOUTH);
        }

        public boolean getResult() {

            pack();
            final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // pack() has just sized the window to its preferred size, so this centres the window
            // on the screen.
            setLocation((d.width - getPreferredSize().width) / 2, (d.height - getPreferredSize().height) / 2);
            toFront();
            setVisible(true);
            return _ok;
        }

        public void setSelected(String selected) {
            // null means no current mapping, so the no-choice entry is selected. A name is matched
            // with equals against the list entries, and passing true scrolls the match into view.
            if (selected == null) {
                _list.setSelectedIndex(0);
            } else {
                //noinspection unchecked
                _list.setSelectedValue(selected, true);
            }
        }

        public String getValue() {
            // Index 0 is the no-choice entry and -1 means no selection; both return null. Example:
            // with [no-choice, "wfA", "wfB"], selecting index 2 returns "wfB".
            if (_list.getSelectedIndex() > 0) {
                return _names.get(_list.getSelectedIndex());
            } else {
                return null;
            }
        }
    }

    /**
     * Checks run in order of precedence: red for a name the project does not know, grey for a name
     * that matches the subscribed package, otherwise the usual black or white depending on
     * selection.
     */
    private class ExtendedWorkflowCellRenderer extends DefaultTableCellRenderer {
        private final Color m_renderColor = new Color(127, 127, 127);
        private final Color m_inValidColor = new Color(255, 0, 0);
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {

            final JLabel jl = (JLabel) super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

            if (!_tableModel.isValidForThisProject(row)) {
                jl.setForeground(m_inValidColor);
            } else if (_tableModel.isExtendedFromPackage(row)) {
                jl.setForeground(m_renderColor);
            } else {
                if (isSelected) {
                    jl.setForeground(Color.white);
                } else {
                    jl.setForeground(Color.black);
                }
            }
            return (jl);
        }

    }

    private class CustomEventCellRenderer extends DefaultTableCellRenderer {
        private final Color m_renderColor = new Color(127, 127, 127);

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {

            final JLabel jl = (JLabel) super.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);

            // The superclass reuses one label for every cell, so the foreground must be reset on
            // each call, or a colour from another cell would carry over.
            jl.setForeground(isSelected ? _table.getSelectionForeground() : _table.getForeground());
            return (jl);
        }
    }

    /**
     * One shared instance serves as the value of every column-2 cell.
     */
    private static final javax.swing.JButton dummyBtn = new JButton();
    /**
     * Builds one button the first time it is needed and reuses it for every row. Its action clears
     * the mapping of the table's selected row, not the row argument passed in.
     */
    private class ButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor {
        //the button
        private JButton editBtn;

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value, boolean isSelected, int row, int column) {
            if (editBtn == null) {
                editBtn = new StoreHoverButton(IconLibrary.clearField);
                editBtn.setBorder(null);
                editBtn.setBorderPainted(false);
                editBtn.setFocusPainted(false);
                editBtn.setOpaque(false);
                editBtn.setEnabled(true);
                editBtn.addActionListener(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        final int index = _table.getSelectedRow();
                        if (index == -1) {
                            return;
                        }
                        final Byte type = _types[index];
                        _eventMappings.put(type, NO_EVENT_HANDLER);
                        _tableModel.fireTableDataChanged();
                    }
                });
            }
            return editBtn;
        }

        /**
         * There is no value to hand back; the table model does not override setValueAt, so the
         * value it receives is ignored.
         */
        public Object getCellEditorValue() {
            return null;
        }
    }


    /**
     * Draws the same clear icon as the editor, so a cell looks the same whether or not it is being
     * edited. A single lazily built button is returned for every row.
     */
    private static class ButtonTableCellRenderer implements TableCellRenderer {
        //the button
        private JButton editBtn;

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            if (editBtn == null) {
                editBtn = new StoreHoverButton(IconLibrary.clearField);
                editBtn.setBorder(null);
                editBtn.setBorderPainted(false);
                editBtn.setFocusPainted(false);
                editBtn.setOpaque(false);
                editBtn.setEnabled(true);
            }
            return editBtn;
        }
    }
}
