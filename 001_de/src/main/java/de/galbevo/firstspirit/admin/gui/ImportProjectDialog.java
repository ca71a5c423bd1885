/*
 * Shows a modal dialog that collects what a project import needs: an export file (a local file or
 * one picked from the server's export list), a project name, a description and two option
 * checkboxes. The constructor builds the form, fills in any preset file and name, then shows the
 * dialog, so it returns only after OK or Cancel has hidden it; the caller then reads isOk and the
 * getters. Each edit to the file, name or description field runs insertUpdate, which enables OK
 * only when all three are filled and the name is not already taken. Picking a server file opens
 * the nested ChooseExportFileDialog, whose sortable table returns the selected ExportFile.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.DateRenderer;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Dialog for importing a project
 */
public class ImportProjectDialog extends SelfDisposingDialog
    implements ActionListener
    , DocumentListener
{

    /**
     * Project names already in use; OK stays disabled while the trimmed project name is one of
     * them.
     */
    private final Set<String> _existingNames;
    private final GuiHost _host;
    private final AdminService _adminService;
    /**
     * Export list fetched by the most recent server-file choice; getExportFile searches it by name
     * when no server file is held.
     */
    private List<ExportFile> _exportFiles;

    //GUI
    private JButton btnOk;
    private JButton btnCancel;
    private JButton chooseLocalFile;
    private JButton chooseServerFile;
    private FsTextField fileName;
    private RestrictedTextField _jtProjectName;
    private RestrictedTextField _jtProjectDescription;
    private JCheckBox cbActivateScheduleEntries;
    private JCheckBox cbDeleteFileAfterImport;
    private Frame parent = null;
    //Flags
    private boolean isOk = false;
    /**
     * Set to true when a local file is approved and back to false when a server file is chosen;
     * when true, getExportFile returns null.
     */
    private boolean localFile = false;

    /**
     * The class object serves as the logging category passed to Logging.logError.
     */
    private static final Class<ImportProjectDialog> LOGGER = ImportProjectDialog.class;
    private ExportFile _serverExportFile;

    /**
     * Same as the full constructor with no preset server file and no preset name, so both chooser
     * buttons are shown.
     */
    public ImportProjectDialog(final Frame owner, final GuiHost host, final AdminService adminService, final Set<String> existingNames) {
        this(owner, host, adminService, existingNames, null, null);
    }

    /**
     * A non-null serverExportFile fixes the file: the chooser buttons are left out, the
     * delete-after-import box is disabled and the file field shows the file's name. A non-null
     * name fills both the name and the description. The dialog is modal and made visible at the
     * end, so the constructor blocks until it is hidden.
     */
    public ImportProjectDialog(final Frame owner, final GuiHost host, final AdminService adminService,
                               final Set<String> existingNames, final ExportFile serverExportFile, final String name) {
        super(owner);
        _host = host;
        _adminService = adminService;
        _existingNames = existingNames;
        _serverExportFile = serverExportFile;
        //---Init-------------------------------------------------------------------------------------------------------
        this.parent = owner;
        setModal(true);
        setTitle(host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportProjectMsg"));
        final JPanel contentPane = new BgrdPanel();
        contentPane.setLayout(new BorderLayout());
        setContentPane(contentPane);

        final JPanel main = new JPanel();
        main.setOpaque(false);
        main.setBorder(new EmptyBorder(6, 6, 6, 6));
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        // The single constraints object c is changed before each component; setConstraints stores
        // a copy, so each component keeps the values set just before its own call.
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(1, 1, 1, 1);
        main.setLayout(gridbag);
        //---Filename---------------------------------------------------------------------------------------------------
        JLabel lblFileName = new JLabel(host.getResourceBundle().getString("de.galbevo.firstspirit.client_FileTypeString"));
        c.gridwidth = 1;
        c.weightx = 1;
        gridbag.setConstraints(lblFileName, c);
        main.add(lblFileName);

        fileName = new FsTextField(25);
        fileName.setEditable(false);
        fileName.setToolTipText(host.getResourceBundle().getString("de.galbevo.firstspirit.admin_FileNameOnServerMsg"));
        fileName.getDocument().addDocumentListener(this);
        // With a preset server file no buttons follow, so the field ends the row; otherwise the
        // two chooser buttons follow it and chooseServerFile ends the row.
        if (null == serverExportFile) {
            c.gridwidth = 1;
        } else {
            c.gridwidth = GridBagConstraints.REMAINDER;
        }
        // Labels have weight 1 and fields 1000, so almost all extra width goes to the fields.
        c.weightx = 1000;
        gridbag.setConstraints(fileName, c);
        main.add(fileName);

        if (serverExportFile == null) {
            chooseLocalFile = new FsButton(host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ExportLocalBtn"));
            chooseLocalFile.setOpaque(false);
            c.insets = new Insets(1, 1, 1, 1);
            c.gridwidth = 1;
            c.weightx = 0;
            gridbag.setConstraints(chooseLocalFile, c);
            main.add(chooseLocalFile);
            chooseLocalFile.addActionListener(this);

            chooseServerFile = new FsButton(host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ExportRemoteBtn"));
            chooseServerFile.setOpaque(false);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 0;
            gridbag.setConstraints(chooseServerFile, c);
            main.add(chooseServerFile);
            chooseServerFile.addActionListener(this);
        }
        // Projekt-Name
        JLabel jl = new JLabel(host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectNameMsg"));
        c.gridwidth = 1;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 0, 0);
        gridbag.setConstraints(jl, c);
        main.add(jl);
        _jtProjectName = new RestrictedTextField(20);
        // The typed project name may not contain angle brackets or quote characters; the
        // description gets the same rule below.
        _jtProjectName.setForbiddenChars("<>'\"");
        _jtProjectName.getDocument().addDocumentListener(this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1000;
        gridbag.setConstraints(_jtProjectName, c);
        main.add(_jtProjectName);


        jl = new JLabel(host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectDescriptionMsg"));
        //----Zeile 2-------------------------------------------
        c.weightx = 1;
        c.gridwidth = 1;
        gridbag.setConstraints(jl, c);
        main.add(jl);


        _jtProjectDescription = new RestrictedTextField(30);
        _jtProjectDescription.setForbiddenChars("<>'\"");
        _jtProjectDescription.getDocument().addDocumentListener(this);

        c.weightx = 1000;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(_jtProjectDescription, c);
        main.add(_jtProjectDescription);

        final JPanel checkBoxes = new JPanel();
        checkBoxes.setOpaque(false);
        checkBoxes.setLayout(new GridLayout(2, 1));
        checkBoxes.setBorder(BorderFactory.createTitledBorder(host.getResourceBundle().getString("fs.admin_optionsPanName")));

        // Aktivierung geplanter Eintraege nach dem Import
        cbActivateScheduleEntries = new JCheckBox(host.getResourceBundle().getString("fs.admin.gui.ImportProjectDialog_ActivateScheduleEntries"), false);
        cbActivateScheduleEntries.setOpaque(false);
        checkBoxes.add(cbActivateScheduleEntries);

        // Loeschung der Datei nach Import
        cbDeleteFileAfterImport = new JCheckBox(host.getResourceBundle().getString("firstspirit.gui.client.admin_ImportDeleteFileMsg"), false);
        cbDeleteFileAfterImport.setOpaque(false);
        checkBoxes.add(cbDeleteFileAfterImport);
        // Deleting the file after import can be chosen only when the file is not preset by the
        // caller.
        cbDeleteFileAfterImport.setEnabled(serverExportFile == null);
        //----Zeile X-------------------------------------------
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        gridbag.setConstraints(checkBoxes, c);

        main.add(checkBoxes);

        c.insets = new Insets(15, 5, 15, 5);
        JLabel durationLabel = new JLabel("<html><center><b>" + host.getResourceBundle().getString("global_Hint") + ":</b> " + host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ImportDurationMsg") + "!<br><br>" +
            host.getResourceBundle().getString("fs-resource.fs.admin.gui.ImportProjectDialog_StartImportQuestion") + "</center></html>");
        durationLabel.setOpaque(false);
        durationLabel.setHorizontalAlignment(SwingConstants.CENTER);
        gridbag.setConstraints(durationLabel, c);
        main.add(durationLabel);

        // Buttons
        btnOk = new FsButton(host.getResourceBundle().getString("global_Yes"));
        btnOk.setOpaque(false);
        // OK starts disabled and is enabled only by insertUpdate once the file, name and
        // description checks pass.
        btnOk.setEnabled(false);
        btnOk.addActionListener(this);
        btnOk.setDefaultCapable(true);

        btnCancel = new FsButton(host.getResourceBundle().getString("global_No"));
        btnCancel.setOpaque(false);
        btnCancel.addActionListener(this);
        // Enter and Escape anywhere in the focused window reach actionPerformed with btnOk or
        // btnCancel as source, the same as a click.
        btnOk.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        btnCancel.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        getContentPane().setLayout(new BorderLayout());
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);

        buttons.add(btnOk);
        buttons.add(btnCancel);
        contentPane.add("Center", main);
        contentPane.add("South", buttons);

        // These setText calls fire the document listeners, which call insertUpdate and use btnOk,
        // so they have to come after btnOk is created.
        if (serverExportFile != null) {
            _serverExportFile = serverExportFile;
            fileName.setText(serverExportFile.getName());
        }
        if (name != null) {
            _jtProjectName.setText(name);
            _jtProjectDescription.setText(name);
        }
        // Sizing and centering come before setVisible, because on a modal dialog setVisible does
        // not return until the dialog is hidden.
        pack();

        GuiUtil.centerWindow(this, null);
        setVisible(true);
        _jtProjectName.requestFocus();
    }

    // Aktionen ausfuehren
    public void actionPerformed(final ActionEvent e) {
        // OK and Cancel only record the choice and hide the dialog; the caller reads the outcome
        // through isOk.
        if (e.getSource() == btnOk) { //OK?
            isOk = true;
            setVisible(false);
        } else if (e.getSource() == btnCancel) {              //Cancel?
            isOk = false;
            setVisible(false);
        } else if (e.getSource() == chooseServerFile) {        //Server-Datei waehlen..
            // The server list is fetched again on every click and kept for getExportFile. A chosen
            // file fills the file field and puts its project name into both the name and the
            // description; if the chooser returns null, nothing changes.
            try {
                _exportFiles = _adminService.getProjectStorage().listExportFiles();

                final ChooseExportFileDialog dlg = new ChooseExportFileDialog(_exportFiles);
                final ExportFile exportFile = dlg.getResult();
                if (exportFile != null) {
                    localFile = false;
                    _serverExportFile = exportFile;
                    fileName.setText(exportFile.getName());
                    _jtProjectName.setText(exportFile.getProjectName());
                    _jtProjectDescription.setText(exportFile.getProjectName());
                }
            } catch (Exception ex) {
                // If listing or choosing fails, the error is logged and shown in a dialog, and the
                // fields keep their earlier values.
                Logging.logError("error choosing project export file", ex, LOGGER);
                CMSDialog.showErrorDialog(this, ex + ": " + ex.getMessage());
            }
        } else if (e.getSource() == chooseLocalFile) {
            // A local file counts only when the chooser was approved and a file is selected. Only
            // the path is filled in; the name and description stay as they were.
            final JFileChooser fc = CMSFileChooser.create();
            int result = fc.showOpenDialog(this);
            File file = fc.getSelectedFile();
            if (file != null && result == JFileChooser.APPROVE_OPTION) {
                localFile = true;
                fileName.setText(file.getAbsolutePath());
                // Clearing the server file stops an earlier server choice from being returned
                // later.
                _serverExportFile = null;
            }
        }
    }

    /**
     * True only when the dialog was closed with OK or Enter; Cancel, Escape or closing the dialog
     * leaves it false.
     */
    public boolean isOk() {
        return this.isOk;
    }

    /**
     * For a local file this is the absolute path; for a server file it is the export file's name.
     * Surrounding spaces are removed.
     */
    public String getFileName() {
        return this.fileName.getText().trim();
    }

    /**
     * Returns the held server file first. Otherwise it takes the first entry in the last fetched
     * list whose name equals the untrimmed field text. A local file gives null.
     */
    public ExportFile getExportFile() {
        if (!localFile) {
            if (_serverExportFile != null) {
                return _serverExportFile;
            }
            for (final ExportFile exportFile : _exportFiles) {
                if (exportFile.getName().equals(fileName.getText())) {
                    return exportFile;
                }
            }
        }
        return null;
    }

    public boolean getUseLocalFile() {
        return this.localFile;
    }

    public String getProjectName() {
        return this._jtProjectName.getText().trim();
    }

    public String getProjectDescription() {
        return this._jtProjectDescription.getText().trim();
    }

    /**
     * Returns whether the box for activating scheduled entries after the import is ticked.
     */
    public boolean getImportDeployment() {
        return this.cbActivateScheduleEntries.isSelected();
    }

    public boolean deleteFileAfterImport() {
        return this.cbDeleteFileAfterImport.isSelected();
    }

    public void insertUpdate(@SuppressWarnings("unused") final DocumentEvent event) {
        // Each edit runs this check. All three fields must be non-empty after trimming and the
        // name must not be taken; for example, with "Demo" in the existing names, a project name
        // of " Demo " is trimmed to "Demo" and OK stays disabled.
        btnOk.setEnabled(getFileName().length() > 0 && getProjectName().length() > 0 && getProjectDescription().length() > 0 && !_existingNames.contains(getProjectName()));
    }

    /**
     * Removals and attribute changes run the same check; the event is not used.
     */
    public void removeUpdate(final DocumentEvent event) {
        insertUpdate(null);
    }

    public void changedUpdate(final DocumentEvent event) {
        insertUpdate(null);
    }

    /**
     * Modal picker that lists the server's export files in a sortable table. getResult shows it
     * and returns the chosen file, or null.
     */
    private class ChooseExportFileDialog extends SelfDisposingDialog {

        private final List<ExportFile> _exportFiles;
        private boolean _ok = false;
        /**
         * Maps between table rows and the unsorted model, so a selected row can be turned back
         * into a list index.
         */
        final TableSorter _sorter;
        final JTable _table;

        public ChooseExportFileDialog(final List<ExportFile> exportFiles) {
            super(ImportProjectDialog.this, ImportProjectDialog.this._host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ExportFilesTitle"), true);
            _exportFiles = exportFiles;

            final JPanel contentPanel = new BgrdPanel(new BorderLayout());
            setContentPane(contentPanel);

            final JButton okBtn = new FsButton(ImportProjectDialog.this._host.getResourceBundle().getString("global_OK"));
            // The table model comes from ManageExportFilesDialog and is built from the same list
            // that getResult indexes into.
            final ManageExportFilesDialog.ExportFileTableModel tableModel = new ManageExportFilesDialog.ExportFileTableModel(ImportProjectDialog.this._host, _exportFiles);
            _sorter = new TableSorter(tableModel);
            _table = new JTable(_sorter);
            _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // OK follows the selection once the user selects or clears a row. Before the first
            // selection event it is still enabled, so getResult checks the row again.
            _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(@SuppressWarnings("unused") final ListSelectionEvent e) {
                    okBtn.setEnabled(_table.getSelectedRow() > -1);
                }
            });
            _table.setDefaultRenderer(Date.class, new DateRenderer());
            // Right-aligns column 2 only. Column reordering is turned off below, so the view
            // column index here matches the model column.
            _table.setDefaultRenderer(ManageExportFilesDialog.FileSizeHelper.class, new DefaultTableCellRenderer() {

                public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
                    final Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    ((JLabel) renderer).setHorizontalAlignment(column == 2 ? SwingConstants.TRAILING : SwingConstants.LEADING);
                    return renderer;
                }

            });
            _table.addMouseListener(new MouseListener() {
                public void mouseClicked(final MouseEvent me) {
                    // A double-click presses OK, which marks the choice accepted and hides the
                    // dialog.
                    if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
                        okBtn.doClick();
                    }
                }

                public void mousePressed(@SuppressWarnings("unused") final MouseEvent e) {
                }

                public void mouseReleased(@SuppressWarnings("unused") final MouseEvent e) {
                }

                public void mouseEntered(@SuppressWarnings("unused") final MouseEvent e) {
                }

                public void mouseExited(@SuppressWarnings("unused") final MouseEvent e) {
                }
            });
            _table.getTableHeader().setReorderingAllowed(false);
            // Single selection makes getSelectedRow the one chosen row.
            _table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            _sorter.setTableHeader(_table.getTableHeader());
            // The header is attached first so that the initial sort on columns 0 and 1 is set up
            // with it.
            _sorter.setSortingStatus(0, TableSorter.ASCENDING);
            _sorter.setSortingStatus(1, TableSorter.DESCENDING);

            // Widths are in pixels and cover six columns. Auto-resize is off, so they are kept,
            // and their sum of 638 is more than the 600-pixel dialog width, which brings up the
            // horizontal scrollbar.
            for (int col = 0; col < _table.getColumnCount(); col++) {
                final TableColumn column = _table.getColumnModel().getColumn(col);
                switch (col) {
                    case 0:
                        column.setPreferredWidth(114);
                        break;
                    case 1:
                        column.setPreferredWidth(106);
                        break;
                    case 2:
                        column.setPreferredWidth(65);
                        break;
                    case 3:
                        column.setPreferredWidth(85);
                        break;
                    case 4:
                        column.setPreferredWidth(28);
                        break;
                    case 5:
                        column.setPreferredWidth(240);
                        break;
                    default:
                        break;
                }
            }
            final JScrollPane scroll = new JScrollPane(_table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.createHorizontalScrollBar();
            scroll.setOpaque(false);
            scroll.setBorder(BorderFactory.createEtchedBorder());
            contentPanel.add(scroll, BorderLayout.CENTER);
            final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);
            okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
                    _ok = true;
                    setVisible(false);
                }
            });
            buttonPanel.add(okBtn);
            final JButton cancelBtn = new FsButton(ImportProjectDialog.this._host.getResourceBundle().getString("global_Cancel"));
            cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e) {
                    _ok = false;
                    setVisible(false);
                }
            });
            buttonPanel.add(cancelBtn);
            contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        }

        /**
         * pack lays out the components, then setSize fixes the window at 600 by 320. The dialog is
         * modal, so _ok is read only after the user closes it. Null is returned for Cancel or when
         * OK was pressed with no row selected.
         */
        public ExportFile getResult() {
            pack();
            setSize(600, 320);
            GuiUtil.centerComponentOnScreenFromParentComponent(this, ImportProjectDialog.this);
            setVisible(true);
            if (_ok) {
                final int row = _table.getSelectedRow();
                if (row > -1) {
                    // The selected row is in sorted order and must be converted back to the list
                    // order; for example, row 0 may be the fourth entry when the list is sorted by
                    // another column.
                    final int modelIndex = _sorter.modelIndex(row);
                    return _exportFiles.get(modelIndex);
                }
            }
            return null;
        }

    }

}
