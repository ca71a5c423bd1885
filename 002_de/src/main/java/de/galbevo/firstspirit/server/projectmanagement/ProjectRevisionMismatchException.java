package de.galbevo.firstspirit.server.projectmanagement;

/**
 * Exception that can occur when locking a project if the current revision does not match
 * the desired revision.
 *
 */
public class ProjectRevisionMismatchException extends Exception {

    private ProjectDTO _projectDTO;


    /**
     * Constructs a ProjectRevisionMismatchException with a given project
     * @param projectDTO the actual active project
     */
    public ProjectRevisionMismatchException(ProjectDTO projectDTO) {
        // Carries the project as it currently is, so the caller can reload before locking again.
        _projectDTO = projectDTO;
    }

    /**
     * Get the changed and potentially reloaded project.
     *
     * @return the actual active ProjectDTO
     */
    public ProjectDTO getActualProject() {
        return _projectDTO;
    }

}
