/*
 * Shows the versions of one package in a sortable single-selection table and lets the user edit a
 * version, create one or delete one. Both constructors hand off to initGui, which stores the
 * package, host and manager, builds the versions tab through initVersionGui and then shows the
 * modal dialog. The button actions share _versions, the list behind the table model; each one maps
 * a view row through the sorter to a model index, changes the package, then reloads _versions from
 * the package. Version creation first collects tag, comment, update flag and publish groups into a
 * DummyVersion through EditPackageVersionDialog. Only after OK does a background task lock the
 * package, create and save the real version, unlock it and report dependent packages or errors.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.packagepool.PackageVersion;
import de.galbevo.firstspirit.access.packagepool.PackageVersionLogfile;
import de.galbevo.firstspirit.access.packagepool.PublishGroup;
import de.galbevo.firstspirit.access.packagepool.VersionCreationFailedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.DateRenderer;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.service.ppool.DummyVersion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * <p>Title: EditPackageDialog</p>
 * <p>Description: dialog for managing the versions of a package</p>
 */
public class EditPackageDialog extends SelfDisposingDialog {
  /**
   * Logging category.
   */
  private static final Class<?> LOGGER = EditPackageDialog.class;

  /**
   * Package whose versions are shown; every action saves, refreshes, locks or unlocks this object.
   */
  private de.galbevo.firstspirit.access.packagepool.Package _editPackage;
  private PackageManager _packageService;
  private GuiHost _host;

  private VersionsTableModel _versionTableModel;
  private JTable _versionTable;
  private TableSorter _versionSorter;
  /**
   * Backing list of the table model, replaced with a fresh getVersions() result after each change;
   * sorter model indices always index into this list.
   */
  private List<PackageVersion> _versions;
  private JButton _editAvailability;
  private JButton _createVersion;
  private JButton _deleteVersion;
  /**
   * Computed once in initGui and never recomputed, so create stays enabled or disabled by the
   * start nodes the package had when the dialog opened.
   */
  private boolean _packageHasStartNodes;


  /**
   * <p>Constructor.</p>
   *
   * @param parent parent frame
   * @param toEdit package to edit.
   * @param host GUI host.
   * @param packageService package service access.
   */
  public EditPackageDialog(final Frame parent, final de.galbevo.firstspirit.access.packagepool.Package toEdit,
      final GuiHost host, final PackageManager packageService) {
    // The super constructor is called first, then initGui builds and shows the dialog; because the
    // dialog is modal, construction only returns once it is closed.
    super(parent);
    initGui(toEdit, host, packageService);
  }

  /**
   * <p>Constructor.</p>
   *
   * @param parent Parent dialog.
   * @param toEdit package to edit.
   * @param host GUI host.
   * @param packageService package service access.
   */
  public EditPackageDialog(final JDialog parent, final de.galbevo.firstspirit.access.packagepool.Package toEdit,
      final GuiHost host, final PackageManager packageService) {
    // Same setup as the frame-owned constructor, with a dialog as owner.
    super(parent);
    initGui(toEdit, host, packageService);
  }

  /**
   * <p>Creates GUI components: the versions tab; stores services and host.</p>
   *
   * @param toEdit package to edit.
   * @param host GUI host.
   * @param packageService package service access.
   */
  private void initGui(final de.galbevo.firstspirit.access.packagepool.Package toEdit, final GuiHost host,
      final PackageManager packageService) {
    _editPackage = toEdit;
    // The list is taken before initVersionGui runs, because the table model and the initial
    // delete-button state are built from it.
    _versions = _editPackage.getVersions();
    _host = host;
    _packageService = packageService;
    _packageHasStartNodes = !_editPackage.getStartNodes().isEmpty();

    // Modality is set before setVisible(true) at the end of this method, so that call blocks until
    // the dialog is closed.
    setModal(true);

    final String title = _host.getResourceBundle().getString("firstspirit.gui.client.packagepool." +
        "EditPackageDialog" + ".Title", new String[]{_editPackage.getName()});
    setTitle(title);
    getContentPane().setLayout(new BorderLayout());

    final JTabbedPane jtabp = new JTabbedPane();
    // Only one tab is ever added, so index 0 is the versions tab. initVersionGui runs before
    // addTab because adding the first tab selects it, which can fire this listener, and
    // _createVersion must not be null by then.
    jtabp.addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        if (jtabp.getSelectedIndex() == 0) {
          _createVersion.setEnabled(_packageHasStartNodes);
        }
      }
    });
    jtabp.setBorder(new EmptyBorder(5, 5, 5, 5));

    final String versionsTabTitle = _host.getResourceBundle().getString("firstspirit.gui.client.packagepool." +
        "EditPackageDialog" + ".VersionsTabTitle");

    final JPanel versionPanel = initVersionGui();

    jtabp.addTab(versionsTabTitle, versionPanel);

    getContentPane().add(jtabp, BorderLayout.CENTER);

    pack();

    // Replaces the packed size with a fixed 750 by 500, while pack still lays out the components.
    setSize(750, 500);

    GuiUtil.centerWindow(this, _host.getMasterFrame());
    setVisible(true);
  }

  /**
   * This method initializes the version table GUI.
   *
   * @return Version GUI.
   */
  private JPanel initVersionGui() {
    final JPanel versionPanel = new JPanel(new BorderLayout());
    versionPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    versionPanel.setOpaque(false);

    final String title = _host.getResourceBundle().getString("firstspirit.gui.client.packagepool." +
        "EditPackageDialog" + ".VersionTitle", new String[]{_editPackage.getName()});

    final JPanel titlePanel = new JPanel(new BorderLayout(0, 0));
    final JLabel label = new JLabel(title);
    label.setFont(label.getFont().deriveFont(Font.BOLD, 13.0F));
    titlePanel.add(label, BorderLayout.NORTH);

    titlePanel.add(new JLabel(" "), BorderLayout.SOUTH);
    titlePanel.setOpaque(false);
    versionPanel.add(titlePanel, BorderLayout.NORTH);

    // The sorter wraps the model, and the table shows the sorter, so view row numbers differ from
    // model indices once rows are sorted.
    _versionTableModel = new VersionsTableModel(_versions, _host);
    _versionSorter = new TableSorter(_versionTableModel);
    // sort by the first column, descending
    _versionSorter.setSortingStatus(0, -1);
    _versionTable = new DoubleClickTable(_versionSorter);

    final ListSelectionModel selModel = new DefaultListSelectionModel();
    selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _versionTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    _versionTable.setSelectionModel(selModel);

    // Edit and delete follow the selection: getSelectedRow returns -1 when nothing is selected,
    // which disables both.
    _versionTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        final int index = _versionTable.getSelectedRow();
        _editAvailability.setEnabled(index > -1);
        _deleteVersion.setEnabled(index > -1);
      }
    });

    _versionTable.getTableHeader().setReorderingAllowed(false);

    _versionTable.setDefaultRenderer(Date.class, new DateRenderer());
    _versionTable.setDefaultRenderer(JButton.class, new ShowLogFileButtonTableCellRenderer());
    // The editor gets the clicked version from this generator rather than from the cell. It reads
    // the current selection and returns null if no row is selected.
    _versionTable.setDefaultEditor(JButton.class, new ShowLogFileButtonTableCellEditor(_packageService, _host,
        new Generator<PackageVersion>() {
          public PackageVersion invoke() {
            final int index = _versionTable.getSelectedRow();
            if (index == -1) {
              return null;
            } else {
              // The sorter maps view rows back to model rows. For example, with model rows [v1,
              // v2, v3] shown in descending order, view row 0 maps to model index 2, which is v3.
              final int modelIndex = _versionSorter.modelIndex(index);
              return _versions.get(modelIndex);
            }
          }
        }, this));

    // Connecting the sorter to the header lets header clicks change the sort order set above.
    _versionSorter.setTableHeader(_versionTable.getTableHeader());

    /*
     * set column widths
     */
    for (int col = 0; col < _versionTable.getColumnCount(); col++) {
      final TableColumn column = _versionTable.getColumnModel().getColumn(col);
      switch (col) {
        case 0:
          column.setMinWidth(40);
          column.setPreferredWidth(40);
          column.setMaxWidth(40);
          break;
        case 1:
          column.setPreferredWidth(65);
          break;
        case 2:
          column.setPreferredWidth(50);
          break;
        case 3:
          column.setPreferredWidth(125);
          break;
        case 7:
          column.setPreferredWidth(60);
          break;
        default:
          column.setPreferredWidth(120);
          break;
      }
    }

    final JScrollPane scroll = new JScrollPane(_versionTable,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroll.createHorizontalScrollBar();
    scroll.setOpaque(false);
    scroll.setBorder(BorderFactory.createEtchedBorder());
    versionPanel.add(scroll, BorderLayout.CENTER);

    final JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnLine.setOpaque(false);

    _editAvailability = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageDialog.EditAvailabilityLabel"));
    _editAvailability.setOpaque(false);
    _editAvailability.setEnabled(false);
    // Ignores the action if no row is selected, which can happen when it is triggered by a double
    // click on empty space.
    _editAvailability.addActionListener(new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        final int index = _versionTable.getSelectedRow();
        if (index == -1) {
          return;
        }
        final int modelIndex = _versionSorter.modelIndex(index);
        final PackageVersion toEdit = _versions.get(modelIndex);
        // Passes the mode value 1 (creation passes 0) and a name list that leaves out the edited
        // version's own tag.
        final EditPackageVersionDialog dlg = new EditPackageVersionDialog(EditPackageDialog.this,
            _host, 1, _packageService,
            getExistingVersionNames(toEdit.getTag()), _editPackage);
        dlg.setValue(toEdit);
        final boolean ok = dlg.getResult();

        // On OK the package changes are saved; on cancel the package is refreshed so edits the
        // dialog already made to the version are thrown away. Either way the list is reloaded.
        if (ok) {
          _editPackage.save();
        } else {
          _editPackage.refresh();
        }

        _versions = _editPackage.getVersions();
        _versionTableModel.setVersions(_versions);
        // Selects the same view row again after the reload, which keeps the selection where it was
        // only if the sort order and row count are unchanged.
        _versionTable.getSelectionModel().setSelectionInterval(index, index);
      }
    });

    btnLine.add(_editAvailability);

    _createVersion = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageContentDialog.CreateVersion"));
    _createVersion.setOpaque(false);
    _createVersion.setEnabled(_packageHasStartNodes);
    _createVersion.addActionListener(new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        // We use a dummy because the real PackageManager.createVersion can only be called after the EditPackageVersionDialog ends with OK
        final PackageVersion newVersion = new DummyVersion();
        final EditPackageVersionDialog dlg = new EditPackageVersionDialog(EditPackageDialog.this, _host, 0, _packageService, getExistingVersionNames(null), _editPackage);
        dlg.setValue(newVersion);
        final boolean ok = dlg.getResult();

        if (ok) {
          // The package is saved and unlocked here because the background task takes its own lock
          // before creating the version.
          _editPackage.save();
          _editPackage.unlock();
          /*
          Create the version in a separate thread.
           */
          final Runnable importRun = new Runnable() {
            public void run() {
              Logging.logInfo("creating version on the server ...", LOGGER);

              // The info dialog is opened from inside the background task, before the server call
              // starts.
              CMSDialog.showInfoDialog(EditPackageDialog.this,
                  _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageDialog.CreatingVersionMsg"));
              PackageVersion version = null;
              try {
                _editPackage.lock();
                try {
                  // The dummy's values are read here, before the int of the same name is declared
                  // below.
                  version = _editPackage.createVersion(newVersion.getTag(), newVersion.getComment(), newVersion.isUpdate());

                  for (final PublishGroup publishGroup : newVersion.getPublishGroups()) {
                    version.addPublishGroup(publishGroup);
                  }

                  _editPackage.save();
                  Logging.logInfo("version zip created successfully", LOGGER);

                  // From here on, newVersion inside the try block is this int version number,
                  // which hides the captured dummy.
                  final int newVersion = version.getVersion();
                  final StringBuffer dependentMessage = new StringBuffer();

                  _editPackage.refresh();
                  for (final PackageVersion packageVersion : _editPackage.getVersions()) {
                    if (packageVersion.getVersion() == newVersion) {
                      final Iterator<de.galbevo.firstspirit.access.packagepool.Package> dependentPackIter = packageVersion.getDependentPackages().iterator();

                      while (dependentPackIter.hasNext()) {
                        dependentMessage.append(dependentPackIter.next().getName());
                        if (dependentPackIter.hasNext()) {
                          dependentMessage.append(", ");
                        } // end if
                      }

                      break;
                    }
                  } // end for

                  if (dependentMessage.length() == 0) {
                    dependentMessage.append("<none>");
                  }

                  CMSDialog.showInfoDialog(_host.getMasterFrame(),
                      _host.getResourceBundle().getString("firstspirit.gui" +
                          ".client" +
                          ".packagepool.EditPackageDialog.CreatingVersionSuccessMsg",
                          dependentMessage.toString()));
                } finally {
                  // The finally block unlocks the package whether creation succeeds or throws,
                  // provided lock() itself succeeded.
                  _editPackage.unlock();
                }
              } catch (RuntimeException e) {
                // The package is refreshed to drop unsaved state. Any RuntimeException whose cause
                // is not a VersionCreationFailedException is rethrown; the sibling catch clauses
                // do not catch it, so it leaves run().
                _editPackage.refresh();
                if (e.getCause() == null || !(e.getCause() instanceof VersionCreationFailedException)) {
                  throw e;
                }
                final VersionCreationFailedException ex = (VersionCreationFailedException) e.getCause();
                Logging.logWarning(ex.getMessage(), LOGGER);
                String msg;
                // The two known error codes map to resource messages carrying the store element
                // detail; any other code produces a literal message with the raw code.
                switch (ex.error) {
                  case VersionCreationFailedException.UPDATE_VERSION_MISSING_REFERENCES:
                    msg = _host.getResourceBundle().getString("fs-resource.fs.service.ppool.gui.EditPackageDialog.VersionCreationError_UpdateVersion", ex.getStoreElementDetail());
                    break;
                  case VersionCreationFailedException.VERSION_NOT_RELEASED_ELEMENTS:
                    msg = _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageContentDialog.VersionCreateError_Release", ex.getStoreElementDetail());
                    break;
                  default:
                    msg = "Unexpected error with code '" + ex.error + '\'';
                }
                final int res = CMSDialog.showQuestionDialog(EditPackageDialog.this,
                    _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageContentDialog.VersionCreateError"),
                    msg,
                    _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.SubscriptionsDialog" +
                        ".ShowProtocolBtn"),
                    _host.getResourceBundle().getString("global_Close"));
                // The log is only offered when the question dialog returns 0 and createVersion had
                // already returned a version before the failure; otherwise version is still null.
                // Only the first log file returned by the manager is shown.
                if (res == 0 && version != null) {
                  List<PackageVersionLogfile> logfiles = _packageService.getLogFiles(version);
                  if (!logfiles.isEmpty()) {
                    final PackageVersionLogfile logFile = logfiles.get(0);
                    ShowLogFile.showLogFileDialog(logFile, _host, _host.getResourceBundle().getString("fs-resource.fs" +
                        ".service.ppol.gui.EditPackageDialog_VersionLogFileTitle",
                        new String[]{version.getTag(),
                        String.valueOf(logFile.getVersion()),
                        String.valueOf(logFile.getNumber()),
                        logFile.getPackageName(),
                        logFile.getLogfileName()}), EditPackageDialog.this);
                  } else {
                    Logging.logError(" log file not found ", LOGGER);
                  }
                }
              } catch (LockException e) {
                Logging.logError("error locking package", e, LOGGER);
                CMSDialog.showErrorDialog(
                    EditPackageDialog.this,
                    _host.getResourceBundle().
                    getString(
                        "firstspirit.gui.client.packagepool.PackageDialog.PackageLockedMsg",
                        String.valueOf(e.getUserLoginName())));
              } catch (Exception e) {
                Logging.logError("error creating version zip file on the server", e, LOGGER);
                CMSDialog.showErrorDialog(_host.getMasterFrame(),
                    _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageContentDialog.VersionCreateError"),
                    e);
              }
            }
          };
          // The task is handed to GuiUtil.execute under a descriptive name, and the dialog is
          // hidden right away without waiting for the result.
          GuiUtil.execute(importRun, "packagePool: create Version");
          setVisible(false);
        } else {
          // On cancel, the dummy is handed to removeVersion, and nothing is created on the server.
          _editPackage.removeVersion(newVersion);
        }
      }
    });

    btnLine.add(_createVersion);

    _deleteVersion = new FsButton(_host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageContentDialog_DeleteVersion"));
    _deleteVersion.setOpaque(false);
    // The initial state follows whether versions exist; the selection listener takes over once
    // rows are selected.
    _deleteVersion.setEnabled(!_versions.isEmpty());

    _deleteVersion.addActionListener(new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        final int index = _versionTable.getSelectedRow();
        if (index == -1) {
          return;
        }

        final int modelIndex = _versionSorter.modelIndex(index);
        final PackageVersion toDelete = _versions.get(modelIndex);
        final int res = CMSDialog.showYesNoDialog(EditPackageDialog.this,
            _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageContentDialog_ConfirmDeleteVersionTitle"),
            _host.getResourceBundle().getString("firstspirit.gui.client.packagepool.EditPackageContentDialog_ConfirmDeleteVersionMsg", new String[]{String.valueOf(toDelete)}));
        // On YES the version is removed, the package is saved and the list is reloaded; unlike
        // edit, no row is reselected afterwards.
        if (res == CMSDialog.YES) {
          _editPackage.removeVersion(toDelete);
          _editPackage.save();
          _versions = _editPackage.getVersions();
          _versionTableModel.setVersions(_versions);
        }
      }
    });

    btnLine.add(_deleteVersion);

    // Selecting the first view row fires the selection listener, which enables edit and delete
    // when the package already has versions.
    if (!_versions.isEmpty()) {
      _versionTable.getSelectionModel().setSelectionInterval(0, 0);
    }
    versionPanel.add(btnLine, BorderLayout.SOUTH);
    return versionPanel;
  }

  /**
   * Returns a list of all existing version names except for {@code allowed}.
   *
   * @param allowed
   *          the version to exclude or {@code null} to exclude nothing.
   * @return a list of all existing version names except {@code allowed}.
   */
  private List<String> getExistingVersionNames(final String allowed) {
    // Tags are compared with equals. For example, tags "1.0" and "1.1" with allowed "1.1" give
    // ["1.0"], and with allowed null both are returned.
    final List<String> names = new ArrayList<String>();
    for (final PackageVersion version : _versions) {
      final String name = version.getTag();
      if (!name.equals(allowed)) {
        names.add(name);

      }
    }
    return names;
  }

  /**
   * Table whose double click on a row acts like pressing the edit button. The mouse event goes to
   * JTable first, so the clicked row is already selected when doClick runs, and a disabled edit
   * button ignores the click.
   */
  private class DoubleClickTable extends JTable {
    public DoubleClickTable(final TableModel model) {
      super(model);
    }

    @Override
    public void processMouseEvent(final MouseEvent me) {
      super.processMouseEvent(me);
      if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
        _editAvailability.doClick();
      }
    }
  }

}
