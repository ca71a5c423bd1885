/*
 * Builds a scrollable form for a project's webedit settings, pre-fills every control from the
 * Project, and exposes the chosen values through getters that read the controls back. initPanel
 * lays out one GridBagLayout row per setting and must run before any getter, because the controls
 * are only created there. Store-backed fields are filled through tree dialogs that refresh on F5
 * via createKeyListener. The component combos and the preview URL are only read back by getters,
 * but the metadata section changes the project directly as the user adds, edits or removes
 * descriptions. The preview URL is re-validated on every document change through this panel's own
 * DocumentListener methods, and metadata type labels are cached in _typeLabels for the list
 * renderer and both dialogs.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.MetadataDescription;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.AccessTreeInputDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.plugin.timeline.FutureTimelineProvider;
import de.galbevo.firstspirit.client.plugin.timeline.HistoryTimelineProvider;
import de.galbevo.firstspirit.client.ui.ComponentComboBox;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.store.WebeditStoreMappingPlugin;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;
import de.galbevo.firstspirit.workflow.WebeditElementStatusProviderPlugin;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A panel that displays the configuration options for the FirstSpirit Webedit application.
 */
public class WebeditSettingsPanel extends PanelProvider implements DocumentListener, ActionListener {
  private static final Class<WebeditSettingsPanel> LOGGER = WebeditSettingsPanel.class;
  /**
   * Cache from an IDProvider subtype to its resource-bundle label, filled lazily by getTypeLabel
   * and never cleared; metadata types that share a class share one entry.
   */
  private final Map<Class<?>, String> _typeLabels = new HashMap<Class<?>, String>();
  /**
   * Owner window for every dialog this panel opens.
   */
  private Window _parent;
  private final GuiHost _host;
  /**
   * Derived once from the host; the template set renderer asks it for the UIAgent that supplies
   * display names.
   */
  private final GuiHostDelegatingSpecialistsBroker _broker;
  private final Project _project;
  private final ManagerProvider _managerProvider;
  /**
   * The form itself; initPanel wraps it in a scroll pane stored in _component, while getPanel
   * returns the bare panel.
   */
  private JPanel _panel;

  // GUI components
  private JCheckBox _useWebEditCB;
  /**
   * Holds the project's template sets in project order, so the stored webedit index selects the
   * matching entry.
   */
  private JComboBox _templateSetCombo;
  /**
   * These three fields are read-only; their values change only through their select buttons, or
   * the clear buttons for template and workflow, and may be null.
   */
  private InvalidatableRenderableField _systemFolderField;
  private InvalidatableRenderableField _defaultTemplateField;
  private InvalidatableRenderableField _defaultWorkflowField;
  /**
   * These four combos list module components of one plugin type each and are editable, so a
   * component name that is not offered can also be typed in.
   */
  private ComponentComboBox _workflowAgentField;
  private ComponentComboBox _storeMappingField;
  private ComponentComboBox _historyTimelineProviderField;
  private ComponentComboBox _futureTimelineProviderField;
  private JTextField _webeditPreviewUrlField;
  /**
   * Kept as a field so updateFieldValidation can turn it red and give it a tooltip when the
   * preview URL is rejected.
   */
  private JLabel cpURLLabel;

  /**
   * Creates a new instance of this panel.
   *
   * @param parent          the parent window of this panel
   * @param host            the current {@link GuiHost}
   * @param project         the currently edited project
   * @param managerProvider manager provider
   */
  public WebeditSettingsPanel(final Window parent, final GuiHost host, final Project project, final ManagerProvider managerProvider) {
    // Only stores references; no Swing controls exist until initPanel runs, so calling a getter
    // first fails with a NullPointerException.
    _parent = parent;
    _host = host;
    _broker = GuiHostDelegatingSpecialistsBroker.from(host);
    _project = project;
    _managerProvider = managerProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initPanel() {
    _panel = new JPanel();
    _panel.setOpaque(false);

    // Grid row counter, incremented after each finished setting row so each block places its
    // components one row lower.
    int row = 0;
    final GridBagLayout gbl = new GridBagLayout();
    final GridBagConstraints gbc = new GridBagConstraints();
    _panel.setLayout(gbl);
    // A single constraints object is reused for every component, so each block resets gridx,
    // gridy, weightx and gridwidth as it needs them; for example the checkbox sets gridwidth to 2
    // and the next label sets it back to 1.
    gbc.insets = new Insets(5, 2, 5, 2);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weighty = 0.0;

    // "Use WebeditSettings"
    _useWebEditCB = new JCheckBox(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditMsg"));
    _useWebEditCB.setOpaque(false);
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.gridwidth = 2;
    gbl.setConstraints(_useWebEditCB, gbc);
    _panel.add(_useWebEditCB);

    row++;

    // "WebEdit TemplateSet:"
    final JLabel templateSetLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditTemplateSet") + ' ');
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.gridwidth = 1;
    gbl.setConstraints(templateSetLabel, gbc);
    _panel.add(templateSetLabel);

    final List<TemplateSet> templateSets = _project.getTemplateSets();

    // "WebEdit TemplateSet:" combobox
    _templateSetCombo = new JComboBox<TemplateSet>(templateSets.toArray(new TemplateSet[templateSets.size()]));
    // Shows each set as display name plus an active or inactive marker, e.g. a name followed by
    // "(active)"; the super call keeps selection colours, and non-TemplateSet values such as null
    // keep the default text.
    _templateSetCombo.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value instanceof TemplateSet) {
          final StringBuilder name = new StringBuilder();
          final TemplateSet templateSet = (TemplateSet) value;
          name.append(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(templateSet));
          name.append(" (");

          if (((TemplateSet) value).isActive()) {
            name.append(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_TemplateSetActive"));
          } else {
            name.append(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_TemplateSetInActive"));
          }
          name.append(')');
          setText(name.toString());
        }

        return this;
      }
    });
    // Value components get weightx 1 so they take the extra width while labels and buttons keep
    // their preferred size.
    gbc.weightx = 1.0;
    gbc.gridx = 1;
    gbl.setConstraints(_templateSetCombo, gbc);
    _panel.add(_templateSetCombo);

    row++;

    // select default template set
    if (_project.getWebEditTemplateSetIndex() != -1) {
      _templateSetCombo.setSelectedIndex(_project.getWebEditTemplateSetIndex());
    }

    // "System folder" label
    final JLabel systemFolderLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditSystemFolder"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbc.gridwidth = 1;
    gbl.setConstraints(systemFolderLabel, gbc);
    _panel.add(systemFolderLabel);

    // "System folder" select text field and button
    _systemFolderField = new InvalidatableRenderableField(_host);
    _systemFolderField.setEditable(false);
    _systemFolderField.setValue(_project.getWebeditSystemFolder());
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_systemFolderField, gbc);
    _panel.add(_systemFolderField);
    // Opens a single-selection page store tree; the system folder row has no clear button, so once
    // set it can only be replaced.
    final JButton systemFolderSelect = new StoreHoverButton(Store.Type.PAGESTORE, IconLibrary.selectFile);
    systemFolderSelect.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final Store pagestore = _project.getUserService().getStore(Store.Type.PAGESTORE, false);
        // Both the class restriction and the filter admit only PageFolder elements, so
        // getSystemFolder's cast holds for any value chosen here.
        final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
            .masterWindow(_parent).host(_host).treeModel(pagestore)
            .title(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditSystemFolder"))
            .multiSelect(false)
            .selectionFilter(StoreElementFilter.create(PageFolder.class, new Filter<StoreElement>() {
              private static final long serialVersionUID = 0L;

              @Override
              public boolean accept(final StoreElement element) {
                // we only accept page folders
                return element instanceof PageFolder;
              }
            })).build();
        // The F5 refresh listener is attached before getResult is called, so it is in place while
        // the user browses the tree.
        dialog.getTree().addKeyListener(createKeyListener(dialog, pagestore));
        // A null result or a result without a store element leaves the current value untouched.
        final GuiStoreElement result = dialog.getResult();
        if (result != null) {
          final IDProvider element = result.getStoreElement();
          if (element != null) {
            _systemFolderField.setValue(element);
          }
        }
      }
    });
    gbc.gridx = 2;
    gbc.weightx = 0.0;
    gbl.setConstraints(systemFolderSelect, gbc);
    _panel.add(systemFolderSelect);

    row++;

    // "Default page template" label
    final JLabel defaultTemplateLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditDefaultPageTemplate"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbl.setConstraints(defaultTemplateLabel, gbc);
    _panel.add(defaultTemplateLabel);

    // "Default page template" select text field and button
    _defaultTemplateField = new InvalidatableRenderableField(_host);
    _defaultTemplateField.setEditable(false);
    _defaultTemplateField.setValue(_project.getWebeditDefaultTemplate());
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_defaultTemplateField, gbc);
    _panel.add(_defaultTemplateField);
    // Same picker pattern as the system folder, but the tree is rooted at the page templates and
    // only PageTemplate elements can be selected.
    final JButton defaultTemplateSelect = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.selectFile);
    defaultTemplateSelect.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final TemplateStoreRoot templatestore = (TemplateStoreRoot) _project.getUserService().getStore(Store.Type.TEMPLATESTORE, false);
        final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
            .masterWindow(_parent).host(_host).treeModel(templatestore.getPageTemplates())
            .title(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditDefaultPageTemplate"))
            .multiSelect(false)
            .selectionFilter(StoreElementFilter.create(PageTemplate.class)).build();
        dialog.getTree().addKeyListener(createKeyListener(dialog, templatestore));
        final GuiStoreElement result = dialog.getResult();
        if (result != null) {
          final IDProvider element = result.getStoreElement();
          if (element != null) {
            _defaultTemplateField.setValue(element);
          }
        }
      }
    });
    gbc.gridx = 2;
    gbc.weightx = 0.0;
    gbl.setConstraints(defaultTemplateSelect, gbc);
    _panel.add(defaultTemplateSelect);

    // "Default page template" clear button
    final JButton defaultTemplateDelete = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.clearField);
    defaultTemplateDelete.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        _defaultTemplateField.setValue(null);
      }
    });
    gbc.gridx = 3;
    gbc.weightx = 0.0;
    gbl.setConstraints(defaultTemplateDelete, gbc);
    _panel.add(defaultTemplateDelete);

    row++;
    // "Default workflow" label
    final JLabel defaultWorkflowLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditDefaultWorkflow"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbl.setConstraints(defaultWorkflowLabel, gbc);
    _panel.add(defaultWorkflowLabel);

    // "Default workflow" select text field and button
    _defaultWorkflowField = new InvalidatableRenderableField(_host);
    _defaultWorkflowField.setEditable(false);
    _defaultWorkflowField.setValue(_project.getWebeditDefaultWorkflow());
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_defaultWorkflowField, gbc);
    _panel.add(_defaultWorkflowField);
    // Tree rooted at the workflows of the template store, selection limited to Workflow elements.
    final JButton defaultWorkflowSelect = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.selectFile);
    defaultWorkflowSelect.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final TemplateStoreRoot templatestore = (TemplateStoreRoot) _project.getUserService().getStore(Store.Type.TEMPLATESTORE, false);
        final AccessTreeInputDialog dialog = AccessTreeInputDialog.getBuilder()
            .masterWindow(_parent).host(_host).treeModel(templatestore.getWorkflows())
            .title(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditDefaultWorkflow"))
            .multiSelect(false)
            .selectionFilter(StoreElementFilter.create(Workflow.class)).build();
        dialog.getTree().addKeyListener(createKeyListener(dialog, templatestore));
        final GuiStoreElement result = dialog.getResult();
        if (result != null) {
          final IDProvider element = result.getStoreElement();
          if (element != null) {
            _defaultWorkflowField.setValue(element);
          }
        }
      }
    });
    gbc.gridx = 2;
    gbc.weightx = 0.0;
    gbl.setConstraints(defaultWorkflowSelect, gbc);
    _panel.add(defaultWorkflowSelect);

    // "Default workflow" clear button
    final JButton defaultWorkflowDelete = new StoreHoverButton(Store.Type.TEMPLATESTORE, IconLibrary.clearField);
    defaultWorkflowDelete.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        _defaultWorkflowField.setValue(null);
      }
    });
    gbc.gridx = 3;
    gbc.weightx = 0.0;
    gbl.setConstraints(defaultWorkflowDelete, gbc);
    _panel.add(defaultWorkflowDelete);

    row++;

    // "Workflow agent" label
    final JLabel workflowAgentLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditWorkflowAgent"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbl.setConstraints(workflowAgentLabel, gbc);
    _panel.add(workflowAgentLabel);

    // "Workflow agent" field
    final ModuleManager moduleManager = _managerProvider.<ModuleManager>getManager(ModuleManager.class);
    _workflowAgentField = new ComponentComboBox(moduleManager, WebeditElementStatusProviderPlugin.class);
    _workflowAgentField.setEnabled(true);
    _workflowAgentField.setEditable(true);
    // A project without a stored value shows a fixed default component name instead, so the getter
    // returns that name rather than null unless the user empties the combo.
    String workflowAgent = _project.getWebeditWorkflowGroupProvider();
    if (workflowAgent == null) {
      workflowAgent = "SiteStore";
    }
    _workflowAgentField.setSelectedComponent(workflowAgent);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_workflowAgentField, gbc);
    _panel.add(_workflowAgentField);

    row++;

    // "Store mapping" label
    final JLabel storeMappingLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditStoreMapping"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbl.setConstraints(storeMappingLabel, gbc);
    _panel.add(storeMappingLabel);

    // "Store mapping" field
    _storeMappingField = new ComponentComboBox(moduleManager, WebeditStoreMappingPlugin.class);
    _storeMappingField.setEnabled(true);
    _storeMappingField.setEditable(true);
    String storeMapping = _project.getWebeditStoreMapping();
    if (storeMapping == null) {
      storeMapping = "SynchronousStoreMapping";
    }
    _storeMappingField.setSelectedComponent(storeMapping);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_storeMappingField, gbc);
    _panel.add(_storeMappingField);

    row++;

    // "History timeline provider" label
    final JLabel historyTimelineProviderLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditHistoryTimelineProvider"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbl.setConstraints(historyTimelineProviderLabel, gbc);
    _panel.add(historyTimelineProviderLabel);

    // "History timeline provider" field
    _historyTimelineProviderField = new ComponentComboBox(moduleManager, HistoryTimelineProvider.class);
    _historyTimelineProviderField.setEnabled(true);
    _historyTimelineProviderField.setEditable(true);
    // The project must be a ProjectImpl here, otherwise the cast throws ClassCastException; the
    // same holds for the future provider below.
    String historyTimelineProvider = ((ProjectImpl) _project).getHistoryTimelineProvider();
    if (historyTimelineProvider == null) {
      historyTimelineProvider = "ReleaseRevisionTimelineProvider";
    }
    _historyTimelineProviderField.setSelectedComponent(historyTimelineProvider);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_historyTimelineProviderField, gbc);
    _panel.add(_historyTimelineProviderField);

    row++;

    // "Future timeline provider" label
    final JLabel futureTimelineProviderLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditFutureTimelineProvider"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbl.setConstraints(futureTimelineProviderLabel, gbc);
    _panel.add(futureTimelineProviderLabel);

    // "Future timeline provider" field
    _futureTimelineProviderField = new ComponentComboBox(moduleManager, FutureTimelineProvider.class);
    _futureTimelineProviderField.setEnabled(true);
    _futureTimelineProviderField.setEditable(true);
    String futureTimelineProvider = ((ProjectImpl) _project).getFutureTimelineProvider();
    if (futureTimelineProvider == null) {
      futureTimelineProvider = "SectionLifespanTimelineProvider";
    }
    _futureTimelineProviderField.setSelectedComponent(futureTimelineProvider);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_futureTimelineProviderField, gbc);
    _panel.add(_futureTimelineProviderField);

    row++;

    // "Content preview URL" label
    cpURLLabel = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditContentPreviewURL"));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    gbl.setConstraints(cpURLLabel, gbc);
    _panel.add(cpURLLabel);

    // Shown in grey by TextFieldWithPlaceholder while the field is empty and not focused.
    final String placeholder = _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditContentPreviewURLPlaceholder");
    _webeditPreviewUrlField = new TextFieldWithPlaceholder(placeholder);
    // The listener is registered before the stored URL is set, so setText already runs
    // updateFieldValidation on a stored value; an absent URL fires no event and leaves the label
    // in its default state.
    _webeditPreviewUrlField.getDocument().addDocumentListener(this);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(_webeditPreviewUrlField, gbc);

    final String url = _project.getWebeditPreviewUrl();
    // A null or empty stored URL leaves the field empty so the placeholder appears.
    if (url != null && !url.isEmpty()) {
      _webeditPreviewUrlField.setText(url);
    }

    _panel.add(_webeditPreviewUrlField);

    row++;

    // meta data
    final TableLayout metaDescPanelLayout = new TableLayout();
    metaDescPanelLayout.setRow(new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED});
    metaDescPanelLayout.setColumn(new double[]{TableLayout.FILL});
    final JPanel metaDescPanel = new JPanel(metaDescPanelLayout);
    metaDescPanel.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().getString("global_MetaData")));

    final DefaultListModel<MetadataDescription> listModel = new DefaultListModel<MetadataDescription>();
    // Starts with every metadata type and drops each one already used; if none remain, the add
    // button starts disabled, e.g. three types and three descriptions leave an empty set.
    final EnumSet<MetadataDescription.MetadataType> metaDescTypesNotSet = EnumSet.allOf(MetadataDescription.MetadataType.class);
    for (final MetadataDescription description : _project.getMetadataDescriptions()) {
      listModel.addElement(description);
      metaDescTypesNotSet.remove(description.getAssociatedType());
    }
    final JList<MetadataDescription> metaDescList = new JList<MetadataDescription>(listModel);
    // A double-click edits the selected description in place; the dialog's result is ignored
    // because on OK it writes the names straight into the description.
    metaDescList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        if (e.getClickCount() == 2) {
          final MetadataDescription selectedValue = metaDescList.getSelectedValue();
          if (selectedValue != null) {
            new EditMetadataDescriptionDialog(_parent, selectedValue).getResult();
          }
        }
      }
    });
    metaDescList.setCellRenderer(new MetadataDescriptionRenderer());
    metaDescPanel.add(new JScrollPane(metaDescList), new TableLayoutConstraints(0, 0));
    final JPanel metaDescIcons = new JPanel(new FlowLayout(FlowLayout.LEADING));
    final FsButton metaDescPlus = new FsButton(_host.getResourceBundle().getString("global_add"));
    metaDescPlus.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Free types are recomputed from the current list model rather than from
        // metaDescTypesNotSet, because adds and removes since start-up change which types are
        // still free.
        final Enumeration<?> enumeration = listModel.elements();
        final EnumSet<MetadataDescription.MetadataType> types = EnumSet.allOf(MetadataDescription.MetadataType.class);
        while (enumeration.hasMoreElements()) {
          final MetadataDescription description = (MetadataDescription) enumeration.nextElement();
          types.remove(description.getAssociatedType());
        }
        if (!types.isEmpty()) {
          final MetadataDescription.MetadataType type;
          // With exactly one free type no chooser is shown; with several the user picks one, and a
          // null result means the chooser was cancelled.
          if (types.size() == 1) {
            type = types.iterator().next();
          } else {
            final SelectMetadataTypeDialog dialog = new SelectMetadataTypeDialog(_parent, types);
            type = dialog.getResult();
          }
          if (type != null) {
            // The description is created in the project before editing, so a cancelled edit must
            // remove it again to keep the project free of an unnamed description.
            final MetadataDescription description = _project.createMetadataDescription(type);
            final EditMetadataDescriptionDialog dialog = new EditMetadataDescriptionDialog(_parent, description);
            if (!dialog.getResult()) {
              _project.removeMetadataDescription(description);
            } else {
              listModel.addElement(description);
              // types was computed before this addition, so the button stays enabled only if
              // another type is still free; e.g. free types {A, B}, A added, B remains and add
              // stays enabled.
              metaDescPlus.setEnabled(types.size() > 1);
            }
          }
        }
      }
    });
    metaDescPlus.setEnabled(!metaDescTypesNotSet.isEmpty());
    metaDescIcons.add(metaDescPlus);
    final FsButton metaDescEdit = new FsButton(_host.getResourceBundle().getString("global_edit"));
    metaDescEdit.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final MetadataDescription selectedValue = metaDescList.getSelectedValue();
        if (selectedValue != null) {
          final EditMetadataDescriptionDialog dialog = new EditMetadataDescriptionDialog(_parent, selectedValue);
          dialog.getResult();
        }
      }
    });
    // Edit and remove start disabled and are enabled by the selection listener below.
    metaDescEdit.setEnabled(false);
    metaDescIcons.add(metaDescEdit);
    final FsButton metaDescMinus = new FsButton(_host.getResourceBundle().getString("global_Remove"));
    metaDescMinus.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final MetadataDescription selectedValue = metaDescList.getSelectedValue();
        if (selectedValue != null) {
          // The description leaves both the list and the project; its type becomes free again,
          // which is why add is re-enabled unconditionally.
          listModel.remove(listModel.indexOf(selectedValue));
          _project.removeMetadataDescription(selectedValue);
          //noinspection ConstantConditions
          metaDescMinus.setEnabled(false);
          //noinspection ConstantConditions
          metaDescPlus.setEnabled(true);
        }
      }
    });
    metaDescMinus.setEnabled(false);
    metaDescIcons.add(metaDescMinus);
    // Keeps edit and remove enabled exactly while a list entry is selected.
    metaDescList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        final MetadataDescription selectedValue = metaDescList.getSelectedValue();
        metaDescEdit.setEnabled(selectedValue != null);
        metaDescMinus.setEnabled(selectedValue != null);
      }
    });
    metaDescPanel.add(metaDescIcons, new TableLayoutConstraints(0, 1));
    gbc.weightx = 0.0;
    gbc.gridx = 0;
    gbc.gridy = row;
    // The metadata box spans the label and value columns, while the picker button columns stay
    // beside the rows above.
    gbc.gridwidth = 2;
    gbl.setConstraints(metaDescPanel, gbc);
    _panel.add(metaDescPanel);

    row++;

    // filler
    gbc.gridy = row;
    gbc.gridx = 0;
    gbc.weighty = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = GridBagConstraints.REMAINDER;
    _panel.add(new JLabel(), gbc);

    // set initial value
    _useWebEditCB.setSelected(_project.useWebEdit());

    // _component comes from PanelProvider; the scroll pane around _panel is what gets shown.
    _component = new JScrollPane(_panel);
  }

  /**
   * Returns the panel that displays the configuration options for the FirstSpirit Webedit application.
   *
   * @return The panel that displays the configuration options for the FirstSpirit Webedit application
   */
  public JPanel getPanel() {
    return _panel;
  }

  /**
   * Get "use webedit"
   *
   * @return if WebEdit should be activated
   */
  public boolean useWebEdit() {
    return _useWebEditCB.isSelected();
  }

  /**
   * Get the {@link de.galbevo.firstspirit.access.project.TemplateSet} configured for WebEdit.
   *
   * @return the {@link de.galbevo.firstspirit.access.project.TemplateSet} configured for WebEdit
   */
  public TemplateSet getWebEditTemplateSet() {
    // Returns null only when the project has no template sets and nothing is selected.
    return (TemplateSet) _templateSetCombo.getSelectedItem();
  }

  /**
   * Get the configured system folder.
   *
   * @return the configured system folder
   */
  public PageFolder getSystemFolder() {
    // The cast holds because the value comes either from the project or from the page folder
    // filtered picker; null means no folder.
    return (PageFolder) _systemFolderField.getValue();
  }

  /**
   * Get the configured default template.
   *
   * @return the configured default template
   */
  public PageTemplate getDefaultTemplate() {
    return (PageTemplate) _defaultTemplateField.getValue();
  }

  /**
   * Get the configured default workflow.
   *
   * @return the configured default workflow
   */
  public Workflow getDefaultWorkflow() {
    return (Workflow) _defaultWorkflowField.getValue();
  }

  /**
   * Get workflow agent
   *
   * @return the workflow agent
   */
  public String getWorkflowAgent() {
    final String value = _workflowAgentField.getSelectedComponent();
    // Values that StringUtil.isEmpty reports as empty are returned as null, so callers never
    // receive an empty component name; the next three getters follow the same rule.
    return !StringUtil.isEmpty(value) ? value : null;
  }

  /**
   * Get the store mapping
   *
   * @return the store mapping
   */
  public String getStoreMapping() {
    final String value = _storeMappingField.getSelectedComponent();
    return !StringUtil.isEmpty(value) ? value : null;
  }

  /**
   * Get the timeline provider for the preview history.
   *
   * @return The timeline provider for the preview history
   */
  public String getHistoryTimelineProvider() {
    final String value = _historyTimelineProviderField.getSelectedComponent();
    return !StringUtil.isEmpty(value) ? value : null;
  }

  /**
   * Get the "Future Timeline" provider.
   *
   * @return The "Future Timeline" provider
   */
  public String getFutureTimelineProvider() {
    final String value = _futureTimelineProviderField.getSelectedComponent();
    return !StringUtil.isEmpty(value) ? value : null;
  }

  /**
   * Creates a key listener that handles invalidation of the tree model
   * if the users presses the "F5" key.
   *
   * @param dialog      governing dialog
   * @param rootElement root element of the store tree model
   * @return key listener instance
   */
  private KeyAdapter createKeyListener(final AccessTreeInputDialog dialog, final StoreElement rootElement) {
    // Handles only F5 pressed without modifiers and consumes it so the tree does not act on it as
    // well. It walks the selected path from the top and, at the first element whose store element
    // equals rootElement, refreshes that element, tells the tree model, restores the selection and
    // expands it unless it is a leaf. With no selection, or no path element matching rootElement,
    // nothing happens.
    return new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        if (e.getModifiers() == 0 && e.getKeyCode() == KeyEvent.VK_F5) {
          e.consume();

          final JTree tree = dialog.getTree();
          final TreePath selectionPath = tree.getSelectionPath();

          if (selectionPath != null) {
            for (final Object pathElement : selectionPath.getPath()) {
              if (pathElement instanceof GuiStoreElement) {
                if (((GuiStoreElement) pathElement).getStoreElement().equals(rootElement)) {
                  final StoreElement storeElement = ((GuiStoreElement) pathElement).getStoreElement();

                  // The waiting status is reset in the finally block, so it is cleared even if the
                  // refresh throws.
                  _host.setStatus(GuiHost.STATUS_WAITING);
                  try {
                    storeElement.refresh();

                    final TreeModel model = tree.getModel();
                    // Only an AggregatingStoreTreeModel is told about the changed structure; other
                    // model types get no notification here.
                    if (model instanceof AggregatingStoreTreeModel) {
                      ((AggregatingStoreTreeModel) model).fireNodeStructureChanged(storeElement);
                    }

                    // Re-selecting the saved path brings the user back to where they were after
                    // the structure change.
                    tree.setSelectionPath(selectionPath);

                    final Object selectee = selectionPath.getLastPathComponent();
                    if (!model.isLeaf(selectee)) {
                      tree.expandPath(selectionPath);
                    }
                  } finally {
                    _host.setStatus(GuiHost.STATUS_DEFAULT);
                  }

                  // Stops after the first match so the refresh runs at most once per key press.
                  return; // RETURN
                }
              }
            }
          }
        }
      }
    };
  }

  /**
   * Returns the cached label when present; otherwise resolves the type's resource key through
   * StoreElements features, reads it from the host bundle and caches it, so later list repaints
   * skip the lookup.
   */
  private String getTypeLabel(final MetadataDescription.MetadataType metadataType) {
    final Class<? extends IDProvider> type = metadataType.getType();
    final String found = _typeLabels.get(type);
    if (found != null) {
      return found;
    }
    final StoreElements.Features features = StoreElements.getFeatures(type);
    final String resourceKey = features.getResourceKey();
    final String label = _host.getResourceBundle().getString(resourceKey);
    _typeLabels.put(type, label);
    return label;
  }

  public String getWebeditPreviewUrl() {
    // JTextField.getText returns an empty string rather than null for an empty field, so only that
    // case becomes null; any other text, including rejected URLs and text of only spaces, is
    // returned as typed.
    final String url = _webeditPreviewUrlField.getText();
    return url.isEmpty() ? null : url;
  }

  /**
   * Modal chooser for one of the metadata types passed in; getResult shows it and returns the
   * chosen type, or null unless OK was pressed.
   */
  private class SelectMetadataTypeDialog extends SelfDisposingDialog implements java.awt.event.ActionListener, ItemListener {
    private final FsButton _okBtn;
    private final FsButton _cancelBtn;
    private final JComboBox _box;
    private boolean _ok;

    SelectMetadataTypeDialog(final Window parent, final EnumSet<MetadataDescription.MetadataType> types) {
      super(parent);
      setTitle(_host.getResourceBundle().getString("global_add"));
      setModal(true);
      setResizable(false);
      final TableLayout layout = new TableLayout();
      layout.setColumn(new double[]{TableLayout.PREFERRED, TableLayout.FILL});
      layout.setRow(new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED});
      layout.setHGap(10);
      layout.setVGap(10);
      final JPanel content = new JPanel(layout);
      content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      content.add(new JLabel(_host.getResourceBundle().getString("global_Type")), new TableLayoutConstraints(0, 0));
      // Entries follow EnumSet iteration, which is the declaration order of the enum.
      final DefaultComboBoxModel model = new DefaultComboBoxModel();
      for (final MetadataDescription.MetadataType type : types) {
        model.addElement(type);
      }
      _box = new JComboBox(model);
      // Renders each entry with its cached type label instead of the enum name.
      _box.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
          final Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          final JLabel label = (JLabel) component;
          label.setText(getTypeLabel((MetadataDescription.MetadataType) value));
          return component;
        }
      });
      // Enables OK only while the combo has a non-null item.
      _box.addItemListener(this);
      content.add(_box, new TableLayoutConstraints(1, 0));
      final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
      _okBtn = new FsButton(_host.getResourceBundle().getString("global_OK"));
      _okBtn.addActionListener(this);
      buttons.add(_okBtn);
      _cancelBtn = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
      _cancelBtn.addActionListener(this);
      buttons.add(_cancelBtn);
      content.add(buttons, new TableLayoutConstraints(0, 1, 1, 1));
      setContentPane(content);
      pack();
      GuiUtil.centerWindowOnScreen(this);
    }

    /**
     * Closing the window any other way also leaves _ok false, so getResult returns null.
     */
    public void actionPerformed(final ActionEvent e) {
      if (e.getSource() == _cancelBtn) {
        setVisible(false);
      } else if (e.getSource() == _okBtn) {
        _ok = true;
        setVisible(false);
      }
    }

    public void itemStateChanged(final ItemEvent e) {
      _okBtn.setEnabled(e.getItem() != null);
    }

    /**
     * setVisible blocks because the dialog is modal, so _ok is read only after the user has closed
     * it.
     */
    public MetadataDescription.MetadataType getResult() {
      setVisible(true);
      if (_ok) {
        return (MetadataDescription.MetadataType) _box.getSelectedItem();
      } else {
        return null;
      }
    }

  }

  /**
   * Modal editor for one description's display names: a fallback name plus one per editorial
   * language. OK writes every field into the description; cancel writes nothing; getResult is true
   * unless cancel was pressed.
   */
  private class EditMetadataDescriptionDialog extends SelfDisposingDialog implements ActionListener {
    /**
     * Keyed by language, with the null key holding the fallback field, which HashMap allows.
     */
    private final Map<Language, FsTextField> _fields;
    private final FsButton _ok;
    private final FsButton _cancel;
    private final MetadataDescription _description;
    private boolean _canceled;
    private final JLabel _warning;

    EditMetadataDescriptionDialog(final Window parent, final MetadataDescription description) {
      super(parent);
      setTitle(_host.getResourceBundle().getString("global_edit") + ": " + getTypeLabel(description.getAssociatedType()));
      setModal(true);
      setResizable(true);
      setMinimumSize(new Dimension(400, 200));
      _description = description;
      final JPanel content = new JPanel(new BorderLayout(10, 10));
      content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      final JPanel displayNamesContainer = new JPanel(new BorderLayout());
      displayNamesContainer.setBorder(BorderFactory.createTitledBorder(_host.getResourceBundle().getString("fs.client_DisplayName")));

      final TableLayout displayNamesLayout = new TableLayout();
      displayNamesLayout.setColumn(new double[]{TableLayout.PREFERRED, TableLayout.FILL});
      displayNamesLayout.setVGap(5);
      displayNamesLayout.setHGap(5);
      final JPanel displayNames = new JPanel(displayNamesLayout);
      displayNames.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      // Starts at -1 so the first increment places the fallback row at index 0.
      int row = -1;

      // name
      _fields = new HashMap<Language, FsTextField>();
      row++;
      displayNamesLayout.insertRow(row, TableLayout.PREFERRED);
      displayNames.add(new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditMetadataLabelFallback")), new TableLayoutConstraints(0, row));
      final FsTextField fallbackField = new FsTextField();
      fallbackField.setText(description.getDisplayName(null));
      fallbackField.getDocument().addDocumentListener(new OnChangeTrigger());
      // The fallback field is stored under null, matching getDisplayName(null) and
      // setDisplayName(null, ...).
      _fields.put(null, fallbackField);
      displayNames.add(fallbackField, new TableLayoutConstraints(1, row));

      row++;
      // A 10 pixel spacer row separates the fallback from the language rows.
      displayNamesLayout.insertRow(row, 10);
      for (int i = 0; i < 1; i++) {
        for (final Language language : _project.getEditorialLanguages()) {
          row++;
          displayNamesLayout.insertRow(row, TableLayout.PREFERRED);
          displayNames.add(new JLabel(language.getAbbreviation()), new TableLayoutConstraints(0, row));
          final FsTextField languageField = new FsTextField();
          languageField.setText(description.getDisplayName(language));
          languageField.getDocument().addDocumentListener(new OnChangeTrigger());
          _fields.put(language, languageField);
          displayNames.add(languageField, new TableLayoutConstraints(1, row));
        }
      }

      // Adds 20 pixels to the preferred width and height and caps the height at 300, e.g. 500
      // pixels of rows yield a 300 pixel scroller that scrolls.
      final WheelingScrollPane displayNamesScroller = new WheelingScrollPane(displayNames) {
        @Override
        public Dimension getPreferredSize() {
          final Dimension size = super.getPreferredSize();
          size.width += 20;
          size.height = Math.min(size.height + 20, 300);
          return size;
        }
      };
      displayNamesScroller.setBorder(null);

      displayNamesContainer.add(displayNamesScroller, BorderLayout.CENTER);
      _warning = new JLabel(_host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditMetadataLabelWarning"));
      _warning.setForeground(Color.RED);
      _warning.setVisible(false);
      displayNamesContainer.add(_warning, BorderLayout.SOUTH);

      content.add(displayNamesContainer, BorderLayout.CENTER);

      final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
      _ok = new FsButton(_host.getResourceBundle().getString("global_OK"));
      _ok.addActionListener(this);
      buttons.add(_ok);
      _cancel = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
      _cancel.addActionListener(this);
      buttons.add(_cancel);
      content.add(buttons, BorderLayout.SOUTH);
      setContentPane(content);
      pack();
      GuiUtil.centerWindowOnScreen(this);
      // Runs once so the OK button and warning already match the initial names.
      onChange();
    }

    /**
     * OK is allowed when the fallback is non-blank, or otherwise when every editorial language has
     * a non-blank name; e.g. an empty fallback with German filled in and English empty disables OK
     * and shows the warning. The renderer's isValid applies the same rule to colour the list.
     */
    private void onChange() {
      final FsTextField standard = _fields.get(null);
      if (standard.getText().trim().isEmpty()) {
        for (final Language language : _project.getEditorialLanguages()) {
          final FsTextField field = _fields.get(language);
          if (field.getText().trim().isEmpty()) {
            _ok.setEnabled(false);
            _warning.setVisible(true);
            return;
          }
        }
      }
      _ok.setEnabled(true);
      _warning.setVisible(false);
    }

    public void actionPerformed(final ActionEvent e) {
      if (e.getSource() == _ok) {
        // persist now
        _description.setDisplayName(null, _fields.get(null).getText());
        for (final Language language : _project.getEditorialLanguages()) {
          final FsTextField field = _fields.get(language);
          _description.setDisplayName(language, field.getText());
        }
        // Only hides the dialog; _canceled stays false, so getResult reports success.
        setVisible(false);
      } else if (e.getSource() == _cancel) {
        _canceled = true;
        setVisible(false);
      }
    }

    public boolean getResult() {
      setVisible(true);
      return !_canceled;
    }

    /**
     * Re-runs onChange for every insert, remove or attribute change in any name field.
     */
    private class OnChangeTrigger implements DocumentListener {
      public void insertUpdate(final DocumentEvent e) {
        onChange();
      }

      public void removeUpdate(final DocumentEvent e) {
        onChange();
      }

      public void changedUpdate(final DocumentEvent e) {
        onChange();
      }
    }
  }

  /**
   * Text field that shows a grey placeholder text while it is empty and not focused.
   */
  static class TextFieldWithPlaceholder extends JTextField {
    /**
     * Drawn by paintComponent whenever the field is empty and unfocused.
     */
    private final String placeholder;

    protected void paintComponent(final Graphics g) {
      // Normal painting comes first so the placeholder is drawn over the empty background.
      super.paintComponent(g);

      // If the field does not have the focus and there is no text, draw the placeholder
      if (getText().isEmpty() && FocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != this) {
        g.setColor(Color.LIGHT_GRAY);
        g.setFont(getFont().deriveFont(Font.ITALIC));
        // Fixed offset of 5 pixels from the left and a baseline 15 pixels from the top, in light
        // grey italic.
        g.drawString(placeholder, 5, 15);
        g.dispose();
      }
    }

    /**
     * Takes only the placeholder text; the field starts empty.
     */
    TextFieldWithPlaceholder(final String text) {
      super();
      placeholder = text;
    }
  }

  private void updateFieldValidation() {
    // Accepts an empty text or a text starting with 'http://' or 'https://'
    // followed by at least one character.
    //
    // Basic validation for a possible webedit url. This doesn't match an exact URL pattern.
    final boolean testValid = _webeditPreviewUrlField.getText().matches("^$|^https?://.+");

    if (testValid) {
      // Valid input clears both tooltips and resets the label colour that an earlier failure set.
      _webeditPreviewUrlField.setToolTipText(null);
      cpURLLabel.setToolTipText(null);
      cpURLLabel.setForeground(Color.BLACK);
    } else {
      final String toolTipText = _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebEditContentPreviewURLTooltip");
      _webeditPreviewUrlField.setToolTipText(toolTipText);
      cpURLLabel.setToolTipText(toolTipText);
      cpURLLabel.setForeground(Color.RED);
    }
  }

  /**
   * The three DocumentListener callbacks all run the same check, so any edit of the preview URL
   * updates the label at once.
   */
  @Override
  public void changedUpdate(final DocumentEvent e) {
    updateFieldValidation();
  }

  @Override
  public void insertUpdate(final DocumentEvent e) {
    updateFieldValidation();
  }

  @Override
  public void removeUpdate(final DocumentEvent e) {
    updateFieldValidation();
  }

  /**
   * The ActionListener callback runs the same URL check.
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    updateFieldValidation();
  }

  /**
   * Shows each description by its type label and colours it red when no usable display name
   * exists.
   */
  private class MetadataDescriptionRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
      final Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      final MetadataDescription description = (MetadataDescription) value;
      ((JLabel) component).setText(getTypeLabel(description.getAssociatedType()));
      // Black means isValid holds, red means the user still has to fill in names.
      component.setForeground(isValid(description) ? Color.BLACK : Color.RED);
      return component;
    }

    /**
     * Same rule as the edit dialog's onChange, but it also treats null names as blank: a non-blank
     * fallback suffices, otherwise every editorial language needs a non-blank name.
     */
    private boolean isValid(final MetadataDescription description) {
      final String fallback = description.getDisplayName(null);
      if (fallback == null || fallback.trim().isEmpty()) {
        for (final Language language : _project.getEditorialLanguages()) {
          final String displayName = description.getDisplayName(language);
          if (displayName == null || displayName.trim().isEmpty()) {
            return false;
          }
        }
      }
      return true;
    }
  }
}
