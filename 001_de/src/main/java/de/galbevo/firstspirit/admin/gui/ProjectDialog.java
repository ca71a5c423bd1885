/*
 * Builds a modal admin dialog for editing one project's settings. A list on the left names the
 * setting pages, and selecting one shows its panel in a card layout on the right. The constructor
 * creates each page's panel provider and registers it in three places in the same order: the list
 * entries, a name-to-provider map and a list of help anchors. Some pages are registered only when
 * a license check or a type test passes. Pressing OK copies the values of changed pages onto the
 * project and saves it, then applies repository settings. Cancel, closing the window and a
 * successful OK all tear down every provider and hide the dialog.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.MediaConstraints;
import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.admin.gui.clientapps.ClientApplicationPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.ApplicationPluginsPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.ApplicationsProjectScopePanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.ApplicationsWebScopePanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.CompatibilityPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.GroupPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.MediaConstraintsPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.PermissionPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.ProjectFontsPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.ProjectLayersPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.ProjectOptions;
import de.galbevo.firstspirit.admin.gui.projectpanels.ProjectPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.QuotaPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.RemoteProjectsPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.ResolutionPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.TemplatePanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.TemplateSetPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.UserPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.WebeditSettingsPanel;
import de.galbevo.firstspirit.admin.gui.projectpanels.language.ProjectLanguagePanel;
import de.galbevo.firstspirit.admin.gui.schedule.ScheduleManagePanel;
import de.galbevo.firstspirit.admin.gui.schedule.ScheduleOverviewPanel;
import de.galbevo.firstspirit.admin.gui.schedule.ScheduleTemplatesManagePanel;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsHelpButton;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.ApplicationConfigContainer;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.storage.RepositoryConversionException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Project dialog
 */
public class ProjectDialog extends SelfDisposingDialog implements ActionListener, ListSelectionListener {
  /**
   * logger
   */
  private static final Class<ProjectDialog> LOGGER = ProjectDialog.class;
  //~ Instance fields ==================================================================================================

  public boolean isOk;
  /**
   * The project being edited, taken from the host. The OK branch of actionPerformed writes most
   * page values to this object and ends with its save call.
   */
  private final Project _project;
  /**
   * Its enabled state follows inputOk through the project panel's listener. Enter triggers it
   * anywhere in the focused window.
   */
  private final JButton btnOk;
  private final JButton btnCancel;
  /**
   * Page names. The selected index picks the help anchor in _helpUrlList, and the selected value
   * picks the card and the provider.
   */
  private final JList _optionList;
  private final CardLayout _cardLayout;
  /**
   * Panel components are added to this container only on first selection, each under its page
   * name.
   */
  private final JPanel _cardPanel;
  /**
   * Keys must equal the list entries: selecting an entry with no key here throws
   * IllegalStateException in valueChanged.
   */
  private final Map<String, PanelProvider> _name2PanelProvider;
  /**
   * Page names already added to _cardPanel, so each component is given its titled border and added
   * only once.
   */
  private final Set<String> _addedPanels;

  private final ProjectPanel _projectPanel;
  private final CompatibilityPanel _compatibilityPanel;
  private final ProjectOptions _projectOptions;
  private final TemplatePanel _templatePanel;
  /**
   * Help anchors in the same order as the list entries: list entry i uses anchor i.
   */
  private final List<String> _helpUrlList;
  /**
   * Set only when the server reports Webedit as licensed, so it stays null otherwise and the OK
   * branch checks for null.
   */
  private WebeditSettingsPanel _webeditPanel;
  private final QuotaPanel _quotaPanel;
  private final PermissionPanel _securePanel;
  private final ApplicationsWebScopePanel _webAppPanel;
  private final ProjectLayersPanel _layersPanel;
  /**
   * Null unless the "remoteproject" feature is licensed.
   */
  private RemoteProjectsPanel _remoteProjectsPanel;
  private final MediaConstraintsPanel _mediaConstraintsPanel;
  private final ClientApplicationPanel _clientApplicationPanel;
  /**
   * Null unless the project is an ApplicationConfigContainer.
   */
  private ApplicationPluginsPanel _applicationPluginsPanel;
  private final RepositoryPanel _repositoryPanel;
  private final ManagerProvider _provider;
  private final UserService _userService;
  /**
   * Fixed size set after pack in showDialog, so it replaces the packed size.
   */
  private static final int WIDTH = 1100;
  private static final int HEIGHT = 550;
  /**
   * Reads the same resource key as PANEL_GROUPS, so the list entry named by this value matches
   * that map key.
   */
  private static final String groups = CMSResourceBundle.getResourceBundle().getString("global_Groups");
  private final ProjectFontsPanel _fontsPanel;

  private final FsHelpButton _btnHelp;
  private final GuiHost _host;

  /* Panel names, used as list entries and card names */
  private final static String PANEL_PROJECT = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_projPanName");
  private static final String PANEL_OPTIONS = CMSResourceBundle.getResourceBundle().getString("fs.admin_optionsPanName");
  private static final String PANEL_COMPATIBILITY = CMSResourceBundle.getResourceBundle().getString("fs-resource.admin.gui.projectpanels.CompatibilityPanel_title");
  private final static String PANEL_TEMPLATE = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_templatePanName");
  private final static String PANEL_FONTS = CMSResourceBundle.getResourceBundle().getString("global_Fonts");
  private final static String PANEL_LANGUAGE = CMSResourceBundle.getResourceBundle().getString("fs.admin_Languages");
  private final static String PANEL_RESOLUTION = CMSResourceBundle.getResourceBundle().getString("global_Resolutions");
  private final static String PANEL_USER = CMSResourceBundle.getResourceBundle().getString("global_Users");
  private final static String PANEL_GROUPS = CMSResourceBundle.getResourceBundle().getString("global_Groups");
  private final static String PANEL_DATABASE = CMSResourceBundle.getResourceBundle().getString("fs.admin.ProjectDialog_Databases");
  private final static String PANEL_TEMPLATESET = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_TemplateSetTxt");
  private final static String PANEL_WEBEDIT = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebeditSettingsTitle");
  private final static String PANEL_QUOTA = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectQuota");
  private final static String PANEL_SECURE = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.service.permission.PermissionTxt");
  /**
   * Package-visible, like showPanel, which selects a page by one of these names.
   */
  static final String PANEL_PROJECTAPP = CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin_ProjectWebAppTitle");
  static final String PANEL_WEBAPP = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_WebAppTitle");
  private static final String PANEL_REMOTEPROJECTS = CMSResourceBundle.getResourceBundle().getString("firstspirit.gui.client.admin_RemoteProjectsTitle");
  private static final String PANEL_SCHEDULE_OVERVIEW = CMSResourceBundle.getResourceBundle().getString("fs.admin_ScheduleOverview");
  private static final String PANEL_SCHEDULE_MANAGEMENT = CMSResourceBundle.getResourceBundle().getString("fs.admin_ScheduleManagement");
  private static final String PANEL_SCHEDULE_TASKTEMPLATEMANAGEMENT = CMSResourceBundle.getResourceBundle().getString("fs.admin_ScheduleTaskTemplateManagement");
  private static final String PANEL_MEDIA_CONSTRAINTS = CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.admin_MediaConstraintsSettings");
  private static final String PANEL_CLIENT_APPLICATIONS = CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.admin_ClientApplicationPanel");
  private static final String PANEL_APPLICATION_PLUGINS = CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectApplicationPlugins");
  /**
   * The only page name not read from the resource bundle, so it is the same in every locale.
   */
  private static final String PANEL_REPOSITORY = "Repository";
  /**
   * Broker wrapping the host. It is handed to the project, compatibility, module, remote project
   * and plugin panels.
   */
  private final SpecialistsBroker _broker;

  //~ Constructors =====================================================================================================

  /**
   * Creates a new ProjectDialog object.
   *
   * @param owner        the owner
   * @param host         the GuiHost of the assembly, never null
   * @param title        the title
   * @param provider     the manager provider
   * @param adminService the admin service
   */
  ProjectDialog(Window owner, GuiHost host, String title, ManagerProvider provider, AdminService adminService) {
    super(owner);

    // Closing the window runs the same teardown as Cancel and a successful OK, so providers are
    // released however the dialog is left.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        tearDown();
      }
    });

    _host = host;
    _broker = new AdminHostDelegatingSpecialistBroker(_host);

    _project = host.getProject();
    // The host must supply a project; with assertions off, a null project fails at getName on the
    // next line. Example: title "Edit" with project "Demo" and id 42 gives "Edit, Demo (id=42)".
    assert _project != null;
    setTitle(title + ", " + _project.getName() + " (id=" + _project.getId() + ')');

    _provider = provider;
    _userService = _project.getUserService();

    _name2PanelProvider = new HashMap<>();
    _addedPanels = new HashSet<>();

    Connection connection = host.getConnection();
    // Only for a ServerConnection: asks the session manager for the user session count on this
    // project, passing this connection's session id. A count above zero shows an info dialog with
    // that count before the dialog is built.
    if (connection instanceof ServerConnection) {
      int userCount = _provider.getManager(SessionManager.class).getUserSessionCount(_project.getId(), ((ServerConnection) connection).getSessionId());
      if (userCount > 0) {
        String message = _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectUsageWarning", Integer.toString(userCount));
        CMSDialog.showInfoDialog(message);
      }
    }

    // The inner panels and buttons below are set non-opaque, so they do not paint over this pane's
    // background.
    setContentPane(new BgrdPanel());
    getContentPane().setLayout(new BorderLayout());

    _cardLayout = new CardLayout();
    _cardPanel = new JPanel(_cardLayout);
    _cardPanel.setOpaque(false);

    _optionList = new JList();
    // Single selection, with this dialog as listener, so each selection change reaches
    // valueChanged once it stops adjusting.
    _optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _optionList.addListSelectionListener(this);

    _helpUrlList = new ArrayList<>();

    // scroll panel of options
    JScrollPane optionListSP = new JScrollPane(_optionList);
    // Each scroll unit moves 10 pixels. The list never scrolls sideways and always shows its
    // vertical bar.
    optionListSP.getVerticalScrollBar().setUnitIncrement(10);
    optionListSP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    optionListSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    optionListSP.setBorder(new EtchedBorder());

    // buttons
    JPanel buttons = new JPanel();
    buttons.setLayout(new BorderLayout());
    buttons.setOpaque(false);

    JPanel innerButtons = new JPanel();
    innerButtons.setOpaque(false);

    // The field is assigned inside the add call, so btnOk is set before the lines below use it.
    innerButtons.add(btnOk = new FsButton(_host.getResourceBundle().getString("global_OK")));
    btnOk.setOpaque(false);
    btnCancel = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
    innerButtons.add(btnCancel);
    btnCancel.setOpaque(false);
    buttons.add(innerButtons, BorderLayout.CENTER);

    // create help button
    _btnHelp = new FsHelpButton(host, "admin_index");
    buttons.add(_btnHelp, BorderLayout.EAST);

    // The keystrokes are bound with this dialog as listener. The event source is the button the
    // keystroke was registered on, so Enter runs the OK branch of actionPerformed, Escape the
    // Cancel branch and F1 the help branch.
    btnOk.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    btnCancel.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    _btnHelp.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    getContentPane().add(optionListSP, BorderLayout.WEST);
    getContentPane().add(_cardPanel, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);

    // The list receives this vector now, and the page blocks below fill it. Each block appends its
    // list entry, map entry and help anchor together, so the three stay aligned by position.
    Vector<String> optionListData = new Vector<>();
    _optionList.setListData(optionListData);

    // project panel
    _projectPanel = new ProjectPanel(_broker, _host, adminService);
    // The project page is loaded here. Each change it reports re-evaluates inputOk to enable or
    // disable OK.
    _projectPanel.load(_project);
    _projectPanel.addListener(() -> btnOk.setEnabled(inputOk()));
    optionListData.add(PANEL_PROJECT);
    _name2PanelProvider.put(PANEL_PROJECT, _projectPanel);
    _helpUrlList.add("admin_project");

    // project options
    optionListData.add(PANEL_OPTIONS);
    _projectOptions = new ProjectOptions(this, _host, _project, _userService, _provider);
    _name2PanelProvider.put(PANEL_OPTIONS, _projectOptions);
    _helpUrlList.add("admin_project_option");

    // compatibility settings
    _compatibilityPanel = new CompatibilityPanel(_host);
    // Loaded with the broker and written back with the broker in the OK branch, which stores it
    // without a change check.
    _compatibilityPanel.load(_broker, _project);
    optionListData.add(PANEL_COMPATIBILITY);
    _name2PanelProvider.put(PANEL_COMPATIBILITY, _compatibilityPanel);
    _helpUrlList.add("admin_project_compatibility");

    // template panel
    optionListData.add(PANEL_TEMPLATE);
    _templatePanel = new TemplatePanel(this, host, _project);
    _name2PanelProvider.put(PANEL_TEMPLATE, _templatePanel);
    _helpUrlList.add("admin_project_replace");

    // project fonts
    optionListData.add(PANEL_FONTS);
    _fontsPanel = new ProjectFontsPanel(this, host, _provider, _project);
    _name2PanelProvider.put(PANEL_FONTS, _fontsPanel);
    _helpUrlList.add("admin_project_fonts");

    // languages panel
    optionListData.add(PANEL_LANGUAGE);
    ProjectLanguagePanel languagePanel = new ProjectLanguagePanel(this, host, _project, adminService);
    _name2PanelProvider.put(PANEL_LANGUAGE, languagePanel);
    _helpUrlList.add("admin_project_lang");

    // resolutions panel
    optionListData.add(PANEL_RESOLUTION);
    ResolutionPanel resolutionPanel = new ResolutionPanel(host, _project);
    _name2PanelProvider.put(PANEL_RESOLUTION, resolutionPanel);
    _helpUrlList.add("admin_project_res");

    // user panel
    optionListData.add(PANEL_USER);
    UserPanel userPanel = new UserPanel(this, host, _project, adminService);
    _name2PanelProvider.put(PANEL_USER, userPanel);
    _helpUrlList.add("admin_project_user");

    // group panel
    optionListData.add(groups);
    GroupPanel groupPanel = new GroupPanel(this, host, _project);
    _name2PanelProvider.put(PANEL_GROUPS, groupPanel);
    _helpUrlList.add("admin_project_group");

    // schedule overview panel
    ScheduleOverviewPanel scheduleOverviewPanelProvider = new ScheduleOverviewPanel(host, adminService, provider.getManager(ServerManager.class));
    optionListData.add(PANEL_SCHEDULE_OVERVIEW);
    _name2PanelProvider.put(PANEL_SCHEDULE_OVERVIEW, scheduleOverviewPanelProvider);
    _helpUrlList.add("admin_project_schedule_overview");

    // schedule panel
    ScheduleManagePanel scheduleManagePanel = new ScheduleManagePanel(host, this, adminService, provider);
    optionListData.add(PANEL_SCHEDULE_MANAGEMENT);
    _name2PanelProvider.put(PANEL_SCHEDULE_MANAGEMENT, scheduleManagePanel);
    _helpUrlList.add("admin_project_schedule_management");

    // task template management panel
    ScheduleTemplatesManagePanel scheduleTemplatesManagePanel = new ScheduleTemplatesManagePanel(this, host, adminService);
    optionListData.add(PANEL_SCHEDULE_TASKTEMPLATEMANAGEMENT);
    _name2PanelProvider.put(PANEL_SCHEDULE_TASKTEMPLATEMANAGEMENT, scheduleTemplatesManagePanel);
    _helpUrlList.add("admin_project_action_templates");

    // allowed layers panel
    _layersPanel = new ProjectLayersPanel(provider, _project);
    optionListData.add(PANEL_DATABASE);
    _name2PanelProvider.put(PANEL_DATABASE, _layersPanel);
    _helpUrlList.add("admin_project_database");

    // project TemplateSetPanel
    TemplateSetPanel templateSetPanel = new TemplateSetPanel(this, _host, provider, _project);
    optionListData.add(PANEL_TEMPLATESET);
    _name2PanelProvider.put(PANEL_TEMPLATESET, templateSetPanel);
    _helpUrlList.add("admin_project_template");

    // The page is added only when the license answer is TRUE; a null answer counts as not
    // licensed.
    Boolean webeditAllowed = ((ServerManager) _provider.getManager(ServerManager.class)).isWebeditLicensed();
    if (webeditAllowed != null && webeditAllowed) {
      _webeditPanel = new WebeditSettingsPanel(this, host, _project, _provider);
      optionListData.add(PANEL_WEBEDIT);
      _name2PanelProvider.put(PANEL_WEBEDIT, _webeditPanel);
      _helpUrlList.add("admin_project_weblogin");
    }

    // quota
    _quotaPanel = new QuotaPanel(_project);
    optionListData.add(PANEL_QUOTA);
    _name2PanelProvider.put(PANEL_QUOTA, _quotaPanel);
    _helpUrlList.add("admin_project_quota");

    // PermissionPanel
    _securePanel = new PermissionPanel(this, host, _project);
    optionListData.add(PANEL_SECURE);
    _name2PanelProvider.put(PANEL_SECURE, _securePanel);
    _helpUrlList.add("admin_project_permissions");

    // modules
    ApplicationsProjectScopePanel projectAppPanel = new ApplicationsProjectScopePanel(this, _host, _broker, _project, ((PublicAccess) adminService).getConnection());
    optionListData.add(PANEL_PROJECTAPP);
    _name2PanelProvider.put(PANEL_PROJECTAPP, projectAppPanel);
    _helpUrlList.add("admin_project_components");

    _webAppPanel = new ApplicationsWebScopePanel(this, _host, _broker, _project, ((PublicAccess) adminService).getConnection());
    optionListData.add(PANEL_WEBAPP);
    _name2PanelProvider.put(PANEL_WEBAPP, _webAppPanel);
    _helpUrlList.add("admin_project_webcomponents");

    // check, if feature is licensed
    if (((LicenseManager) _provider.getManager(LicenseManager.class)).isFeatureLicensed("remoteproject")) {
      _remoteProjectsPanel = new RemoteProjectsPanel(this, host, _provider, adminService, _broker);
      optionListData.add(PANEL_REMOTEPROJECTS);
      _name2PanelProvider.put(PANEL_REMOTEPROJECTS, _remoteProjectsPanel);
      _helpUrlList.add("admin_project_remote");
    }

    // media constraints
    _mediaConstraintsPanel = new MediaConstraintsPanel(_host, _project);
    optionListData.add(PANEL_MEDIA_CONSTRAINTS);
    _name2PanelProvider.put(PANEL_MEDIA_CONSTRAINTS, _mediaConstraintsPanel);
    _helpUrlList.add("admin_project_mediarestr");

    // client applications
    _clientApplicationPanel = new ClientApplicationPanel(_host, _project);
    optionListData.add(PANEL_CLIENT_APPLICATIONS);
    _name2PanelProvider.put(PANEL_CLIENT_APPLICATIONS, _clientApplicationPanel);
    _helpUrlList.add("admin_project_clientapp");

    // application plugins
    if (_project instanceof ApplicationConfigContainer) {
      _applicationPluginsPanel = new ApplicationPluginsPanel((ApplicationConfigContainer) _project, _broker);
      optionListData.add(PANEL_APPLICATION_PLUGINS);
      _name2PanelProvider.put(PANEL_APPLICATION_PLUGINS, _applicationPluginsPanel);
      _helpUrlList.add("admin_project_applications");
    }

    // repository panel
    _repositoryPanel = new RepositoryPanel(_project, _provider);
    optionListData.add(PANEL_REPOSITORY);
    _name2PanelProvider.put(PANEL_REPOSITORY, _repositoryPanel);
    _helpUrlList.add("admin_project_repository");

    // A mismatch only logs a warning. valueChanged still checks the index, but every anchor after
    // the gap would belong to the following page.
    if (_helpUrlList.size() != optionListData.size()) {
      Logging.logWarning("help url's out of sync", LOGGER);
    }

    // Button listeners are attached only after every page exists, so a press cannot reach a field
    // that is not yet set.
    btnCancel.addActionListener(this);
    btnOk.addActionListener(this);

    // Modal, so setVisible(true) in showDialog blocks the caller until tearDown hides the dialog.
    setModal(true);
  }

  /**
   * Tears down all panel providers and hides the dialog.
   */
  private void tearDown() {
    if (_name2PanelProvider != null) {
      // Every registered provider is torn down, including pages never selected and so never added
      // to the card panel. HashMap order is unspecified, so providers must not rely on each
      // other's teardown order.
      for (PanelProvider panelProvider : _name2PanelProvider.values()) {
        panelProvider.tearDown();
      }
    }
    // Hiding the modal dialog returns control to the caller blocked in showDialog.
    setVisible(false);
  }

  //~ Methods ==========================================================================================================

  /**
   * Show the dialog
   */
  public void showDialog() {
    // Selecting index 0 fires valueChanged, which adds and shows the first page and sets its help
    // anchor. The selection is queued on the event thread rather than done inline.
    EventDispatchThreadHelper.invokeLater(() -> _optionList.setSelectedIndex(0));

    // pack lays out the components, then setSize fixes the dialog at 1100 by 550, and it is
    // centered before being shown.
    pack();
    setSize(WIDTH, HEIGHT);
    GuiUtil.centerWindow(this, null);
    setVisible(true);
  }

  /**
   * Return project object.
   *
   * @return the new/edited project.
   */
  public Project getProject() {
    // After OK this object carries the copied page values; after Cancel it has been refreshed.
    return _project;
  }

  /**
   * Handles the pressing of the buttons.
   *
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(final ActionEvent ae) {
    // OK flow: the project page stores first, then each page's values are copied when that page
    // reports a change, then the project is saved. Repository settings and reference rebuilding
    // follow only after the save.
    if (ae.getSource() == btnOk) {
      isOk = true;

      // Set only by the properties template step. It changes the message shown after saving and
      // skips the repository step, but it does not stop the save.
      boolean editError = false;
      //save project changes

      boolean storedSuccessfully = _projectPanel.store(_project);
      if (!storedSuccessfully) {
        return;
      }

      _compatibilityPanel.store(_broker, _project);

      // Broken link page and media and the alternative page are written only when their own flags
      // report a change. The not-translated strategy is written whenever the template page changed
      // at all.
      if (_templatePanel.hasChanged()) {
        if (_templatePanel.hasBrokenLinkPageChanged()) {
          _project.setBrokenLinkPage(_templatePanel.getBrokenLinkPage());
        }

        if (_templatePanel.hasBrokenLinkMediaChanged()) {
          _project.setBrokenLinkMedia(_templatePanel.getBrokenLinkMedia());
        }

        _project.setNotTranslatedPageStrategy(_templatePanel.getNotTranslatedPageStrategy());

        if (_templatePanel.hasNotTranslatedAlternativePageChanged()) {
          _project.setNotTranslatedAlternativePage(_templatePanel.getNotTranslatedAlternativePage());
        }
      }

      //Webedit
      if (_webeditPanel != null && _webeditPanel.hasChanged()) {
        _project.setUseWebEdit(_webeditPanel.useWebEdit());
        _project.setWebEditTemplateSet(_webeditPanel.getWebEditTemplateSet());
        _project.setWebeditSystemFolder(_webeditPanel.getSystemFolder());
        _project.setWebeditDefaultTemplate(_webeditPanel.getDefaultTemplate());
        _project.setWebeditDefaultWorkflow(_webeditPanel.getDefaultWorkflow());
        _project.setWebeditWorkflowGroupProvider(_webeditPanel.getWorkflowAgent());
        _project.setWebeditStoreMapping(_webeditPanel.getStoreMapping());
        ((ProjectImpl) _project).setHistoryTimelineProvider(_webeditPanel.getHistoryTimelineProvider());
        ((ProjectImpl) _project).setFutureTimelineProvider(_webeditPanel.getFutureTimelineProvider());
        _project.setWebeditPreviewUrl(_webeditPanel.getWebeditPreviewUrl());
      }

      //quota
      if (_quotaPanel.hasChanged()) {
        _project.setQuotaHDD(_quotaPanel.getMaxHDD());
        _project.setQuotaPages(_quotaPanel.getMaxPages());
        _project.setQuotaMail(_quotaPanel.getMailAdress());
      }

      //security
      if (_securePanel.hasChanged()) {
        if (_securePanel.hasSecureMediaFolderChanged()) {
          _project.setSecureMediaFolder(_securePanel.getSecureMediaFolder());
        }
        _project.setSecureAccessURL(_securePanel.getSecureAccessURL());
        _project.setPermissionVariable(_securePanel.getPermissionVariable());
        _project.setSecureDefaultAllow(_securePanel.getDefaultAllow());
      }

      //allowed layers
      if (_layersPanel.hasChanged()) {
        _project.setLayers(_layersPanel.getAllowedLayers());
        _project.setReadOnlyLayers(_layersPanel.getReadOnlyLayers());
        _project.setNoSchemaSyncLayers(_layersPanel.getNoSchemaSyncLayers());
      }

      //remote
      if (_remoteProjectsPanel != null && _remoteProjectsPanel.hasChanged()) {
        _project.setRemoteProjectConfigurations(_remoteProjectsPanel.getRemoteProjectConfigs());
      }

      //media constraints
      if (_mediaConstraintsPanel != null && _mediaConstraintsPanel.hasChanged()) {
        // The project's current constraints object is changed in place and then set back on the
        // project, followed by the three enable flags.
        final MediaConstraints mc = _project.getMediaConstraints();
        mc.setMaxFileSize(_mediaConstraintsPanel.getMaxFileSize());
        mc.setMaxImageSize(_mediaConstraintsPanel.getMaxImageSize());
        mc.setAllowedExtensions(_mediaConstraintsPanel.getAllowedMediaExtensions());
        _project.setMediaConstraints(mc);

        _project.setMediaSizeLimitEnabled(_mediaConstraintsPanel.isMediaSizeLimitEnabled());
        _project.setMediaExtensionCheckEnabled(_mediaConstraintsPanel.isMediaTypeRestrictionEnabled());
        _project.setMediaStrictMimeCheckEnabled(_mediaConstraintsPanel.isStrictMimeCheckingEnabled());
      }

      //client applications
      if (_clientApplicationPanel.hasChanged()) {
        // Client applications and plugins are saved by their own panels rather than copied into
        // the project.
        _clientApplicationPanel.save();
      }

      //application plugins
      if (_applicationPluginsPanel != null && _applicationPluginsPanel.hasChanged()) {
        _applicationPluginsPanel.save();
      }

      //Fonts
      if (_fontsPanel.hasChanged()) {
        // Fonts are stored as the custom property "Fonts".
        _project.setCustomProperties("Fonts", _fontsPanel.getFonts());
      }

      if (_projectOptions.hasChanged()) {
        if (_projectOptions.hasPreviewParameterTemplateChanged()) {
          _project.setPreviewParameterTemplate(_projectOptions.getPreviewParameterTemplate());
        }
        if (_projectOptions.hasMetadataTemplateChanged()) {
          _project.setMetadataTemplate(_projectOptions.getMetadataTemplate());
        }
        if (_projectOptions.hasRedirectTemplateChanged()) {
          _project.setRedirectTemplate(_projectOptions.getRedirectTemplate());
        }
        if (_projectOptions.hasDeleteWorkflowChanged()) {
          _project.setDeleteWorkflow(_projectOptions.getDeleteWorkflow());
        }
        _project.setRenderExternalLinks(_projectOptions.getRenderExternalLinks());
        // The comment mode is set for each of the six store types from the options page, every
        // time the options page changed.
        _project.setRevisionCommentMode(Store.Type.TEMPLATESTORE, _projectOptions.getTemplateStoreCommentMode());
        _project.setRevisionCommentMode(Store.Type.PAGESTORE, _projectOptions.getPageStoreCommentMode());
        _project.setRevisionCommentMode(Store.Type.SITESTORE, _projectOptions.getSiteStoreCommentMode());
        _project.setRevisionCommentMode(Store.Type.MEDIASTORE, _projectOptions.getMediaStoreCommentMode());
        _project.setRevisionCommentMode(Store.Type.CONTENTSTORE, _projectOptions.getContentStoreCommentMode());
        _project.setRevisionCommentMode(Store.Type.GLOBALSTORE, _projectOptions.getGlobalStoreCommentMode());
        // Editorial languages are replaced: each current one is removed, then the page's list is
        // added in its order. An empty list from the page leaves the project with none.
        for (Language language : _project.getEditorialLanguages()) {
          _project.removeEditorialLanguage(language);
        }
        for (Language language : _projectOptions.getEditorialLanguages()) {
          _project.addEditorialLanguage(language);
        }
        _project.setShowReferenceNames(_projectOptions.showReferenceNames());
        // Preview viewports are replaced the same way, but only when their own flag reports a
        // change.
        if (_projectOptions.hasPreviewViewportsChanged()) {
          for (PreviewViewport viewport : _project.getPreviewViewports()) {
            _project.removePreviewViewport(viewport);
          }
          for (PreviewViewport viewport : _projectOptions.getPreviewViewports()) {
            _project.addPreviewViewport(viewport);
          }
        }

        if (_projectOptions.hasProjectPropertiesTemplateChanged()) {
          try {
            // The global store is fetched with the false flag, and any failure getting it or its
            // properties is caught below and sets editError.
            GlobalStoreRoot globalStore = (GlobalStoreRoot) _userService.getStore(Store.Type.GLOBALSTORE, false);

            ProjectProperties projectProperties = globalStore.getProjectProperties();
            boolean oldTemplateValid = true;
            Template oldTemplate = null;
            // No defined template gives null. An unresolvable reference marks the old template
            // invalid, which forces a save below.
            try {
              oldTemplate = projectProperties.isTemplateDefined() ? projectProperties.getTemplate() : null;
            } catch (ReferenceNotFoundException e) {
              oldTemplateValid = false;
            }
            PageTemplate newTemplate = _projectOptions.getProjectPropertiesTemplate();
            // Save when the old template cannot be resolved or differs. Examples: old null and new
            // null gives no save; old null and new T saves; old A and new A, with A equal to A,
            // gives no save.
            if (!oldTemplateValid || hasAttributeChanged(oldTemplate, newTemplate)) {
              // save if the old template could not be resolved or the template changed
              try {
                // The lock is taken before the template changes and released in finally even if
                // setTemplate or save throws. A failure sets editError and the project save still
                // runs.
                projectProperties.setLock(true);
                projectProperties.setTemplate(newTemplate);
                projectProperties.save("change properties template", true);
              } catch (final Exception ex) {
                Logging.logError("Error writing _project property page!", ex, ProjectDialog.class);
                editError = true;
              } finally {
                projectProperties.setLock(false);
              }
            }
          } catch (Exception e) {
            Logging.logError("error setting _project properties template - " + e, e, ProjectDialog.class);
            editError = true;
          }
        }
      }

      try {
        // If the save or a later step throws, the catch refreshes the project and shows an error
        // dialog. tearDown is skipped when the exception comes before it, so the dialog stays
        // open.
        _project.save();
        if (editError) {
          CMSDialog.showInfoDialog(this, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectEditErrorMsg"));
        } else {
          CMSDialog.showInfoDialog(this, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectEditedMsg"));

          // Runs only after a save with no edit error, when the page changed and its encryption
          // parameters pass the test with both flags false. A RepositoryConversionException starts
          // a RepositoryConverter with the same properties and the page's fast-path choice.
          if (_repositoryPanel != null && _repositoryPanel.hasChanged() && (_repositoryPanel.testEncryptionParameters(false, false))) {
            final RepositoryManager repositoryManager = _provider.getManager(RepositoryManager.class);
            try {
              repositoryManager.setRepositoryProperties(_project.getId(), _repositoryPanel.getProperties());
            } catch (RepositoryConversionException e) {
              GuiUtil.execute(new RepositoryConverter(_host.getResourceBundle(), this, repositoryManager, _project.getId(), _repositoryPanel.getProperties(), _repositoryPanel.useFastPathConversion()));
            }
          }
        }
        // The dialog is torn down and hidden before references are rebuilt.
        tearDown();

        // A changed metadata template makes the admin service's project storage rebuild references
        // for this project. This is skipped when the host has no connection.
        if (_projectOptions.hasMetadataTemplateChanged()) {
          final Connection connection = _host.getConnection();
          if (connection != null) {
            connection.getService(AdminService.class).getProjectStorage().rebuildReferences(getProject());
          }
        }
      } catch (Exception e) {
        _project.refresh();
        CMSDialog.showErrorDialog(this, _host.getResourceBundle().getString("de.galbevo.firstspirit.admin_ProjectEditFailedMsg") + "!" + '\n', e);
      } finally {
        // The connection cache is cleared after a success or a failure alike, but not after the
        // early return when the project page failed to store.
        final Connection connection = _host.getConnection();
        if (connection instanceof ConnectionImpl) {
          ((ConnectionImpl) connection).clearCache();
        }
      }
    } else if (ae.getSource() == btnCancel) {
      // Cancel copies no page values. The project is refreshed before the providers are torn down.
      _project.refresh();
      tearDown();
    } else if (ae.getSource() == _btnHelp) {
      // doClick fires the help button's own listeners. This dialog is bound to that button only
      // through the F1 keystroke, not through addActionListener, so the click does not come back
      // here.
      _btnHelp.doClick();
    }

    // Repaints after every branch, including an event whose source matches no button.
    repaint();
  }

  /**
   * Null-safe inequality. A null old value counts as changed only when the new value is non-null;
   * otherwise equals decides. Example: (null, null) gives false, and (A, B) with A not equal to B
   * gives true.
   */
  private boolean hasAttributeChanged(final Object oldValue, final Object newValue) {
    if (oldValue == null) {
      return newValue != null;
    }
    return !oldValue.equals(newValue);
  }

  void showPanel(final String panel) {
    // Runs on the event thread. Selecting the named entry, such as PANEL_WEBAPP, scrolls the list
    // to it and fires valueChanged, which shows that page.
    EventDispatchThreadHelper.invokeLater(() -> {
      _optionList.setSelectedValue(panel, true);
      paint(_optionList.getGraphics());
      update(_optionList.getGraphics());
    });
  }

  public void valueChanged(final ListSelectionEvent le) {
    // Events still adjusting are ignored, so each finished selection switches the page once.
    if (!le.getValueIsAdjusting()) {
      final String panelName = _optionList.getSelectedValue().toString();

      int id = _optionList.getSelectedIndex();
      // The index check keeps the lookup inside _helpUrlList when that list is shorter than the
      // entries; the anchor is then left as it was.
      if (id < _helpUrlList.size()) {
        _btnHelp.setAnchorName(_helpUrlList.get(id));
      }

      // panels are added to the card layout lazily on first selection
      if (!_addedPanels.contains(panelName)) {
        // A name in the list with no map key stops here with an exception rather than adding an
        // empty card.
        final PanelProvider panelProvider = _name2PanelProvider.get(panelName);
        if (panelProvider == null) {
          throw new IllegalStateException("panelProvider == null for '" + panelName + '\'');
        }
        // The border titled with the page name is set once, just before the component is added to
        // the card panel under that same name.
        panelProvider.getComponent().setBorder(new TitledBorder(panelName));
        _cardPanel.add(panelProvider.getComponent(), panelName);
        _addedPanels.add(panelName);
      }

      // The card name equals the list entry, so the page just added or added earlier is shown.
      _cardLayout.show(_cardPanel, panelName);
    }
  }
  //~ Methods ==========================================================================================================

  private boolean inputOk() {
    // OK is enabled only when the project page is valid and the project has at least one language
    // and at least one resolution. For example, an empty language list disables OK whatever the
    // page holds.
    return (_projectPanel.isValid() && !_project.getLanguages().isEmpty() && !_project.getResolutions().isEmpty());
  }

}
