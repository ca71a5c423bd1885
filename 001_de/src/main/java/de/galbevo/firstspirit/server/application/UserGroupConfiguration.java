package de.galbevo.firstspirit.server.application;

import de.galbevo.common.base.Logging;
import de.galbevo.common.tools.Streams;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.Configuration;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Applications can be configured to be visible only by certain groups.
 * To enable this functionality, create a configuration file usergroup.ini in the configuration
 * directory of the application's module component.
 * (WARNING: If the configuration file is not found, your application will be visible to every user!)
 *
 * File content example
 * <code>
 *     group.0 = Admin
 *     group.1 = MyUserGroup
 *     group.2 = ...
 * </code>
 * Other parameters will be ignored.
 */
public class UserGroupConfiguration implements Configuration<ServerEnvironment> {

  private static final Class<UserGroupConfiguration> LOGGER = UserGroupConfiguration.class;

  private static final String CONFIG_FILE = "usergroup.ini";
  private static final String CONFIG_GROUP_PREFIX = "group.";

  private ServerEnvironment _env;
  private Properties _properties;
  private JComponent _component;

  public static boolean checkVisibility(BaseContext context, String moduleName, String componentName) {
    // get required specialists
    ServicesBroker broker = context.requireSpecialist(ServicesBroker.TYPE);
    AdminService adminService = broker.getService(AdminService.class);
    ServerConnection connection = (ServerConnection) adminService.getConnection();
    ModuleManager moduleManager = connection.getManager(ModuleManager.class);

    // access config files
    EnvironmentDescriptor env = new EnvironmentDescriptor(moduleName, componentName, -1, ComponentDescriptor.Scope.SERVER, null);
    FileSystem<?> fileSystem;
    try {
      // Scope SERVER and the index -1 make the descriptor address the component's server-side
      // configuration directory.
      fileSystem = moduleManager.getFileSystem(env, ModuleManager.DirType.CONF);
    } catch (Exception e) {
      // A configuration directory that cannot be reached also leaves the application visible to
      // all users.
      Logging.logError("Failed accessing configuration for " + moduleName + '.' + componentName, LOGGER);
      // configuration not accessible for the following app: make it visible
      return true;
    }
    Properties properties = load(fileSystem);

    // gain property groups
    List<String> groups = getGroups(properties);
    // A missing file, an empty file or a file without group.0 all give an empty list, and every
    // user then sees the application.
    if (groups.isEmpty()) {
      // no access rules defined for the following app: make it visible
      return true;
    }

    // check if groups of user match with configured groups
    User user = connection.getUser();
    // Assumes the connection's user is a UserImpl; any other User implementation fails here with a
    // ClassCastException.
    for (ExternalGroupDTO group : ((UserImpl) user).getGroups()) {
      // Matching is by exact, case-sensitive group name against the configured list.
      if (groups.contains(group.getName())) {
        return true;
      }
    }

    // no group matched => no access
    return false;
  }


  @Override
  public boolean hasGui() {
    return true;
  }


  /**
   * A TextArea based component to configure user groups.
   */
  @Override
  public JComponent getGui(Frame applicationFrame) {
    if (_component == null) {
      _component = new JPanel();
      _component.setLayout(new BorderLayout());
      _component.setBorder(BorderFactory.createTitledBorder(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_StartpageApplicationGroups")));
      _component.setPreferredSize(new Dimension(400, 200));

      // add component description
      JLabel description = new JLabel(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_StartpageApplicationGroupsDescription"));
      _component.add(description, BorderLayout.NORTH);

      // add text area with the configured groups
      FsTextArea textArea = new FsTextArea();
      _component.add(new JScrollPane(textArea), BorderLayout.CENTER);

      // _properties is only set by load(), so it is expected to run before the first call; the
      // panel is built once and later reloads do not refresh its text.
      List<String> groups = getGroups(_properties);
      textArea.setText(StringUtil.implode(groups, "\n"));

      // when text is changed, then store groups within _properties
      textArea.getDocument().addDocumentListener(new GroupsPropertyBinder(_properties));
    }
    return _component;
  }

  @Override
  public void load() {
    _properties = load(_env.getConfDir());
  }

  private static Properties load(FileSystem<? extends FileHandle> fileSystem) {
    InputStream in;
    try {
      FileHandle handle = fileSystem.obtain("/");
      Properties properties = new Properties();
      FileHandle child = handle.getChild(CONFIG_FILE);
      // Without the file an empty Properties is returned rather than an error, which callers treat
      // as no restriction.
      if (child.isFile()) {
        in = child.load();
        try {
          properties.load(in);
        } finally {
          Streams.close(in);
        }
      }
      return properties;
    } catch (IOException e) {
      // The IOException cause is not attached to the IOError here, unlike in store().
      throw new IOError("error during access configuration directory");
    }
  }

  /**
   * Extracts a list of groups configured within given property set.
   *
   * @param properties to be used
   * @return group list
   */
  private static List<String> getGroups(final Properties properties) {
    List<String> groups = new ArrayList<>();
    // Keys are read from group.0 upward and stop at the first missing index, so a gap drops every
    // later entry: group.0 and group.2 yield only the first.
    for (int i = 0; properties.containsKey(CONFIG_GROUP_PREFIX + i); i++) {
      groups.add(properties.getProperty(CONFIG_GROUP_PREFIX + i));
    }
    return groups;
  }

  /**
   * Sets given list of {@code groups} to given {@code properties}.
   *
   * @param properties to be used
   * @param groups list to be configured
   */
  private static void setGroups(final Properties properties, final List<String> groups) {
    // clear old groups
    for (String name : new HashSet<>(properties.stringPropertyNames())) {
      // Every key starting with group. is removed, including ones outside the numeric sequence,
      // before the list is renumbered from zero.
      if (name.startsWith(CONFIG_GROUP_PREFIX)) {
        properties.remove(name);
      }
    }
    // insert new groups as listed
    for (int i = 0; i < groups.size(); i++) {
      properties.setProperty(CONFIG_GROUP_PREFIX + i, groups.get(i));
    }
  }

  void setGroups(final List<String> groups) {
    //  set groups to the properties
    if (_properties != null) {
      setGroups(_properties, groups);
    }
  }

  @Override
  public void store() {
    OutputStream out = null;
    try {
      FileHandle handle = _env.getConfDir().obtain("/");
      FileHandle contextHandle = handle.getChild(CONFIG_FILE);
      out = contextHandle.getOutputStream();
      // Writes all properties, so keys other than group.N read from the file are kept.
      _properties.store(out, null);
    } catch (IOException e) {
      throw new IOError("error accessing configuration directory", e);
    } finally {
      Streams.close(out);
    }
  }

  public Set<String> getParameterNames() {
    if (_properties != null) {
      return _properties.stringPropertyNames();
    }
    return Collections.emptySet();
  }

  public String getParameter(String name) {
    if (_properties != null) {
      return _properties.getProperty(name);
    }
    return null;
  }

  @Override
  public void init(String moduleName, String componentName, ServerEnvironment env) {
    _env = env;
  }

  public ServerEnvironment getEnvironment() {
    return _env;
  }

  private static class GroupsPropertyBinder implements DocumentListener {

    private final Properties _properties;

    GroupsPropertyBinder(Properties properties) {
      _properties = properties;
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
      update(e.getDocument());
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
      update(e.getDocument());
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
      update(e.getDocument());
    }

    private void update(final Document document) {
      try {
        List<String> groups = new ArrayList<>();
        String text = document.getText(0, document.getLength());
        // Blank and whitespace-only lines are dropped and each name is trimmed, so a line of "
        // Admin " stores Admin.
        for (String line: text.split("\n")) {
          line = line.trim();
          if (!line.isEmpty()) {
            groups.add(line);
          }
        }
        // Writes to the same Properties instance given at construction, which is the one store()
        // later saves.
        UserGroupConfiguration.setGroups(_properties, groups);
      } catch (BadLocationException ignored) {
        // should not happen
      }
    }
  }

}
