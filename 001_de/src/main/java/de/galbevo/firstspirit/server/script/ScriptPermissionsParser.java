/*
 * Turns a prograde-parsed policy into ScriptPermissions by mapping its priority and converting its
 * deny entries and grant entries into java.security.Permission objects. Any exception while
 * opening, parsing or converting the file is logged, and the defaults are returned instead. Each
 * permission is built reflectively from its class name, name string and actions string.
 */
package de.galbevo.firstspirit.server.script;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sourceforge.prograde.policyparser.ParsedPermission;
import net.sourceforge.prograde.policyparser.ParsedPolicy;
import net.sourceforge.prograde.policyparser.ParsedPolicyEntry;
import net.sourceforge.prograde.policyparser.Parser;
import net.sourceforge.prograde.type.Priority;

/**
 * Loads and converts {@link ScriptPermissions} for the FirstSpirit server.
 *
 * This implementation uses the prograde-parser implementation to load entries from a policy file
 * that is located under "conf/fs-script.policy" in the server base dir.
 * If the policy file is missing or cannot be parsed it loads the default {@link ScriptPermissions} from the {@link ScriptPermissions#getDefault()} method.
 */
class ScriptPermissionsParser {
  /**
   * A Class, not a logger instance, is passed to every Logging call as the log category.
   */
  private static final Class<?> LOGGER = ScriptPermissionsParser.class;

  static ScriptPermissions loadPermissions(ManagerHost host) {
    Path policyPath = host.getBaseDir().toPath().resolve("conf").resolve("fs-script.policy");
    // When the file is absent, no error is logged; the method goes straight to the default
    // permissions.
    if (Files.exists(policyPath)) {
      Parser parser = new Parser();
      Logging.logInfo("Loading script permissions from file: " + policyPath, LOGGER);
      try (Reader reader = Files.newBufferedReader(policyPath)) {
        ParsedPolicy policy = parser.parse(reader);
        // The deny collection is passed before the grant collection. If convertPermission throws
        // for a single bad entry, the exception is caught below and the whole file is replaced by
        // the defaults.
        return new ScriptPermissions(
          convertPriority(policy.getPriority()),
          convertPermissions(policy.getDenyEntries()),
          convertPermissions(policy.getGrantEntries())
        );
      } catch (Exception e) {
        Logging.logError("Error parsing script policy file, fallback to default script permissions - " + e, e, LOGGER);
      }
    }
    Logging.logInfo("Loading default script permissions.", LOGGER);
    return ScriptPermissions.getDefault();
  }

  /**
   * Any priority other than GRANT, including null, maps to DENY.
   */
  private static ScriptPermissions.Priority convertPriority(Priority priority) {
    if (Priority.GRANT == priority) {
      return ScriptPermissions.Priority.GRANT;
    } else {
      return ScriptPermissions.Priority.DENY;
    }
  }

  private static Collection<Permission> convertPermissions(List<ParsedPolicyEntry> policyEntries) {
    // The capacity is sized by the number of entries, not permissions; the list grows as needed.
    // Permissions are flattened in entry order, and duplicates are kept.
    List<Permission> permissions = new ArrayList<Permission>(policyEntries.size());
    for (ParsedPolicyEntry entry : policyEntries) {
      for (ParsedPermission parsed : entry.getPermissions()) {
        permissions.add(convertPermission(parsed));
      }
    }
    return permissions;
  }

  private static Permission convertPermission(ParsedPermission parsed) {
    try {
      // The type must be loadable by this class's loader and must have a public (String, String)
      // constructor. For example, java.io.FilePermission with name "/tmp/-" and actions "read"
      // becomes new FilePermission("/tmp/-", "read"). A class that has such a constructor but is
      // not a Permission fails with a ClassCastException, which the caller's catch handles.
      ClassLoader classLoader = ScriptPermissionsParser.class.getClassLoader();
      @SuppressWarnings("unchecked")
      Class<? extends Permission> clazz = (Class<? extends Permission>) classLoader.loadClass(parsed.getPermissionType());
      Constructor<? extends Permission> constructor = clazz.getConstructor(String.class, String.class);
      return constructor.newInstance(parsed.getPermissionName(), parsed.getActions());
    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e) {
      throw new IllegalArgumentException("Illegal permission: " + parsed.getPermissionType() + "('" + parsed.getPermissionName() + "', '" + parsed.getActions() + "') - " + e, e);
    }
  }
}
