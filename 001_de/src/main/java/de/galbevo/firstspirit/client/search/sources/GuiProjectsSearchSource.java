/*
 * Offers the local project and the configured remote projects as selectable search sources, each
 * shown as a checkbox in a titled, collapsible panel. Each checkbox action keeps _localProject and
 * the set of checked remote configurations in step with the boxes. It also reports every change to
 * the selection callbacks as an old/new value pair, with null on one side for an addition or a
 * removal. The panel is built lazily by getComponent; before that, only the local project, chosen
 * in the constructor, is selected. The same selection is exposed through
 * SearchOperationConfigurationProvider, and an inactive event from the panel's title bar clears
 * it.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.search.ResultLimitFilter;
import de.galbevo.firstspirit.client.search.SearchOperationConfigurationProvider;
import de.galbevo.firstspirit.client.search.TitleBar;
import de.galbevo.firstspirit.client.search.TitledPanel;
import de.galbevo.firstspirit.client.search.sources.GuiSearchSources.GuiSearchSourceValue;
import de.galbevo.firstspirit.client.search.sources.GuiSearchSources.GuiSearchSourceValueImpl;
import de.galbevo.firstspirit.manager.SearchSettings;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This class provides {@link de.galbevo.firstspirit.access.project.Project}s for search.
 */
public class GuiProjectsSearchSource extends AbstractGuiSearchSource implements SearchOperationConfigurationProvider, PropertyChangeListener {
  /**
   * Key under which GuiSearchSources registers this source, also passed to the superclass as its
   * uid.
   */
  static final String UID = "projects_search_source";

  /**
   * Remote configurations whose boxes are currently checked, handed out read-only by
   * getRemoteProjectConfigurations.
   */
  private final Set<RemoteProjectConfiguration> _remoteProjectConfigurations;
  private JComponent _component;
  /**
   * The local project while its box is selected, otherwise null; getLocalProject returns this to
   * the search configuration.
   */
  private Project _localProject;
  private TitledPanel _titledPanel;
  /**
   * One checkbox per source id: the local project name and each remote project name. A second
   * remote configuration with the same project name replaces the first one's entry.
   */
  private final Map<String, JCheckBox> _boxes = new HashMap<String, JCheckBox>();

  public GuiProjectsSearchSource(final SpecialistsBroker broker) {
    super(broker, UID);

    _remoteProjectConfigurations = new OrderDecoratingSet<RemoteProjectConfiguration>();

    useLocalProject();
  }

  /**
   * Sets _localProject from the project agent, marks the source active and reports the local
   * project as newly selected. The reported value is removable only when remote configurations
   * exist, because with none the local project is the only choice.
   */
  private void useLocalProject() {
    final ProjectAgentImpl projectAgent = (ProjectAgentImpl) _broker.requireSpecialist(ProjectAgent.TYPE);
    _localProject = projectAgent.getProject();
    setActive(true);

    final GuiSearchSourceValue value = new GuiSearchSourceValueImpl(this, projectAgent.getName(), !getBroker().requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null).isEmpty());
    notifySelectionCallbacks(null, value);
  }

  @Override
  public String getTitle() {
    return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Project");
  }

  @Override
  public String getDisplayName(final GuiSearchSourceValue sourceValue) {
    // An id equal to the local project's name resolves to that name; otherwise the checked remote
    // configurations are searched by project name.
    if (sourceValue == null) return "";
    if (_localProject != null && sourceValue.getId().equals(_localProject.getName())) return _localProject.getName();

    for (final RemoteProjectConfiguration remoteProjectConfiguration : _remoteProjectConfigurations) {
      if (remoteProjectConfiguration.getProjectName().equals(sourceValue.getId())) return remoteProjectConfiguration.getProjectName();
    }

    // Ids that match neither, such as a remote project whose box was unchecked again, display as
    // an ellipsis.
    return "...";
  }

  @Override
  public Icon getDisplayIcon(final GuiSearchSourceValue sourceValue) {
    return IconLibrary.rootIcon;
  }

  @Override
  public void setActive(final boolean active) {
    super.setActive(active);
    // The titled panel exists only after getComponent, so earlier calls change only the superclass
    // state.
    if (_titledPanel != null) _titledPanel.setActive(active);
  }

  @Override
  public JComponent getComponent() {
    // Built on the first request; later calls return the same panel and the same boxes.
    if (_component == null) {
      _component = createProjectsPanel();
    }
    return _component;
  }

  /**
   * Builds one row per source in column 0 of a TableLayout: the local project first, then the
   * remote configurations sorted by symbolic name. The panel is wrapped in a TitledPanel whose
   * title bar reports back to this source.
   */
  private JPanel createProjectsPanel() {
    final ProjectAgent projectAgent = getBroker().requireSpecialist(ProjectAgent.TYPE);
    final List<RemoteProjectConfiguration> remoteProjectConfigurations = getRemoteProjectConfigurationSources(getBroker());

    final JPanel container = new JPanel();
    container.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    container.setOpaque(true);
    final TableLayout layout = new TableLayout();
    layout.setColumn(new double[]{TableLayout.MINIMUM, TableLayout.MINIMUM});
    layout.setHGap(0);
    layout.setVGap(0);
    container.setLayout(layout);
    container.setBackground(Color.WHITE);
    container.setAlignmentX(0f);
    container.setAlignmentY(0f);

    JPanel localPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    localPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
    localPanel.add(new JLabel(IconLibrary.rootIcon));
    Action localAction = new AbstractAction(projectAgent.getName()) {
      private static final long serialVersionUID = -1L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        if (((AbstractButton) e.getSource()).isSelected()) {
          useLocalProject();
        } else {
          // Unchecking reports the local value as removed; this value takes the default removable
          // flag of true.
          _localProject = null;
          final GuiSearchSourceValue value = new GuiSearchSourceValueImpl(GuiProjectsSearchSource.this, projectAgent.getName());
          notifySelectionCallbacks(value, null);
        }
      }

      @Override
      public boolean isEnabled() {
        // Without remote configurations the action reports itself disabled, so the local box
        // cannot be unchecked and clearSelection skips it.
        return super.isEnabled() && !getBroker().requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null).isEmpty();
      }
    };
    JCheckBox localCheckbox = new JCheckBox();
    // With no remote configurations the box is pre-selected here and the local project is used at
    // once.
    if (getBroker().requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null).isEmpty()) {
      localCheckbox.setSelected(true);
      useLocalProject();
    }
    localCheckbox.setAction(localAction);
    localCheckbox.setFocusPainted(false);
    localCheckbox.setFont(localCheckbox.getFont().deriveFont(Font.BOLD, 10));
    localCheckbox.setForeground(UIManager.getColor("textInactiveText"));
    // Assigned regardless of the branch above, before the closing doClick.
    _localProject = ((ProjectAgentImpl) projectAgent).getProject();

    localPanel.add(localCheckbox);
    int row;
    // getNumRow gives the index the appended row receives, and the "column,row" string places the
    // panel there; with no rows yet, the local panel goes into "0,0".
    layout.insertRow(row = layout.getNumRow(), TableLayout.MINIMUM);
    container.add(localPanel, "0," + row);

    // Keyed by the same name that useLocalProject uses as the value id, so removeSelection and
    // clearSelection can find this box.
    _boxes.put(projectAgent.getName(), localCheckbox);

    for (final RemoteProjectConfiguration rpc : remoteProjectConfigurations) {
      // Label is the symbolic name followed by the project name, for example "Shop" and
      // "shop_live" give "Shop (shop_live)".
      final AbstractAction rpcAction = new AbstractAction(rpc.getSymbolicName() + " (" + rpc.getProjectName() + ")") {
        private static final long serialVersionUID = -1L;

        @Override
        public void actionPerformed(final ActionEvent e) {
          if (((AbstractButton) e.getSource()).isSelected()) {
            // The set and the reported value both use the project name as id; getDisplayName
            // resolves that id only while the configuration stays in the set.
            _remoteProjectConfigurations.add(rpc);
            final GuiSearchSourceValue value = new GuiSearchSourceValueImpl(GuiProjectsSearchSource.this, rpc.getProjectName());
            notifySelectionCallbacks(null, value);
          } else {
            _remoteProjectConfigurations.remove(rpc);
            final GuiSearchSourceValue value = new GuiSearchSourceValueImpl(GuiProjectsSearchSource.this, rpc.getProjectName());
            notifySelectionCallbacks(value, null);
          }
        }
      };

      JPanel rpcPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      rpcPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
      rpcPanel.add(new JLabel(IconLibrary.rootIcon));
      final JCheckBox cbxRemoteProjectConfiguration = new JCheckBox(rpcAction);
      cbxRemoteProjectConfiguration.setFocusPainted(false);
      cbxRemoteProjectConfiguration.setFont(cbxRemoteProjectConfiguration.getFont().deriveFont(10f));
      cbxRemoteProjectConfiguration.setForeground(UIManager.getColor("textInactiveText"));
      rpcPanel.add(cbxRemoteProjectConfiguration);

      layout.insertRow(row = layout.getNumRow(), TableLayout.MINIMUM);
      container.add(rpcPanel, "0," + row);

      // Keyed by project name, matching the ids in the values reported above.
      _boxes.put(rpc.getProjectName(), cbxRemoteProjectConfiguration);
    }

    // The title bar is created once per panel and gets this source as listener, so its "active"
    // changes reach propertyChange.
    _titledPanel = new TitledPanel(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.sources.GuiProjectsSearchSource_FilterName"), container) {
      @Override
      protected TitleBar getTitleBar(final String title) {
        if (_titleBar == null) {
          _titleBar = new TitledPanelBar(title, this);
          _titleBar.addPropertyChangeListener(GuiProjectsSearchSource.this);
        }

        return _titleBar;
      }
    };
    _titledPanel.setExpanded(true);

    // With remote configurations the box starts unchecked, and this click checks it and fires
    // useLocalProject. Without any, the disabled box ignores the click and the pre-selection above
    // stands.
    localCheckbox.doClick();
    return _titledPanel;
  }

  /**
   * Returns a new list of the agent's remote configurations sorted by symbolic name, which is the
   * row order of the panel.
   */
  public static List<RemoteProjectConfiguration> getRemoteProjectConfigurationSources(final SpecialistsBroker broker) {
    final ProjectAgent projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);

    final List<RemoteProjectConfiguration> remoteProjectConfigurations =
        new ArrayList<RemoteProjectConfiguration>(projectAgent.getRemoteProjectConfigurations(null).values());
    if (!remoteProjectConfigurations.isEmpty()) {
      Collections.sort(
          remoteProjectConfigurations,
          new RemoteProjectConfigurationComparator()
      );
    }

    return remoteProjectConfigurations;
  }

  @Override
  public boolean isDefault() {
    // Marks this source as a default one; the filter wrappers return false.
    return true;
  }

  @Override
  public void clearSelection() {
    // Iterates a snapshot from getSelected(), so deselecting boxes inside the loop does not
    // disturb the iteration; setSelected does not fire the actions, so
    // _remoteProjectConfigurations and _localProject are updated here. Disabled boxes stay selected.
    for (final Map.Entry<String, JCheckBox> entry : getSelected().entrySet()) {
      final JCheckBox box = entry.getValue();
      if (!box.isEnabled()) continue;
      box.setSelected(false);
      if (_localProject != null && entry.getKey().equals(_localProject.getName())) _localProject = null;
      final GuiSearchSourceValue value = new GuiSearchSourceValueImpl(GuiProjectsSearchSource.this, entry.getKey());
      notifySelectionCallbacks(value, null);
    }
    // Empties the remote set in one step after the loop has reported each removal.
    _remoteProjectConfigurations.clear();
  }

  /**
   * Snapshot of the checked boxes by id, built as a new map so callers can change box states while
   * iterating it.
   */
  private Map<String, JCheckBox> getSelected() {
    Map<String, JCheckBox> result = new HashMap<String, JCheckBox>();
    for (final Map.Entry<String, JCheckBox> entry : _boxes.entrySet()) {
      final JCheckBox box = entry.getValue();
      if (box.isSelected()) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  @Override
  public void removeSelection(final GuiSearchSourceValue value, boolean force) {
    // Unchecks via doClick so the box's action does the same bookkeeping and notification as a
    // user click. Unknown ids and unchecked boxes are ignored, and a disabled local box stays
    // checked.
    final JCheckBox jCheckBox = _boxes.get(value.getId());
    if (jCheckBox != null && jCheckBox.isSelected())
      jCheckBox.doClick();
  }

  @Override
  public void show(final boolean show) {
    // Needs getComponent to have run first, because _titledPanel is created there.
    _titledPanel.setExpanded(show);
  }

  @Override
  public Project getLocalProject() {
    return _localProject;
  }

  @Override
  public Set<RemoteProjectConfiguration> getRemoteProjectConfigurations() {
    // Read-only view of the checked remote configurations.
    return Collections.unmodifiableSet(_remoteProjectConfigurations);
  }

  @Override
  public int getMaxResultCount() {
    // The result limit is the ResultLimitFilter default.
    return ResultLimitFilter.getDefaultLimit();
  }

  @Override
  public List<Language> getLanguages() {
    // Both languages and segment are returned as null by this source.
    return null;
  }

  @Override
  public String getSegment() {
    return null;
  }

  @Override
  public boolean isActive() {
    // Follows the checkboxes rather than the superclass flag. Before getComponent, _boxes is
    // empty, so this reports false even after useLocalProject has run.
    return !getSelected().isEmpty();
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Only a change of "active" to false acts; it clears all enabled boxes.
    if ("active".equals(evt.getPropertyName()) && !(Boolean) evt.getNewValue()) {
      clearSelection();
    }
  }

  @Override
  public void configureSettings(SearchSettings settings) {
  }

  /**
   * Orders by symbolic name in case-sensitive String order, so "Zeta" sorts before "alpha".
   */
  private static class RemoteProjectConfigurationComparator implements Comparator<RemoteProjectConfiguration> {
    @Override
    public int compare(final RemoteProjectConfiguration first, final RemoteProjectConfiguration second) {
      return first.getSymbolicName().compareTo(second.getSymbolicName());
    }
  }
}
