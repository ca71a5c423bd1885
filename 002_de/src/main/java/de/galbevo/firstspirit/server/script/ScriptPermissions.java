/*
 * Permission set for scripts that decides each check from a deny list and a grant list under a
 * chosen priority. It also turns itself into an access-control context for running scripts. add
 * always throws and elements is empty, so the lists act only through implies.
 */
package de.galbevo.firstspirit.server.script;

import java.security.AccessControlContext;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

public class ScriptPermissions extends PermissionCollection {

  private static final long serialVersionUID = 1L;

  public enum Priority {
    DENY, GRANT
  }

  private final Priority _priority;
  private final Collection<Permission> _forbidden;
  private final Collection<Permission> _allowed;
  private transient AccessControlContext _context;

  ScriptPermissions(final Priority priority, final Collection<Permission> denied, final Collection<Permission> granted) {
    _priority = priority;
    _forbidden = new ArrayList<>(denied);
    _allowed = new ArrayList<>(granted);
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public void add(final Permission permission) throws SecurityException {
    throw new SecurityException();
  }

  @Override
  public boolean implies(final Permission permission) {
    if (Priority.DENY == _priority) {
      // Under DENY, a permission passes only if no denied entry implies it and some granted entry
      // does. With the default lists, AllPermission grants everything except exitVM.* and
      // setSecurityManager.
      return !implies(_forbidden, permission) && implies(_allowed, permission);
    }
    // Under GRANT, a granted match wins even over a deny entry. Otherwise anything not denied
    // passes, so an empty deny list allows all.
    if (implies(_allowed, permission)) return true;
    return !implies(_forbidden, permission);
  }

  @Override
  public Enumeration<Permission> elements() {
    return Collections.emptyEnumeration();
  }

  public AccessControlContext getContext() {
    if (_context == null) {
      final ProtectionDomain domain = getClass().getProtectionDomain();
      // A single domain with this class's code source and this collection as its permissions. The
      // field is transient, so a deserialized copy rebuilds the context on first call.
      _context = new AccessControlContext(new ProtectionDomain[] { new ProtectionDomain(domain.getCodeSource(), this) });
    }
    return _context;
  }

  @Override
  public String toString() {
    return ScriptPermissions.class.getSimpleName() + "{priority=" + _priority + ", forbidden=" + _forbidden + ", allowed=" + _allowed + '}';
  }

  public static ScriptPermissions getDefault() {
    return new ScriptPermissions(Priority.DENY, Arrays.asList(
        new RuntimePermission("exitVM.*"),
        new RuntimePermission("setSecurityManager")
      ), Collections.singletonList(new AllPermission())
    );
  }

  private static boolean implies(final Collection<Permission> permissions, final Permission permission) {
    return permissions.stream().anyMatch(p -> p.implies(permission));
  }
}
