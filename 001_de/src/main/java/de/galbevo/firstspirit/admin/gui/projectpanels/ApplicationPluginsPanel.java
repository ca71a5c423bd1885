/*
 * Admin project panel that lets an administrator limit which restrictable application plugins a
 * project may use. The constructor collects the restrictable plugins from the module agent, sorts
 * them by display name and indexes them by identifier, then reads the current "check allowed" flag
 * and allowed-identifier list from the config container. initPanel builds a checkbox plus a
 * two-column table whose model and listeners edit _checkAllowed and _allowed in place. Nothing
 * reaches the container until save copies both fields back, so edits made before save are
 * discarded if it is never called.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.server.application.ApplicationPlugin;
import de.galbevo.firstspirit.server.application.ApplicationPluginConfiguration;
import de.galbevo.firstspirit.server.module.ModuleUtil;
import de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class ApplicationPluginsPanel extends PanelProvider {

  /**
   * Holds only restrictable plugins, sorted case-insensitively by display name; this order fixes
   * the table's trailing rows.
   */
  private final List<ComponentDescriptor> _plugins;
  /**
   * Identifier-to-descriptor lookup used by the table's name column; a later descriptor with the
   * same identifier replaces an earlier one.
   */
  private final Map<String, ComponentDescriptor> _id2plugin;

  private final ApplicationConfigContainer _applicationConfigContainer;
  private final LocalizationAgent _localizationAgent;

  /**
   * Null means no explicit list: every row then shows as allowed, and the first checkbox edit
   * turns it into a real list built from the table rows.
   */
  private List<String> _allowed;
  private boolean _checkAllowed;

  /**
   * Creates a panel for managing the application plugins configuration.
   *
   * @param applicationConfigContainer the {@link ApplicationConfigContainer}
   * @param broker                     the {@link SpecialistsBroker}
   */
  public ApplicationPluginsPanel(final ApplicationConfigContainer applicationConfigContainer, final SpecialistsBroker broker) {
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    _applicationConfigContainer = applicationConfigContainer;

    _plugins = new ArrayList<>();
    final ModuleAgent moduleAgent = broker.requireSpecialist(ModuleAgent.TYPE);
    final Collection<ComponentDescriptor> components = moduleAgent.getComponents(ApplicationPlugin.class);
    for (final ComponentDescriptor component : components) {
      final ApplicationPluginConfiguration configuration = ApplicationPluginConfiguration.from(component);
      // Plugins that are not restrictable never get a row, so they cannot be disallowed here.
      if (configuration.isRestrictable()) {
        _plugins.add(component);
      }
    }
    Collections.sort(_plugins, new DescriptorComparator());

    _id2plugin = new HashMap<>();
    for (final ComponentDescriptor entry : _plugins) {
      _id2plugin.put(ModuleUtil.getComponentIdentifier(entry), entry);
    }

    _checkAllowed = _applicationConfigContainer.checkAllowedApplications();
    _allowed = _applicationConfigContainer.getAllowedApplications();
  }

  @Override
  protected void initPanel() {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);
    final JCheckBox check = new JCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.admin_ProjectApplicationPluginsCheck"));
    check.setOpaque(false);
    check.setSelected(_checkAllowed);
    // Keeps the field in step with the checkbox by re-reading isSelected on every change event,
    // since save reads the field, not the checkbox.
    check.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        _checkAllowed = check.isSelected();
      }
    });
    panel.add(check, BorderLayout.NORTH);

    // Stored identifiers come first, then each installed plugin is removed and re-appended so it
    // appears once, in sorted order; e.g. stored [b, x] with plugins [a, b] gives [b, x] -> [b, x,
    // a] -> [x, a, b].
    final List<String> list = new ArrayList<>();
    if (_allowed != null) {
      list.addAll(_allowed);
    }
    for (final ComponentDescriptor entry : _plugins) {
      final String identifier = ModuleUtil.getComponentIdentifier(entry);
      list.remove(identifier);
      list.add(identifier);
    }

    final AllowedApplicationsModel allowedModel = new AllowedApplicationsModel();
    allowedModel.setList(list);

    final JTable allowedTable = new JTable(allowedModel);

    // While the check is off the table is disabled and grayed, which also blocks editing of the
    // Allowed column.
    allowedTable.setEnabled(_checkAllowed);
    allowedTable.setForeground(check.isSelected() ? Color.BLACK : Color.GRAY);

    check.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Clearing the selection first avoids leaving a highlighted row in a table that just
        // became disabled.
        allowedTable.clearSelection();
        allowedTable.setEnabled(check.isSelected());
        allowedTable.setForeground(check.isSelected() ? Color.BLACK : Color.GRAY);
      }
    });

    final JPanel allowedPanel = new JPanel(new BorderLayout());
    allowedPanel.setBorder(BorderFactory.createTitledBorder(_localizationAgent.getMessage("de.galbevo.firstspirit.admin_ProjectApplicationPluginsAllowed")));
    allowedPanel.setOpaque(false);
    allowedPanel.add(new WheelingScrollPane(allowedTable), BorderLayout.CENTER);
    panel.add(allowedPanel, BorderLayout.CENTER);

    // Publishes the built panel through the inherited field that the panel provider hands out.
    _component = panel;
  }

  /**
   * Saves the changes to the {@link ApplicationConfigContainer} passed to the constructor.
   */
  public void save() {
    // Passes the very list the table edited, or null when the stored list was null and no row was
    // edited.
    _applicationConfigContainer.setCheckAllowedApplications(_checkAllowed);
    _applicationConfigContainer.setAllowedApplications(_allowed);
  }

  // HELPER ===========================================================================================================

  private static class DescriptorComparator implements Comparator<ComponentDescriptor> {
    @Override
    public int compare(ComponentDescriptor c1, ComponentDescriptor c2) {
      return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
    }
  }

  /**
   * Non-static inner class so it can read _id2plugin and read and replace the outer _allowed list.
   */
  private class AllowedApplicationsModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private static final int COLUMN_NAME = 0;
    private static final int COLUMN_ALLOW = 1;

    private List<String> _list = new ArrayList<>();

    public void setList(final List<String> list) {
      // Copies the given list, so later changes to the caller's list do not alter the rows.
      _list = new ArrayList<>(list);
      fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
      if (_list != null) {
        return _list.size();
      }

      return 0;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      if (row < 0 || row >= _list.size()) {
        return null;
      }

      final String identifier = _list.get(row);
      if (column == COLUMN_NAME) {
        // Identifiers from the stored list with no installed plugin have no descriptor and are
        // shown as the raw identifier.
        final ComponentDescriptor descriptor = _id2plugin.get(identifier);
        if (descriptor != null) {
          return descriptor.getDisplayName();
        } else {
          return identifier;
        }
      } else if (column == COLUMN_ALLOW) {
        // A null allowed list is read as everything allowed.
        return _allowed == null || _allowed.contains(identifier);
      }

      return null;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      return column == COLUMN_ALLOW;
    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {
      if (row < 0 || row >= _list.size()) {
        return;
      }

      final String identifier = _list.get(row);
      if (column == COLUMN_ALLOW) {
        // Materializes the list from all current rows before applying this edit, e.g. rows [x, a,
        // b] with a null list, then unchecking a, gives [x, a, b] and then [x, b].
        if (_allowed == null) {
          _allowed = new ArrayList<>(_list);
        }
        // Only Boolean.TRUE counts as checked; the contains test keeps identifiers from being
        // added twice.
        if (Boolean.TRUE.equals(value)) {
          if (!_allowed.contains(identifier)) {
            _allowed.add(identifier);
          }
        } else {
          _allowed.remove(identifier);
        }
      }
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public String getColumnName(int column) {
      if (column == COLUMN_NAME) {
        return "Application";
      } else if (column == COLUMN_ALLOW) {
        return "Allowed";
      }

      return "???";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // Declaring Boolean for the Allowed column makes JTable use its default checkbox renderer
      // and editor there.
      if (columnIndex == COLUMN_NAME) {
        return String.class;
      } else if (columnIndex == COLUMN_ALLOW) {
        return Boolean.class;
      }

      return Object.class;
    }
  }

}
