package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;

import java.io.Serializable;

/**
 * Holds info about a ProjectApp.
 */
public final class ProjectAppDTO implements Serializable {

    /**
     * Part of the serialized form; changing the fields without changing this value can break
     * deserialization of stored instances.
     */
    private static final long serialVersionUID = 0L;
    
    /**
     * Defaults to 0 until setProjectId is called.
     */
    private long _projectId;
    
    /**
     * Null until set. The DTO is Serializable, so the descriptor should also be serializable for
     * the DTO to serialize.
     */
    private ProjectAppDescriptor _descriptor;
    
    /**
     * Null until set; no format is enforced.
     */
    private String _installedVersion;

    /**
     * Returns the project id of the current ProjectApp.
     *
     * @return the project id
     */
    public long getProjectId() {
        return _projectId;
    }

    /**
     * Sets the project id of the current ProjectApp.
     *
     * @param projectId the project id to set
     */
    public void setProjectId(long projectId) {
        _projectId = projectId;
    }

    /**
     * Returns the descriptor of the ProjectApp.
     *
     * @return the descriptor
     */
    public ProjectAppDescriptor getDescriptor() {
        return _descriptor;
    }

    /**
     * Sets the descriptor of the ProjectApp.
     *
     * @param descriptor the descriptor to set
     */
    public void setDescriptor(ProjectAppDescriptor descriptor) {
        _descriptor = descriptor;
    }

    /**
     * Returns the installed version of the ProjectApp.
     * @return the installedVersion
     */
    public String getInstalledVersion() {
        return _installedVersion;
    }

    /**
     * Sets the installed version of the ProjectApp.
     * @param installedVersion the installedVersion to set
     */
    public void setInstalledVersion(String installedVersion) {
        _installedVersion = installedVersion;
    }
    
}
