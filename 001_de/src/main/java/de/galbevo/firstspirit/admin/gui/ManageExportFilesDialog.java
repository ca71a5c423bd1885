/*
 * Shows a modal table of the server's project export files and lets the user delete a selection of
 * them. The constructor loads the list once via refreshExportFiles and hands that list to
 * ExportFileTableModel, which a TableSorter wraps so the JTable shows sorted rows. Because sorting
 * reorders rows, every table row must be mapped back through _sorter.modelIndex before indexing
 * _exportFiles. After a delete, the list is reloaded and the new list is passed back to the model
 * so the table redraws. getResult sizes, centers and shows the dialog.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.DateRenderer;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ManageExportFilesDialog extends SelfDisposingDialog {

  /**
   * Wraps the model; view row numbers differ from model row numbers once sorted.
   */
  final TableSorter _sorter;
  final JTable _table;
  private JDialog _owner;
  private FsButton _delete;
  /**
   * Shared with the table model: _exportFiles and the model's list must refer to the same entries,
   * or modelIndex lookups in the delete handler would pick the wrong file.
   */
  private List<ExportFile> _exportFiles;

  /**
   * Creates a new dialog for managing the export files.
   *
   * @param host  The gui host of the first spirit client.
   * @param owner The parent dialog.
   */
  public ManageExportFilesDialog(final GuiHost host, JDialog owner) {
    // The third argument makes the dialog modal.
    super(owner, host.getResourceBundle().getString("fs-resource.fs.admin.gui.ManageExportFilesDialog_Title"), true);

    _owner = owner;

    // Create Main Panel
    JPanel contentPanel = new BgrdPanel(new BorderLayout());
    setContentPane(contentPanel);

    JButton closeButton = new FsButton(host.getResourceBundle().getString("global_Close"));
    closeButton.setOpaque(false);

    // Must run before the model is built, because the model takes _exportFiles as it stands here;
    // on an IOException the list stays empty and the table starts with no rows.
    refreshExportFiles(host);

    final ExportFileTableModel tableModel = new ExportFileTableModel(host, _exportFiles);
    _sorter = new TableSorter(tableModel);

    _table = new JTable(_sorter);
    _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    _table.setDefaultRenderer(Date.class, new DateRenderer());
    // Chosen for cells whose column class is FileSizeHelper; the label text comes from
    // FileSizeHelper.toString, so the cell shows the readable size while sorting uses the byte
    // count.
    _table.setDefaultRenderer(FileSizeHelper.class, new DefaultTableCellRenderer() {

      public Component getTableCellRendererComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column) {
        // column is a view index; it equals the model index here because column reordering is
        // switched off below, so column 2 is always the size column and is right-aligned.
        Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        ((JLabel) renderer).setHorizontalAlignment(column == 2 ?
            SwingConstants.TRAILING : SwingConstants.LEADING);
        return renderer;
      }
    });
    // Keeps view and model column indexes equal, which the renderer's column == 2 check relies on.
    _table.getTableHeader().setReorderingAllowed(false);
    _table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // No selection change can happen before _delete is assigned further down, so the field is set
    // whenever this listener runs.
    _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        int[] selectedRows = _table.getSelectedRows();
        _delete.setEnabled(selectedRows != null && selectedRows.length > 0);
      }
    });
    _sorter.setTableHeader(_table.getTableHeader());
    // Requests ascending order on the project column and descending order on the date column.
    _sorter.setSortingStatus(0, TableSorter.ASCENDING);
    _sorter.setSortingStatus(1, TableSorter.DESCENDING);

    _table.getColumnModel().getColumn(0).setPreferredWidth(130); // ProjectName
    _table.getColumnModel().getColumn(1).setPreferredWidth(120); // Date
    _table.getColumnModel().getColumn(2).setPreferredWidth(85); // Größe
    _table.getColumnModel().getColumn(3).setPreferredWidth(85); // ExportType
    _table.getColumnModel().getColumn(4).setPreferredWidth(280); // FileName
    JScrollPane scroll = new JScrollPane(_table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroll.createHorizontalScrollBar();
    scroll.setOpaque(false);
    scroll.setBorder(BorderFactory.createEtchedBorder());
    contentPanel.add(scroll, BorderLayout.CENTER);

    // Panel für Lösch-Button
    JPanel tableButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    tableButtons.setOpaque(false);

    final String bundleDelete = host.getResourceBundle().getString("fs-resource.fs.admin.gui.ManageExportFilesDialog_DeleteButton");
    _delete = new FsButton(bundleDelete);
    _delete.setEnabled(false);
    _delete.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        StringBuilder toDelete = new StringBuilder();

        // Row indexes are taken once and reused after the confirmation, so both loops act on the
        // same selection.
        int[] selectedRows = _table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
          // Converts the view row to the model row; without modelIndex a sorted table would name
          // and delete the wrong file.
          ExportFile exportFile = _exportFiles.get(_sorter.modelIndex(selectedRows[i]));
          toDelete.append("* ");
          toDelete.append(exportFile.getName());
          toDelete.append("\n");
        }

        int result = CMSDialog.showYesNoCancelDialog(
            bundleDelete,
            host.getResourceBundle().getString("fs-resource.fs.admin.gui.ManageExportFilesDialog_MessageYesNoCancel", toDelete.toString()));

        // -2 is the "yes" answer of the CMSDialog
        if (result == CMSDialog.YES) {
          List<ExportFile> notDeletedExportFiles = new ArrayList<ExportFile>();

          // Each file is deleted on its own, so one failure does not stop the rest; failures are
          // collected for a single report.
          for (int i = 0; i < selectedRows.length; i++) {
            ExportFile exportFile = _exportFiles.get(_sorter.modelIndex(selectedRows[i]));
            try {
              // A missing connection makes requireNonNull throw a NullPointerException, which the
              // RuntimeException branch catches, so the file is listed as not deleted.
              Connection connection = Objects.requireNonNull(host.getConnection());
              AdminService adminService = connection.getService(AdminService.class);
              adminService.getProjectStorage().deleteExportFile(exportFile);
            } catch (RuntimeException exception) {
              Logging.logError(exception.getMessage(), exception, ManageExportFilesDialog.class);
              notDeletedExportFiles.add(exportFile);
            } catch (FileNotFoundException exception) {
              Logging.logError(exception.getMessage(), exception, ManageExportFilesDialog.class);
              notDeletedExportFiles.add(exportFile);
            }
          }

          if (!notDeletedExportFiles.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (ExportFile exportFile : notDeletedExportFiles) {
              buffer.append("* ");
              buffer.append(exportFile.getName());
              buffer.append("\n");
            }

            CMSDialog.showInfoDialog(
                host.getResourceBundle().getString("fs-resource.fs.admin.gui.ManageExportFilesDialog_MessageError", buffer.toString()));
          } else {
            /**
             * No errors occurred
             */
            // Default mitteilung beim erfolgreichen löschen
            CMSDialog.showInfoDialog(
                host.getResourceBundle().getString("fs-resource.fs.admin.gui.ManageExportFilesDialog_MessageOk"));
          }

          // Reloads from the server even after partial failure, so the table shows what actually
          // remains.
          refreshExportFiles(host);
          // refreshExportFiles replaced _exportFiles with a new list, so the model must be given
          // that list; setExportFiles then fires a data change to redraw.
          tableModel.setExportFiles(_exportFiles);
        }
      }
    });
    _delete.setOpaque(false);
    tableButtons.add(_delete);

    // Panel für Schließen-Button
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setOpaque(false);

    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    buttonPanel.add(closeButton);

    // Panel für Button Container
    JPanel bpContainer = new JPanel(new BorderLayout());
    bpContainer.setOpaque(false);
    bpContainer.add(tableButtons, BorderLayout.WEST);
    bpContainer.add(buttonPanel, BorderLayout.EAST);
    contentPanel.add(bpContainer, BorderLayout.SOUTH);
  }

  /**
   * Starts from an empty list so _exportFiles is never null: if listing throws an IOException, the
   * error is logged and shown and the empty list remains.
   */
  private void refreshExportFiles(GuiHost host) {
    _exportFiles = new ArrayList<ExportFile>();
    try {
      Connection connection = Objects.requireNonNull(host.getConnection());
      AdminService adminService = connection.getService(AdminService.class);
      _exportFiles = adminService.getProjectStorage().listExportFiles();
    } catch (IOException e) {
      Logging.logError(e.getMessage(), e, ManageExportFilesDialog.class);
      CMSDialog.showErrorDialog(this, e.getMessage(), e);
    }
  }

  /**
   * Shows the dialog and returns nothing; because the dialog is modal, setVisible(true) blocks
   * until it is hidden. The fixed 720x420 size replaces whatever size pack chose, and pack still
   * runs first so the components are laid out.
   */
  public void getResult() {
    pack();
    setSize(720, 420);
    GuiUtil.centerComponentOnScreenFromParentComponent(this, _owner);
    setVisible(true);
  }

  /**
   * Serves five fixed columns (project, date, size, type, file name) from a list of ExportFile;
   * rows follow list order, and the sorter on top does the reordering.
   */
  public static class ExportFileTableModel extends AbstractTableModel {

    private static final long serialVersionUID = -4157426952596878312L;

    private GuiHost _host;

    private List<ExportFile> _exportFiles;

    ExportFileTableModel(GuiHost host, List<ExportFile> exportFiles) {
      _host = host;
      _exportFiles = exportFiles;
    }

    @Override
    public int getRowCount() {
      return _exportFiles.size();
    }

    public void setExportFiles(List<ExportFile> exportFiles) {
      _exportFiles = exportFiles;
      fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
      return 5;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // The returned class picks the renderer: Date uses DateRenderer and FileSizeHelper uses the
      // right-aligning renderer set up in the constructor.
      return columnIndex == 1 ? Date.class
          : columnIndex == 2 ? FileSizeHelper.class
          : String.class;
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
        case 0:
          // The header texts come from resource keys under
          // ImportProjectDialog.ChooseExportFileDialog.
          return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ImportProjectDialog.ChooseExportFileDialog_Project");
        case 1:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ImportProjectDialog.ChooseExportFileDialog_Date");
        case 2:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ImportProjectDialog.ChooseExportFileDialog_FileSize");
        case 3:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ImportProjectDialog.ChooseExportFileDialog_ExportType");
        case 4:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.gui.ImportProjectDialog.ChooseExportFileDialog_FileName");
        default:
          return "???";
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      ExportFile exportFile = _exportFiles.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return exportFile.getProjectName();
        case 1:
          Date time = exportFile.getExportDate();
          // The date is compared by reference with the UNKNOWN_EXPORT_DATE constant; a match gives
          // null, so the cell stays empty instead of showing that placeholder date.
          return time == ExportFile.UNKNOWN_EXPORT_DATE ? null : time;
        case 2:
          // Keeps the raw byte length next to its readable text, so a file of 2,000,000 bytes
          // sorts after one of 500,000 bytes no matter how the texts would sort.
          return new FileSizeHelper(exportFile.getLength(), StringUtil.getHumanReadableSize(exportFile.getLength(), StringUtil.SizeUnit.MEGA_BYTE, true, 2));
        case 3:
          // Only ZIP, DIR and TGZ show their enum name; any other type shows "unknown".
          switch (exportFile.getType()) {
            case ZIP:
            case DIR:
            case TGZ:
              return exportFile.getType().name();
            default:
              return "unknown";
          }
        case 4:
          return exportFile.getName();
        default:
          return "???";
      }
    }
  }

  /**
   * Holds a byte count for ordering and a preformatted text for display; instances are built only
   * inside the enclosing class, through the private constructor.
   */
  public static final class FileSizeHelper implements Comparable<FileSizeHelper> {
    private final long _size;
    private final String _humanReadableString;

    private FileSizeHelper(long size, String humanReadableString) {
      _size = size;
      _humanReadableString = humanReadableString;
    }

    public int compareTo(FileSizeHelper o) {
      // Compares explicitly instead of subtracting, because the difference of two longs cast to
      // int could overflow and give the wrong sign.
      return _size < o._size ? -1 :
          _size == o._size ? 0 :
              1;
    }

    @Override
    public String toString() {
      return _humanReadableString;
    }
  }
}
