/*
 * Child logger of ProjectDTOLogger that reports groups added to or removed from a project. A
 * caller builds the change text with getAddedRemovedGroupsInformation and stores it in the
 * diagnostic context; isEnabled turns this logger on only while that value exists, and the
 * description prints it. Children are logged with logDiff false, so the private trace class only
 * affects isEnabled.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.logging.MDCKey;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * AuditLogger for adding and removing groups to a project
 */
public class ProjectGroupsLogger extends AuditLogger<ProjectDTO> {

  private static final long serialVersionUID = 1L;

  private static class CompleteDiff {}

  @Override
  protected Class<?> getDiffLoggerClass() {
    return CompleteDiff.class;
  }

  @Override
  protected boolean isEnabled() {
    // With no change text set, a project edit writes no groups line.
    return super.isEnabled() && AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_GROUPS) != null;
  }

  @Override
  protected String getShortDescription() {
    return "groups " + AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_GROUPS);
  }

  /**
   * Provide audit logging data for added and removed user groups
   *
   * @param project current project
   * @param changedProject changed project
   * @return a string intended for audit log output, describing the changed list of user groups (added and removed)
   */
  public static String getAddedRemovedGroupsInformation(final ProjectDTO project, final ProjectDTO changedProject) {

    // Set differences use GroupDTO equality: groups only in the changed project are added, and
    // groups only in the old one are removed.
    final Set<GroupDTO> newGroups = new HashSet<>(changedProject.getGroups());
    newGroups.removeAll(project.getGroups());

    final Set<GroupDTO> removedGroups = new HashSet<>(project.getGroups());
    removedGroups.removeAll(changedProject.getGroups());

    if (newGroups.isEmpty() && removedGroups.isEmpty()) {
      // Null means nothing changed; passing it to setAddedRemovedGroupsInformation removes the key
      // and keeps this logger disabled.
      return null;
    }

    final StringBuilder builder = new StringBuilder();
    builder.append("{ ");

    if (!removedGroups.isEmpty()) {
      builder.append("removed : ");
      builder.append(getGroupsInformation(removedGroups));
    }
    if (!newGroups.isEmpty()) {
      // A length above two means a removed part follows "{ ", so a separator is needed, giving
      // e.g. "{ removed : a ( id : 1 )  ; added : b ( id : 2 )  }".
      if (builder.length() > 2) {
        builder.append(" ; ");
      }
      builder.append("added : ");
      builder.append(getGroupsInformation(newGroups));
    }
    builder.append(" }");
    return builder.toString();
  }

  private static String getGroupsInformation(final Collection<GroupDTO> groups) {

    final StringBuilder builder = new StringBuilder();
    for (final GroupDTO group : groups) {
      if (builder.length() > 0) {
        builder.append(", ");
      }
      builder.append(group.getName());
      builder.append(" ( id : ").append(group.getID()).append(" ) ");
    }
    return builder.toString();
  }
}
