/*
 * Builds a read-only, sortable, single-selection table of the packages a PackageManager reports
 * for a project, with a title and a refresh button, and forwards selection changes and
 * double-clicks to a PackageSelectionListener. The fetched list in _packages is shared with
 * PackagesTableModel. A TableSorter sits between the model and the JTable, so view rows must be
 * mapped to model rows through the sorter before indexing _packages. The refresh button asks the
 * service to refresh, then reloads the list and fires a table change.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.ui.BgrdPanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

class ChoosePackagePanel extends BgrdPanel {
  private final Project _project;
  private final PackageManager _packageService;
  private final PackageSelectionListener _listener;
  private PackagesTableModel _tableModel;
  private JTable _table;
  private TableSorter _sorter;
  private List<Package> _packages;
  private LocalizationAgent _localizationAgent;

  ChoosePackagePanel(SpecialistsBroker broker, Project project,
                     PackageManager packageService,
                     String titleString, final PackageSelectionListener listener) {
    _project = project;
    _packageService = packageService;
    _listener = listener;
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

    // The list must exist before the table model is built from it below.
    _updatePackages();

    JPanel titlePanel = new JPanel(new BorderLayout(0, 0));
    JLabel label = new JLabel(titleString);
    label.setFont(label.getFont().deriveFont(Font.BOLD, 13.0f));
    titlePanel.add(label, BorderLayout.WEST);

    AbstractAction refreshAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        _packageService.refresh();
        updatePackages();
      }
    };
    refreshAction.putValue(
        AbstractAction.SHORT_DESCRIPTION,
        _localizationAgent.getMessage("de.galbevo.firstspirit.client.Toolbar.tooltip.refresh"));
    JButton refresh = new JButton(refreshAction);
    refresh.setContentAreaFilled(false);
    refresh.setText(null);
    refresh.setIcon(IconLibrary.Toolbar_Refresh_Normal);
    refresh.setRolloverIcon(IconLibrary.Toolbar_Refresh_MouseOver);
    refresh.setBorder(null);
    refresh.setBorderPainted(false);
    refresh.setOpaque(false);

    titlePanel.add(refresh, BorderLayout.EAST);
    titlePanel.add(new JLabel(" "), BorderLayout.SOUTH);
    titlePanel.setOpaque(false);

    add(titlePanel, BorderLayout.NORTH);

    _tableModel = new PackagesTableModel(_packages);
    _sorter = new TableSorter(_tableModel);
    // String columns sort case-insensitively by toString: "alpha" comes before "Beta", whereas
    // plain compareTo would put "Beta" first because 'B' sorts before 'a'.
    _sorter
        .setColumnComparator(String.class, new Comparator() {
          public int compare(Object o1, Object o2) {
            return o1.toString().compareToIgnoreCase(o2.toString());
          }
        });
    // Sets the initial sorting status on column 0, the package name.
    _sorter.setSortingStatus(0, 1);

    _table = new JTable(_sorter) {
      // super runs first, so the click has already changed the selection. Requiring MOUSE_CLICKED
      // as well as a count of 2 fires the listener once, and not also on the pressed and released
      // events of the second click, which carry the same count. With no row selected the listener
      // gets null.
      public void processMouseEvent(MouseEvent me) {
        super.processMouseEvent(me);

        if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
          listener.selected(getSelectedPackage());
        }
      }
    };
    Renderer.setDefaultRenderer(_table);
    // Single selection keeps getSelectedPackage unambiguous, since it reads one selected row.
    ListSelectionModel selModel = new DefaultListSelectionModel();
    selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _table.setSelectionModel(selModel);
    _table.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          // This fires for every selection event, so the listener also receives null when the
          // selection is cleared.
          public void valueChanged(ListSelectionEvent e) {
            _listener.selectionChanged(getSelectedPackage());
          }
        });
    _table.getTableHeader().setReorderingAllowed(false);
    _sorter.setTableHeader(_table.getTableHeader());

    TableColumn column = _table.getColumnModel().getColumn(0);
    column.setMinWidth(120);
    column.setPreferredWidth(120);

    // The type and availability columns are fixed at 65 pixels by equal minimum, preferred and
    // maximum widths.
    column = _table.getColumnModel().getColumn(1);
    column.setMinWidth(65);
    column.setPreferredWidth(65);
    column.setMaxWidth(65);
    _table.getTableHeader().setResizingColumn(column);

    column = _table.getColumnModel().getColumn(2);
    column.setMinWidth(65);
    column.setPreferredWidth(65);
    column.setMaxWidth(65);
    _table.getTableHeader().setResizingColumn(column);

    JScrollPane scroll = new JScrollPane(_table);
    scroll.createHorizontalScrollBar();
    scroll.setOpaque(false);
    scroll.setBorder(BorderFactory.createEtchedBorder());

    add(scroll, BorderLayout.CENTER);

    // Fetches the list again and fires a data change so the sorter and table show the loaded rows.
    updatePackages();
  }

  /**
   * Converts the selected view row to a model row through the sorter, then reads that index in
   * _packages, the list the model also displays. Returns null when no row is selected.
   */
  private Package getSelectedPackage() {
    int index = _table.getSelectedRow();
    if (index == -1) {
      return null;
    }

    int modelIndex = _sorter.modelIndex(index);
    return _packages.get(modelIndex);
  }

  /**
   * Searches _packages for a matching id and selects its view row. If no id matches, index stays 0
   * and the package in model row 0 is selected. A null toSelect throws NullPointerException once
   * the list is not empty.
   */
  public void selectPackage(Package toSelect) {
    int index = 0;
    for (int i = 0; i < _packages.size(); i++) {
      Package pck = _packages.get(i);
      if (pck.getId() == toSelect.getId()) {
        index = i;
        break;
      }
    }
    index = _sorter.viewIndex(index);

    _table.getSelectionModel().setSelectionInterval(index, index);
  }

  /**
   * Replaces both the panel's list and the model's list with the new fetch, so getSelectedPackage
   * and the table keep indexing the same list.
   */
  public void updatePackages() {
    _updatePackages();
    _tableModel.setPackages(_packages);
  }

  private void _updatePackages() {
    // Copies the service's result into a new ArrayList, so each reload gives the panel and the
    // model a fresh list.
    _packages = new ArrayList<Package>(_packageService.getPackages(_project));
  }

  /**
   * selectionChanged receives each selection change; selected receives the package under a
   * double-click.
   */
  public interface PackageSelectionListener {
    void selectionChanged(Package selected);

    void selected(Package selected);
  }

  /**
   * Read-only model of four columns over the shared package list: name, localized type,
   * availability as a Boolean, and comment. Columns out of range give "???".
   */
  private class PackagesTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 0L;
    private List _packages;

    public PackagesTableModel(List packages) {
      _packages = packages;
    }

    public void setPackages(List packages) {
      _packages = packages;
      // Tells the table and sorter that every row may have changed, so the view is rebuilt from
      // the new list.
      fireTableDataChanged();
    }

    public int getColumnCount() {
      return 4;
    }

    public int getRowCount() {
      return _packages.size();
    }

    public Class<?> getColumnClass(int index) {
      if (index == 2) {
        return Boolean.class; // use checkbox renderer
      } else {
        return String.class;
      }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      Package pack = (Package) _packages.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return pack.getName();
        case 1:
          int type = pack.getType();
          // A content package shows the content label and a template package the template label;
          // any other value shows "unknown".
          if (type == Package.CONTENT_PACKAGE) {
            return _localizationAgent.getMessage(
                "firstspirit.gui.client.packagepool.PackageDialog.ContentTypeLabel");
          } else if (type == Package.TEMPLATE_PACKAGE) {
            return _localizationAgent.getMessage(
                "firstspirit.gui.client.packagepool.PackageDialog.TemplateTypeLabel");
          }
          return "unknown";
        case 2:
          return pack.isAvailable();
        case 3:
          return pack.getComment();
        default:
          return "???";
      }
    }

    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return _localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.Package");
        case 1:
          return _localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.Type");
        case 2:
          return _localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.Available");
        case 3:
          return _localizationAgent.getMessage("firstspirit.gui.client.packagepool.PackageDialog.Comment");
        default:
          return "???";
      }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }
  }

}
