package de.galbevo.firstspirit.server.projectmanagement;

import java.util.List;

/**
 * Interface to wrap the application configuration for {@link ProjectImpl}
 * and {@link de.galbevo.firstspirit.server.ServerSettings}.
 *
 */
public interface ApplicationConfigContainer {

    /**
     * Return a list of all application contextual ids that are permitted to use the
     * WebDAV REST servlet.
     *
     * @return list of all contextual ids
     */
    List<String> getAllowedApplications();

    /**
     * Sets a list of all application contextual ids that are permitted to use the WebDAV REST servlet.
     *
     * @param applications list of all contextual ids to be allowed
     */
    void setAllowedApplications(final List<String> applications);

    /**
     * Returns if it is checked if an application id is allowed to log in.
     *
     * @return {@code true} if contextual ids are checked.
     */
    boolean checkAllowedApplications();

    /**
     * Sets whether it is checked if an application is allowed to log in.
     *
     * @param enable {@code true}: activate contextual id check; {@code false}: deactivate.
     */
    void setCheckAllowedApplications(final boolean enable);

    /**
     * Returns if the given application id is listed as an allowed contextual id.
     *
     * @param applicationId the contextual id to check.
     * @return {@code true} if the id is allowed
     */
    boolean isAllowedApplication(final String applicationId);

    /**
     * Checks if a basic context path is allowed to use the APIs and throws, if forbidden.
     *
     * @param applicationId unique Id of application
     * @param forWhat       can be either "webdav/rest" or "api". Used for exception message.
     * @return {@code true} if the application id is allowed or checks have been turned off;
     * {@code false} otherwise.
     */
    boolean isAllowedApplication(final String applicationId, final String forWhat);
}
