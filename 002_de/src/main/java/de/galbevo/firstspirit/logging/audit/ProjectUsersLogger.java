/*
 * Child logger of ProjectDTOLogger that reports users added to or removed from a project. A caller
 * builds the change text with getAddedRemovedUsersInformation, resolving user ids to login names
 * through UserManager, and stores it in the diagnostic context. isEnabled turns this logger on
 * only while that value exists, and the description prints it. Children are logged with logDiff
 * false, so the private trace class only matters inside isEnabled.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.logging.MDCKey;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * AuditLogger for adding and removing users to a project
 */
public class ProjectUsersLogger extends AuditLogger<ProjectDTO> {

  private static final long serialVersionUID = 1L;

  private static class CompleteDiff {}

  @Override
  protected Class<?> getDiffLoggerClass() {
    return CompleteDiff.class;
  }

  @Override
  protected boolean isEnabled() {
    // With no change text set, a project edit writes no users line.
    return super.isEnabled() && AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_USERS) != null;
  }

  @Override
  protected String getShortDescription() {
    return "users " + AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_USERS);
  }

  /**
   * Provide audit logging data for added and removed project users
   *
   * @param userManager the user manager
   * @param project current project
   * @param changedProject changed project
   *
   * @return a string intended for audit log output, describing the changed list of users (added and removed)
   */
  public static String getAddedRemovedUsersInformation(final UserManager userManager, final ProjectDTO project, final ProjectDTO changedProject) {

    // Users are compared only by id: ids found just in the changed project count as added, and ids
    // found just in the old one count as removed.
    final Set<Long> newUserIds = new HashSet<>(changedProject.getUserIdsAsSet());
    newUserIds.removeAll(project.getUserIdsAsSet());

    final Set<Long> removedUserIds = new HashSet<>(project.getUserIdsAsSet());
    removedUserIds.removeAll(changedProject.getUserIdsAsSet());

    if (newUserIds.isEmpty() && removedUserIds.isEmpty()) {
      // Null means no change; storing it removes the context key and leaves this logger disabled.
      return null;
    }
    final StringBuilder builder = new StringBuilder();
    builder.append("{ ");

    if (!removedUserIds.isEmpty()) {
      builder.append("removed : ");
      builder.append(getUsersInformation(userManager, removedUserIds));
    }
    if (!newUserIds.isEmpty()) {
      // A length above two means the removed part was written, so " ; " separates it from the
      // added part, e.g. "{ removed : anna ( id : 3 )  ; added : ben ( id : 5 )  }".
      if (builder.length() > 2) {
        builder.append(" ; ");
      }
      builder.append("added : ");
      builder.append(getUsersInformation(userManager, newUserIds));
    }
    builder.append(" }");
    return builder.toString();
  }

  private static String getUsersInformation(final UserManager userManager, final Collection<Long> uiserIds) {

    final StringBuilder builder = new StringBuilder();
    for (final Long id : uiserIds) {
      if (builder.length() > 0) {
        builder.append(", ");
      }
      final UserDTO userDto = userManager.getUserByID(id);
      // An id the user manager cannot resolve still appears with its id, e.g. "<unknown> ( id : 7
      // ) ".
      if (userDto != null) {
        builder.append(userDto.getLoginName());
      }
      else {
        builder.append("<unknown>");
      }
      builder.append(" ( id : ").append(id).append(" ) ");
    }
    return builder.toString();
  }
}
