/*
 * Checks the user of a fixed connection before specialists are created, and throws
 * SecurityException when that user lacks the needed rights. Server-level checks accept a global
 * admin, a user in admin mode or a PublicAccess user with privileged access. Project-level checks
 * accept the same users plus an admin of the given project.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.PublicAccess;

/**
 * Encapsulates logic to enforce authorization when creating specialists.
 */
class AuthorizationEnforcer {

  private final Connection _connection;

  AuthorizationEnforcer(final Connection connection) {
    this._connection = connection;
  }

  void requireServerAdministrator() {
    final User localUser = _connection.getUser();
    if (!(localUser.isAdmin() || localUser.getAdminMode() || hasPrivilegedAccess(localUser))) {
      throw new SecurityException("access not allowed for user '" + localUser + '\'');
    }
  }

  void requireProjectAdministrator(final Project project) {
    final User localUser = _connection.getUser();
    if (!(localUser.isAdmin() || localUser.isProjectAdmin(project) || localUser.getAdminMode() || hasPrivilegedAccess(localUser))) {
      throw new SecurityException("access not allowed for user '" + localUser + '\'');
    }
  }

  void requireAdministratorForWebApp(final WebAppId webAppId) {
    // Project web apps need project rights and global web apps need server rights; any other
    // WebAppId subtype returns without a check.
    if (webAppId instanceof ProjectWebAppId) {
      final ProjectWebAppId projectWebAppId = (ProjectWebAppId) webAppId;
      requireProjectAdministrator(projectWebAppId.getProject());
    } else if (webAppId instanceof GlobalWebAppId) {
      requireServerAdministrator();
    }
  }

  private static boolean hasPrivilegedAccess(final User user) {
    // A user that is not a PublicAccess never counts as privileged.
    return user instanceof PublicAccess && ((PublicAccess) user).hasPrivilegedAccess();
  }
}
