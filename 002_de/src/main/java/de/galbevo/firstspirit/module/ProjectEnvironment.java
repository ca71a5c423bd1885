package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.project.Project;

/**
 * <p>Provides access to various services on the server, that require a project id.</p>
 */
public interface ProjectEnvironment extends ServerEnvironment {

    /**
     * Redeclared here without changing the contract inherited from ServerEnvironment.
     */
    @Override
    String getInstalledVersion();
    
    /**
     * Returns the id of the project of this environment.
     * The domain manager inside this project will be used for all storage-based operations.
     *
     * @return The project id.
     */
    long getProjectId();
    
    /**
     * Returns the project object
     * @return the project
     */
    Project getProject();

}
