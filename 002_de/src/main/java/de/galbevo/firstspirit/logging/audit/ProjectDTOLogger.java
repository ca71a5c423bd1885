package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

import java.util.Arrays;
import java.util.List;

/**
 * AuditLogger for project property updates
 */
public class ProjectDTOLogger extends AuditLogger<ProjectDTO> {

  private static final long serialVersionUID = 1L;

  /**
   * A marker class giving the full project dump its own trace logger.
   */
  private static class CompleteDiff {}

  @Override
  protected void prepare(final ProjectDTO[] objects) {
    if (objects.length > 0) {
      // The last object is the new state when two are passed, so the project key shows the changed
      // name.
      final ProjectDTO projectDTO = objects[objects.length - 1];
      this.setProjectInformation(getProjectInformation(projectDTO.getName(), projectDTO.getID()));
    }
  }

  @Override
  protected Class<?> getDiffLoggerClass() {
    return CompleteDiff.class;
  }

  @Override
  protected List<AuditLogger<ProjectDTO>> getChildLogger() {
    // The users and groups children run only when their added/removed MDC keys are set.
    return Arrays.asList(AuditLogging.USERS.logger(), AuditLogging.GROUPS.logger());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getShortDescription() {

    return "project properties";
  }

  /**
   * Provide the project info formatively to be used with the Mapped Diagnostic Context.
   *
   * @param name the name of the project
   * @param id the unique id of the project
   * @return the formatted project information
   */
  public static String getProjectInformation(final String name, final long id) {

    final StringBuilder builder = new StringBuilder();
    // Example: "demo", 7 gives "{ project : demo ; id : 7 }". A null name gives "{ project id : 7
    // }".
    builder.append("{ project ");
    if (name != null) {
      builder.append(": ").append(name).append(" ; ");
    }
    builder.append("id : ").append(id);
    builder.append(" }");
    return builder.toString();
  }
}
