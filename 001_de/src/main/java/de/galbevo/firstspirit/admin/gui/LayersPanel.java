/*
 * Admin panel that lists database layers in a sortable two-column table of layer name and the
 * projects using it, with add, edit and delete buttons. Each button action goes through the
 * AdminService and then rebuilds the whole table via updateList. A double-click is routed to the
 * edit button, and the row selection enables or disables edit and delete. Deleting a layer first
 * removes it from every project that references it, locking each project while it is changed.
 * initPanel must run before any event handler, because it creates the table, model and buttons
 * they use.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.admin.database.LayerImpl;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.PropertyDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class LayersPanel
    extends PanelProvider
    implements ActionListener, MouseListener, ListSelectionListener
{

  /**
   * Edit and delete are enabled only while a table row is selected; see valueChanged.
   */
  private JButton _add, _edit, _delete;
  private JTable _layerTable;
  private AdminService _adminService;
  private Window _owner;
  private GuiHost _host;

  private LayerTableModel _tableModel;

  /**
   * Passed to Logging as the class reporting the error.
   */
  private static final Class<LayersPanel> LOGGER = LayersPanel.class;

  public LayersPanel(Window owner, AdminService adminService, GuiHost host)
  {
    _host = host;
    _adminService = adminService;
    _owner = owner;
  }

  @Override
  protected void initPanel()
  {
    // _component is the inherited field this method fills with the finished panel.
    _component = new JPanel();
    _component.setOpaque(false);
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    _component.setLayout(new BorderLayout());
    JPanel panel = new JPanel(gbl);
    panel.setOpaque(false);

    _tableModel = new LayerTableModel();
    // The sorter wraps the model and sorts ascending by column 0, the layer name. The table
    // therefore shows view rows, which JTable.getValueAt maps back to model rows.
    TableSorter tableSorter = new TableSorter(_tableModel);
    tableSorter.setSortingStatus(0, TableSorter.ASCENDING);
    _layerTable = new JTable(tableSorter);

    // The model reports String for every column, so both columns use the tooltip renderer.
    _layerTable.setDefaultRenderer(String.class, new ToolTipRenderer());

    tableSorter.setTableHeader(_layerTable.getTableHeader());
    // Filled before the listeners are attached. Each row's LayerModel scans all projects through
    // getLayerUsage.
    updateList();
    _layerTable.addMouseListener(this);
    _layerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _layerTable.getSelectionModel().addListSelectionListener(this);

    _layerTable.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));

    JScrollPane scrollPane = new JScrollPane(_layerTable);
    scrollPane.setOpaque(false);
    // The scroll pane spans the first row and takes all extra space.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = 1;
    gbc.weightx = 100;
    gbc.weighty = 100;
    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(scrollPane, gbc);
    panel.add(scrollPane);

    JPanel Buttons = new JPanel();
    Buttons.setOpaque(false);

    _add = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_databaseDialogAdd"));
    _add.setOpaque(false);
    _add.addActionListener(this);
    Buttons.add(_add);

    _edit = new FsButton(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_databaseDialogEdit"));
    _edit.setOpaque(false);
    _edit.setEnabled(false);
    _edit.addActionListener(this);
    Buttons.add(_edit);

    _delete = new FsButton(
        _host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseDialogDelete"));
    _delete.setOpaque(false);
    _delete.setEnabled(false);
    _delete.addActionListener(this);
    Buttons.add(_delete);

    // Buttons go to the second row, unstretched. gridwidth and insets carry over from the table's
    // constraints.
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbl.setConstraints(Buttons, gbc);
    panel.add(Buttons);

    _component.add(panel, BorderLayout.CENTER);
  }

  /**
   * Dispatches on the event source. Every path ends in updateList, including cancelled dialogs and
   * failed deletes.
   */
  public void actionPerformed(ActionEvent ae)
  {
    if (ae.getSource() == _add) {
      // The name editor gets the existing layer names as forbidden words, is flagged as not empty,
      // and is limited to ASCII letters, digits and underscore.
      Set<String> forbiddenNames = new HashSet<String>();
      for (Layer layer : _adminService.getDatabaseLayers()) {
        forbiddenNames.add(layer.getName());
      }
      PropertyDialog dlg =
          new PropertyDialog(_owner, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_databaseDialogCreate"));
      PropertyDialog.InputComponent c =
          dlg.addEditor("name", _host.getResourceBundle().getString("de.galbevo.firstspirit.admin.prjdb.db_name"),
              PropertyDialog.TEXT);
      c.setProperty("forbidden_words", forbiddenNames);
      c.setProperty("empty", "false");
      c.setProperty("allowed", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789");

      if (dlg.getResult()) {
        String name = dlg.getValue("name").toString();
        // The new layer holds only the name plus default parameters before LayerDialog edits it.
        // It reaches the service only when the dialog reports OK; cancelling discards it.
        LayerImpl newLayer = new LayerImpl(new LayerDTO( name ));
        newLayer.loadDefaultParameters();
        LayerDialog dialog = new LayerDialog(_owner, _adminService, newLayer, _host);

        dialog.setVisible(true);
        if (dialog.isOk()) {
          _adminService.createDatabaseLayer(newLayer);
        }
      }

    } else if (ae.getSource() == _edit) {

      // getSelectedRow is a view index, and JTable.getValueAt maps it through the sorter. The
      // button is enabled only with a selection, so the index is normally not -1.
      String layerName = (String) _layerTable.getValueAt(_layerTable.getSelectedRow(), 0);
      if (layerName != null) {

        // The fetched layer is handed to the dialog and written back to the service only when the
        // dialog reports OK.
        Layer layer = _adminService.getDatabaseLayer(layerName);
        LayerDialog dialog = new LayerDialog(_owner, _adminService, layer, _host);

        dialog.setVisible(true);

        if (dialog.isOk()) {
          _adminService.setDatabaseLayer(layer);
        }
      }

    } else if (ae.getSource() == _delete) {

      String layerName = (String) _layerTable.getValueAt(_layerTable.getSelectedRow(), 0);
      if (layerName != null) {
        // Computed once and used both for the confirmation text and for the cleanup below.
        List<Project> usedProjects = getLayerUsage(layerName);

        StringBuffer message = new StringBuffer();
        message.append("<html>");

        // With users, the message has two paragraphs, the project list and then the confirmation.
        // Without users, it has only the confirmation.
        if (!usedProjects.isEmpty()) {
          StringBuffer projectsSB = new StringBuffer();
          projectsSB.append("<ul>");
          for (Project project : usedProjects) {
            // Project names go through XmlUtilities.normalizeText before being embedded in the
            // HTML list.
            projectsSB.append("<li>").append(XmlUtilities.normalizeText(project.getName())).append(
                "</li>");
          }
          projectsSB.append("</ul>");

          message.append("<p>");
          message.append(
              _host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseConfirmDelete1",
                  projectsSB.toString()));
          message.append("</p>");

          message.append("<p>");
          message.append(_host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseConfirmDelete2",
              layerName));
          message.append("</p>");

        } else {
          message.append("<p>");
          message.append(
              _host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseConfirmDelete2", layerName));
          message.append("</p>");
        }
        message.append("</html>");

        int res = CMSDialog.showYesNoDialog(
            _owner,
            _host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseDialogDelete"),
            message.toString());

        // -2 is the dialog's "yes" result
        if (res == CMSDialog.YES) {
          // One try covers the whole loop and the removal. If any project fails, the layer is not
          // removed, but projects already processed keep their changes.
          try {
            // remove usage
            for (Project project : usedProjects) {
              // The project is locked before it is changed, and unlock sits in finally so the lock
              // is released even if save throws. The layer is removed from both the writable and
              // the read-only lists, because usage counts either.
              try {
                project.lock();
                project.getLayers().remove(layerName);
                project.getReadOnlyLayers().remove(layerName);
                project.save();
              } finally {
                project.unlock();
              }
            }
            // remove layer
            _adminService.removeDatabaseLayer(layerName);

          } catch (Exception e) {
            Logging.logError("error deleting database layer - " + e, e, LOGGER);
            CMSDialog.showErrorDialog(
                _owner,
                _host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseDeleteFailedMsg"), e);
          }
        }
      }
    }
    updateList();
  }


  /**
   * Returns the projects that list the layer in either the writable or the read-only list, in the
   * order the storage returns them.
   */
  private List<Project> getLayerUsage(String layerName)
  {
    List<Project> projects = Arrays.asList(_adminService.getProjectStorage().getProjects(true));

    List<Project> usedProjects = new ArrayList<Project>(projects.size());
    for (Project project : projects) {
      if (project.getLayers().contains(layerName)
          || project.getReadOnlyLayers().contains(layerName)) {
        usedProjects.add(project);
      }
    }
    return usedProjects;
  }

  /**
   * A double-click reuses the edit button's action, so both share one code path.
   */
  public void mouseClicked(MouseEvent e)
  {
    if (e.getClickCount() == 2) {
      _edit.doClick();
    }
  }

  /**
   * The remaining MouseListener methods are required by the interface and intentionally empty.
   */
  public void mousePressed(MouseEvent e)
  {

  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {

  }

  public void mouseExited(MouseEvent e)
  {

  }

  /**
   * Selection changes drive the enabled state of both row actions together.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    if (_layerTable.getSelectedRow() != -1) {
      _edit.setEnabled(true);
      _delete.setEnabled(true);
    } else {
      _edit.setEnabled(false);
      _delete.setEnabled(false);
    }
  }

  /**
   * Replaces every row with fresh data. Project usage is computed when each LayerModel is built,
   * so the projects column is a snapshot until the next updateList.
   */
  private void updateList()
  {
    // get current setup
    List<LayerModel> layerList = new ArrayList<LayerModel>();
    Layer[] layers = _adminService.getDatabaseLayers();
    for (Layer layer : layers) {
      layerList.add(new LayerModel(layer.getName()));
    }
    _tableModel.setLayers(layerList);
  }

  /**
   * One table row: the layer name and a text listing the projects that use it.
   */
  private class LayerModel
  {
    private String _name;
    private StringBuffer _projects;

    private LayerModel(String layerName)
    {
      _name = layerName;
      setProjects();
    }

    public String getName()
    {
      return _name;
    }

    public String getProjects()
    {
      return _projects.toString();
    }

    private void setProjects()
    {
      StringBuffer projects = new StringBuffer();
      List<Project> projectsList = getLayerUsage(_name);
      // Example: projects A, B and C give "A, B, C". No projects give an empty string.
      for (int i = 0; i < projectsList.size(); i++) {
        projects.append(projectsList.get(i).getName());
        if (i < (projectsList.size() - 1)) {
          projects.append(", ");
        }
      }
      _projects = projects;
    }
  }

  private class LayerTableModel
      extends AbstractTableModel
  {

    private List<LayerModel> _layers = new ArrayList<LayerModel>();

    public LayerTableModel()
    {

    }

    /**
     * Guards against a null list passed to setLayers.
     */
    public int getRowCount()
    {
      if (_layers == null) {
        return 0;
      } else {
        return _layers.size();
      }
    }

    public int getColumnCount()
    {
      return 2;
    }

    /**
     * Out-of-range rows and unknown columns yield "" instead of throwing.
     */
    public Object getValueAt(int row, int col)
    {
      if (_layers == null) {
        return "";
      }

      if (row < _layers.size()) {
        LayerModel layer = _layers.get(row);
        switch (col) {
          case 0:
            return layer.getName();
          case 1:
            return layer.getProjects();
        }
      }
      return "";
    }

    public String getColumnName(int col)
    {
      switch (col) {
        case 0:
          return _host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseLayers");
        case 1:
          return _host.getResourceBundle().getString("fs.admin.database.LayersPanel_databaseProjects");
      }
      return "";
    }

    public Class<?> getColumnClass(int columnIndex)
    {
      return String.class;
    }

    /**
     * Keeps the given list itself and notifies listeners, so the sorter and the table refresh.
     */
    public void setLayers(List<LayerModel> layers)
    {
      _layers = layers;
      fireTableDataChanged();
    }
  }

  /**
   * Default table cell renderer that shows tooltips if a text is longer than the column width.
   */
  class ToolTipRenderer
      extends DefaultTableCellRenderer
  {

    /**
     * Set by each render call. JTable prepares the renderer for the cell under the mouse before
     * asking it for a tooltip, so this column matches that cell.
     */
    private int _column;

    /**
     * {@inheritDoc}
     */
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      _column = column;
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    /**
     * {@inheritDoc}
     *
     * @return null, if the column is wider than the text.
     */
    public String getToolTipText(MouseEvent event)
    {
      // Example: for a 120px column, 250px of text gives a plain tooltip and 600px of text gives
      // HTML wrapped at 400px. Text that fits, or empty text, returns null, so no tooltip is
      // shown.
      String text = getText();
      if (text != null && !text.isEmpty()) {
        final TableColumnModel columnModel = _layerTable.getColumnModel();
        final int width = columnModel.getColumn(_column).getWidth();
        final int preferred = getPreferredSize().width;
        if (preferred > width) {
          final int maxWidth = 400;
          if (preferred > maxWidth) {
            // tooltips should wrap them self
            return "<html><div style='width:" + maxWidth + "px;'>" + text + "</div>";
          } else {
            return text;
          }
        }
      }
      return null;
    }
  }
}
