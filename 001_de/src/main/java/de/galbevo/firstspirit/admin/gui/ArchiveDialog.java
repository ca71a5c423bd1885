/*
 * Shows a modal, sortable table of one project's archives and lets the user open an archive's
 * entries, install an archive, or search element entries by numeric ID or by UID. The constructor
 * opens an object stream from the archive manager, and the table model then reads its records on
 * its own thread, adding rows one at a time through the Swing event thread. Each button press runs
 * its server call on a new thread, and setLoading records a busy flag and queues the matching
 * button and spinner state onto the event thread. Row lookups go through the sorter's modelIndex,
 * because the displayed order can differ from the order records were loaded in.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.RestrictedTextInputDialog;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The dialog is its own listener for all four buttons and for selection changes in the archive
 * table.
 */
public class ArchiveDialog extends SelfDisposingDialog implements ActionListener, ListSelectionListener {
  private final GuiHost _host;
  private final ArchiveManager _archiveManager;
  /**
   * Passed to every archive manager call the buttons trigger.
   */
  private final long _projectId;

  private ArchiveTableModel _archiveTableModel;
  private TableSorter _sorter;
  private JTable _archivesTbl;
  private JLabel _loader;

  /**
   * True while the initial load or a button's server call is running; it gates the show-entries,
   * install and search buttons. It is written on worker threads and read both there and on the
   * event thread.
   */
  private boolean _isLoading;

  private JButton _showEntriesBtn;
  private JButton _installArchiveBtn;
  private JButton _searchIdBtn;
  private JButton _searchUidBtn;

  public ArchiveDialog(final GuiHost host, final Project project) throws IOException {
    super(host.getMasterFrame());
    setModal(true);
    setResizable(true);
    setTitle(host.getResourceBundle().getString("fs-resource.fs.admin.archive.Title") + " - " + project.getName());

    _host = host;
    _projectId = project.getId();
    // The host's connection is cast to ManagerProvider to obtain the archive manager.
    _archiveManager = ((ManagerProvider) host.getConnection()).getManager(ArchiveManager.class);

    final JPanel contentPane = new BgrdPanel();
    contentPane.setLayout(new BorderLayout());
    contentPane.setOpaque(false);
    getContentPane().add(contentPane);

    // The stream's leading long is read in the model's constructor; the archive records after it
    // are only read once startLoading runs.
    _archiveTableModel = new ArchiveTableModel(_archiveManager.getArchives(project.getId()));
    // A double click on a row acts like pressing show-entries; doClick has no effect while that
    // button is disabled, for example during loading or with nothing selected.
    _archivesTbl = new JTable() {
      @Override
      public void processMouseEvent(MouseEvent me) {
        super.processMouseEvent(me);
        // Only the MOUSE_CLICKED event is tested, so the pressed and released events of the same
        // double click do not fire the button again.
        if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
          _showEntriesBtn.doClick();
        }
      }
    };
    // The sorter wraps the model and listens on the header, so from here on view rows and model
    // rows can differ.
    _sorter = new TableSorter(_archiveTableModel, _archivesTbl.getTableHeader());
    _archivesTbl.setModel(_sorter);
    // Renderers are attached by column index in the model's order: 0 date, 2 bytes, 3 revert
    // revision, 4 filename; column 1, the count, keeps the table's default renderer.
    _archivesTbl.getColumnModel().getColumn(0).setCellRenderer(new DateCellRenderer());
    _archivesTbl.getColumnModel().getColumn(2).setCellRenderer(new BytesCellRenderer());
    _archivesTbl.getColumnModel().getColumn(3).setCellRenderer(new RevertRevisionCellRenderer());
    _archivesTbl.getColumnModel().getColumn(4).setCellRenderer(new FilenameCellRenderer());
    _archivesTbl.getSelectionModel().addListSelectionListener(this);
    _archivesTbl.getColumnModel().getColumn(0).setPreferredWidth(50);
    _archivesTbl.getColumnModel().getColumn(1).setPreferredWidth(40);
    _archivesTbl.getColumnModel().getColumn(2).setPreferredWidth(40);
    _archivesTbl.getColumnModel().getColumn(3).setPreferredWidth(40);
    // With single selection, getSelectedRow identifies the one archive every action works on.
    _archivesTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    _showEntriesBtn = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.archive.ActionShowEntries"));
    _showEntriesBtn.setOpaque(false);
    _showEntriesBtn.addActionListener(this);
    // Stays disabled until a row is selected and loading has ended, which valueChanged and
    // setLoading check.
    _showEntriesBtn.setEnabled(false);

    _installArchiveBtn = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.archive.ActionInstallArchive"));
    _installArchiveBtn.setOpaque(false);
    _installArchiveBtn.addActionListener(this);
    _installArchiveBtn.setEnabled(false);

    // The search buttons need no selection, so they start enabled and only setLoading turns them
    // off.
    _searchIdBtn = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.archive.ActionSearchId"));
    _searchIdBtn.setOpaque(false);
    _searchIdBtn.addActionListener(this);

    _searchUidBtn = new FsButton(_host.getResourceBundle().getString("fs-resource.fs.admin.archive.ActionSearchUid"));
    _searchUidBtn.setOpaque(false);
    _searchUidBtn.addActionListener(this);

    final JPanel btnPanel = new JPanel();
    btnPanel.setOpaque(false);
    btnPanel.add(_showEntriesBtn);
    btnPanel.add(_installArchiveBtn);
    btnPanel.add(_searchIdBtn);
    btnPanel.add(_searchUidBtn);

    final ImageIcon icon = IconLibrary.loaderProgress;
    _loader = new JLabel();
    // The label is sized to the spinner icon so the layout does not shift when setLoading sets or
    // clears the icon.
    _loader.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

    final JPanel southPanel = new JPanel(new BorderLayout());
    southPanel.setOpaque(false);
    southPanel.add(_loader, BorderLayout.WEST);
    southPanel.add(btnPanel, BorderLayout.CENTER);
    southPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

    contentPane.add(new JScrollPane(_archivesTbl), BorderLayout.CENTER);
    contentPane.add(southPanel, BorderLayout.SOUTH);
    contentPane.setPreferredSize(new Dimension(640, 240));
    pack();

    // Reading starts only after the table is built and packed; rows then appear as they are read.
    _archiveTableModel.startLoading();
    GuiUtil.centerWindow(this, null);
  }

  @Override
  public void valueChanged(final ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      _showEntriesBtn.setEnabled(!_isLoading && _archivesTbl.getSelectedRow() != -1);
      if (!_isLoading && _archivesTbl.getSelectedRow() != -1) {
        final int index = _archivesTbl.getSelectedRow();
        final ArchiveDTO archive = _archiveTableModel.getArchive(_sorter.modelIndex(index));
        _installArchiveBtn.setEnabled(archive.getFileExists());
      } else {
        _installArchiveBtn.setEnabled(false);
      }
    }
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final Thread thread = new Thread() {
      @Override
      public void run() {
        try {
          String title = null;
          InputStream entryInputStream = null;
          InputStream entityInputStream = null;
          InputStream revisionInputStream = null;
          if (e.getSource() == _showEntriesBtn) {
            // The view row is mapped through the sorter before looking up the archive in the
            // model.
            final int index = _archivesTbl.getSelectedRow();
            final ArchiveDTO archive = _archiveTableModel.getArchive(_sorter.modelIndex(index));
            setLoading(true);
            entryInputStream = _archiveManager.getElementEntries(_projectId, archive.getId());
            entityInputStream = _archiveManager.getEntityEntries(_projectId, archive.getId());
            revisionInputStream = _archiveManager.getRevisionEntries(_projectId, archive.getId());
            title = _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntries") + " - " + archive.getFilename();
          } else if (e.getSource() == _installArchiveBtn) {
            final int index = _archivesTbl.getSelectedRow();
            final ArchiveDTO archive = _archiveTableModel.getArchive(_sorter.modelIndex(index));
            setLoading(true);
            // Installation is keyed by the archive's revert revision id and filename rather than
            // by its id.
            _archiveManager.installArchive(_projectId, archive.getRevertRevisionId(), archive.getFilename());
            setLoading(false);
            CMSDialog.showInfoDialog(_host.getResourceBundle().getString("fs-resource.fs.admin.archive.InstallArchive.Result", archive.getFilename()));
          } else if (e.getSource() == _searchIdBtn) {
            // Input is limited to the digit characters given as the last argument before it
            // reaches Long.parseLong.
            final RestrictedTextInputDialog idDialog = new RestrictedTextInputDialog(_host.getMasterFrame(),
                25,
                _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Id"),
                _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ActionSearchId"),
                null,
                "0123456789");

            final String result = idDialog.getResult();
            if (result != null) {
              setLoading(true);
              entryInputStream = _archiveManager.getElementEntriesById(_projectId, Long.parseLong(result));
              title = _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntries") + " - " + result;
            }
          } else if (e.getSource() == _searchUidBtn) {
            // Allowed characters for a UID are ASCII letters, digits and underscore.
            final RestrictedTextInputDialog idDialog = new RestrictedTextInputDialog(_host.getMasterFrame(),
                25,
                _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Uid"),
                _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ActionSearchUid"),
                null,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");

            final String result = idDialog.getResult();
            if (result != null) {
              setLoading(true);
              entryInputStream = _archiveManager.getElementEntriesByUid(_projectId, result);
              title = _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntries") + " - " + result;
            }
          }
          if (entryInputStream != null) {
            // Loading is cleared before the entries dialog is shown so the buttons are restored
            // while it is open.
            setLoading(false);
            final ElementEntryDialog dialog = new ElementEntryDialog(_host, _projectId, title, entryInputStream, entityInputStream, revisionInputStream);
            dialog.setVisible(true);
          }
        } catch (IOException e) {
          // The IOException is rethrown unchecked and ends this worker thread; the finally block
          // still clears the loading state.
          throw new IllegalStateException("Error loading entries - " + e, e);
        } finally {
          // Runs on every path, including a cancelled search and a failure, so the buttons never
          // stay disabled; after install and after opening entries it simply repeats the earlier
          // clear.
          setLoading(false);
        }
      }
    };
    thread.start();
  }

  /**
   * The flag is set at once on the calling thread, while the Swing updates are queued; the queued
   * runnable reads the flag when it runs, so after several quick calls each queued update applies
   * the latest value.
   */
  private void setLoading(final boolean loading) {
    _isLoading = loading;
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _showEntriesBtn.setEnabled(!_isLoading && _archivesTbl.getSelectedRow() != -1);
        _searchIdBtn.setEnabled(!_isLoading);
        _searchUidBtn.setEnabled(!_isLoading);
        _loader.setIcon(_isLoading ? IconLibrary.loaderProgress : null);
        if (!_isLoading && _archivesTbl.getSelectedRow() != -1) {
          final int index = _archivesTbl.getSelectedRow();
          final ArchiveDTO archive = _archiveTableModel.getArchive(_sorter.modelIndex(index));
          _installArchiveBtn.setEnabled(archive.getFileExists());
        } else {
          _installArchiveBtn.setEnabled(false);
        }
      }
    });
  }

  /**
   * Table model that fills itself from the object stream on a background thread; additions, row
   * count and cell reads synchronize on the list because the reader thread appends while the event
   * thread paints.
   */
  private class ArchiveTableModel extends AbstractTableModel implements Runnable {
    private final List<ArchiveDTO> _archives;
    private final ObjectInputStream _oin;

    /**
     * The leading long is cast to int and used only as the list's initial capacity; the real
     * number of rows comes from the records actually read.
     */
    private ArchiveTableModel(final InputStream entryInputStream) throws IOException {
      _oin = new ObjectInputStream(entryInputStream);
      final int count = (int) _oin.readLong();
      _archives = new ArrayList<ArchiveDTO>(count);
    }

    public void startLoading() {
      new Thread(this).start();
    }

    @Override
    public void run() {
      // Loading stays set for the whole read, so the buttons remain disabled until every record is
      // in.
      setLoading(true);
      int i = 0;
      try {
        // A null object marks the end of the records; a stream that ends without one raises
        // EOFException, which the catch below wraps and rethrows.
        while (true) {
          final ArchiveDTO archive = (ArchiveDTO) _oin.readObject();
          if (archive == null) {
            break;
          }
          synchronized (_archives) {
            _archives.add(archive);
          }
          // The counter is copied for the runnable; it equals the new row's list index because
          // each record is appended in order, e.g. the third record read becomes row 2.
          final int row = i;
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              fireTableRowsInserted(row, row);
            }
          });
          i++;
        }
      } catch (Exception e) {
        throw new IOError("Error reading objects - " + e, e);
      } finally {
        // The stream is closed and loading cleared whether reading finished or failed; a failure
        // on close is ignored.
        try {
          _oin.close();
        } catch (IOException ignored) {
        }
        setLoading(false);
      }
    }

    public ArchiveDTO getArchive(final int row) {
      return _archives.get(row);
    }

    @Override
    public int getRowCount() {
      synchronized (_archives) {
        return _archives.size();
      }
    }

    @Override
    public int getColumnCount() {
      // Five columns, matching the cases in getColumnName and the renderers set in the dialog's
      // constructor.
      return 5;
    }

    @Override
    public String getColumnName(final int column) {
      switch (column) {
        case 0:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.TableDate");
        case 1:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.TableCount");
        case 2:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.TableBytes");
        case 3:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevertRevision");
        case 4:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.TableFilename");
      }
      return "?";
    }

    @Override
    public Class<?> getColumnClass(final int column) {
      // Only the filename column holds text; every other column is reported as Long.
      if (column == 4) {
        return String.class;
      }
      return Long.class;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      ArchiveDTO archive;
      synchronized (_archives) {
        // A row at or past the current size yields placeholder values instead of an exception: an
        // empty string in column 3 and 0L in every other column.
        if (row < _archives.size()) {
          archive = _archives.get(row);
        } else {
          archive = null;
        }
      }
      if (archive == null) {
        if (column == 3) {
          return "";
        }
        return 0L;
      }
      switch (column) {
        case 0:
          return archive.getCreationTime();
        case 1:
          return archive.getEntryCount();
        case 2:
          return archive.getByteCount();
        case 3:
          return archive.getRevertRevisionId();
        case 4:
          return archive.getFilename();
      }
      return null;
    }
  }

  /**
   * Renders a creation time given in milliseconds as day, month, year, hours and minutes.
   */
  private static class DateCellRenderer extends DefaultTableCellRenderer {
    private final SimpleDateFormat _sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The value is unboxed from Long into a Date, so column 0 must hold epoch milliseconds.
      label.setText(_sdf.format(new Date((Long) value)));
      return label;
    }
  }
  private static class BytesCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The byte count is shown as a human-readable size from StringUtil and right-aligned like a
      // number.
      label.setText(StringUtil.getHumanReadableSize((Long) value, StringUtil.SizeUnit.DYNAMIC, true, 2));
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      return label;
    }
  }
  private static class RevertRevisionCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      final String text;
      final Long revertRevisionId = (Long) value;
      // Only ids of 1 or more are shown: 17 shows as "17", while null, 0 or a negative value leave
      // the cell empty.
      if (revertRevisionId != null && revertRevisionId >= 1L) {
        text = String.valueOf(revertRevisionId);
      } else {
        text = "";
      }
      // The superclass still sets the selection colours and border; only the text and alignment
      // are replaced afterwards.
      final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      label.setText(text);
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      return label;
    }
  }
  /**
   * An inner class rather than a static one, because it needs the dialog's model and sorter to
   * find each row's archive.
   */
  private class FilenameCellRenderer extends DefaultTableCellRenderer {
    private final Color _foreground;

    private FilenameCellRenderer() {
      // The renderer's colour at construction serves as the normal colour; archives whose file is
      // missing are drawn in light grey.
      _foreground = getForeground();
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The renderer gets a view row, so it is mapped through the sorter to find the archive
      // actually shown there.
      final ArchiveDTO archive = _archiveTableModel.getArchive(_sorter.modelIndex(row));
      if (archive.getFileExists()) {
        label.setForeground(_foreground);
      } else {
        label.setForeground(Color.lightGray);
      }
      return label;
    }
  }
}
