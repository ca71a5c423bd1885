/*
 * Keeps a list of user group names in usergroup.ini under keys group.0, group.1 and so on, edits
 * it in a Swing panel and decides from it whether a component is visible to the current user. The
 * Configuration lifecycle expects init first, since load reads from the environment's conf
 * directory. It expects load before getGui, since the panel reads and binds to the loaded
 * Properties. Edits in the text area write straight into that Properties object through
 * GroupsPropertyBinder and reach disk only when store is called. checkVisibility is static and
 * reads the file of any named module component independently of an instance.
 */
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

public class UserGroupConfiguration implements Configuration<ServerEnvironment> {

  private static final Class<UserGroupConfiguration> LOGGER = UserGroupConfiguration.class;
  private static final String CONFIG_FILE = "usergroup.ini";
  private static final String CONFIG_GROUP_PREFIX = "group.";

  private ServerEnvironment _env;
  private Properties _properties;

  /**
   * Returns true when the conf directory cannot be obtained, when no groups are configured (a
   * missing file included), or when one of the user's group names equals a configured name;
   * otherwise false.
   */
  public static boolean checkVisibility(BaseContext context, String moduleName, String componentName) {
    final ServicesBroker servicesBroker = context.requireSpecialist(ServicesBroker.TYPE);
    final AdminService adminService = servicesBroker.getService(AdminService.class);
    final ServerConnection connection = (ServerConnection) adminService.getConnection();
    final ModuleManager moduleManager = connection.getManager(ModuleManager.class);

    // Describes the server-scoped component so the ModuleManager can resolve its configuration
    // directory.
    final EnvironmentDescriptor env = new EnvironmentDescriptor(moduleName, componentName, -1L, ComponentDescriptor.Scope.SERVER, null);
    FileSystem<?> fileSystem;
    try {
      fileSystem = moduleManager.getFileSystem(env, ModuleManager.DirType.CONF);
    } catch (Exception e) {
      Logging.logError("Failed accessing configuration for " + moduleName + '.' + componentName, LOGGER);
      return true; // on error, make it visible
    }
    final Properties properties = load(fileSystem);
    final List<String> groups = getGroups(properties);
    if (!groups.isEmpty()) {
      final User user = connection.getUser();

      // Matching uses List.contains, so names are compared with equals and are case-sensitive.
      for (ExternalGroupDTO group : user.getGroups()) {
        if (groups.contains(group.getName())) {
          return true;
        }
      }

      return false;
    }

    // when no group-restriction is configured, the plugin is visible to everyone
    return true;
  }

  @Override
  public boolean hasGui() {
    return true;
  }

  private JComponent _component;

  @Override
  public JComponent getGui(Frame applicationFrame) {
    // The panel is built once and cached; later calls return the same component and do not reread
    // the groups.
    if (_component == null) {
      _component = new JPanel();
      _component.setLayout(new BorderLayout());
      _component.setBorder(BorderFactory.createTitledBorder(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_StartpageApplicationGroups")));
      _component.setPreferredSize(new Dimension(400, 200));

      final JLabel description = new JLabel(CMSResourceBundle.getString("de.galbevo.firstspirit.admin_StartpageApplicationGroupsDescription"));
      _component.add(description, BorderLayout.NORTH);

      final FsTextArea textArea = new FsTextArea();
      _component.add(new JScrollPane(textArea), BorderLayout.CENTER);

      final List<String> groups = getGroups(_properties);
      textArea.setText(StringUtil.implode(groups, "\n"));

      // The binder gets the same Properties reference, so every edit replaces the group keys held
      // by this instance.
      textArea.getDocument().addDocumentListener(new GroupsPropertyBinder(_properties));
    }
    return _component;
  }

  @Override
  public void load() {
    _properties = load(_env.getConfDir());
  }

  /**
   * Yields an empty Properties when usergroup.ini is not a file, so callers see no groups rather
   * than an error; IOExceptions while obtaining or reading are rethrown as IOError.
   */
  private static Properties load(FileSystem<? extends FileHandle> fileSystem) {
    try {
      final FileHandle configFolder = fileSystem.obtain("/");
      final Properties properties = new Properties();

      final FileHandle context = configFolder.getChild(CONFIG_FILE);
      if (context.isFile()) {
        final InputStream in = context.load();
        try {
          properties.load(in);
        } finally {
          // Closes the stream even when properties.load fails.
          Streams.close(in);
        }
      }

      return properties;
    } catch (IOException e) {
      throw new IOError("error during access configuration directory");
    }
  }

  private static List<String> getGroups(Properties properties) {
    final List<String> groups = new ArrayList<String>();
    // Reads only an unbroken run of indices from 0: with group.0, group.1 and group.3 present the
    // result holds two names, and without group.0 it is empty.
    for (int i = 0; properties.containsKey(CONFIG_GROUP_PREFIX + i); i++) {
      groups.add(properties.getProperty(CONFIG_GROUP_PREFIX + i));
    }
    return groups;
  }

  /**
   * Removes every key starting with group., including ones outside the contiguous run, then writes
   * the list renumbered from 0, so [a, b] becomes group.0=a and group.1=b.
   */
  private static void setGroups(Properties properties, List<String> groups) {
    // remove old group-settings
    for (String name : new HashSet<String>(properties.stringPropertyNames())) {
      if (name.startsWith(CONFIG_GROUP_PREFIX)) {
        properties.remove(name);
      }
    }

    // store new settings
    for (int i = 0; i < groups.size(); i++) {
      properties.setProperty(CONFIG_GROUP_PREFIX + i, groups.get(i));
    }
  }

  /**
   * Does nothing before load has set the properties.
   */
  void setGroups(List<String> groups) {
    if (_properties != null) {
      setGroups(_properties, groups);
    }
  }

  @Override
  public void store() {
    OutputStream out = null;
    try {
      FileHandle configFolder = _env.getConfDir().obtain("/");
      FileHandle context = configFolder.getChild(CONFIG_FILE);
      out = context.getOutputStream();
      // Writes all held properties, not only the group keys, with no header comment.
      _properties.store(out, null);
    } catch (IOException e) {
      throw new IOError("error accessing configuration directory", e);
    } finally {
      Streams.close(out);
    }
  }

  @Override
  public Set<String> getParameterNames() {
    // Before load both parameter accessors report nothing: an empty set here and null from
    // getParameter.
    if (_properties != null) {
      return _properties.stringPropertyNames();
    }
    return Collections.emptySet();
  }

  @Override
  public String getParameter(final String name) {
    if (_properties != null) {
      return _properties.getProperty(name);
    }
    return null;
  }

  @Override
  public void init(final String moduleName, final String componentName, final ServerEnvironment env) {
    // Module and component names are not kept; only the environment is.
    _env = env;
  }

  @Override
  public ServerEnvironment getEnvironment() {
    return _env;
  }

  private static class GroupsPropertyBinder implements DocumentListener {
    private final Properties _properties;

    GroupsPropertyBinder(Properties properties) {
      _properties = properties;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      update(e.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      update(e.getDocument());
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      update(e.getDocument());
    }

    /**
     * Re-parses the whole text on each change: split on newline, each line trimmed and blank lines
     * dropped, so two padded names separated by an empty line are stored as group.0 and group.1
     * holding the trimmed names.
     */
    private void update(Document document) {
      try {
        List<String> groups = new ArrayList<String>();
        String text = document.getText(0, document.getLength());
        for (String line : text.split("\n")) {
          line = line.trim();
          if (!line.isEmpty()) {
            groups.add(line);
          }
        }

        setGroups(_properties, groups);
      } catch (BadLocationException e) {
        // (should be) impossible
      }
    }
  }
}
