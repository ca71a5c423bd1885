package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.VersionManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * This class verifies a given Project and reports what is missing.
 * Fixes like setting the Custom Properties are made on server.
 *
 */
public class ProjectChecker
{
    private static final String CURRENT_VERSION;

    static
    {
        CURRENT_VERSION = VersionManager.getVersion();
    }

    static final int SVG_MIN_BUILD = 191200;

    /**
     * Method to check if the given Project's version differs from the current server version.
     *
     * @param project The Project to be checked
     * @return '<code>true</code>' if the verification is necessary, '<code>false</code>' otherwise.
     */
    public static boolean isCheckNecessary(final ProjectDTO project)
    {
        // The project version is built as major.minor.build and compared as a string to the server
        // version, so any difference triggers a check.
        final String projectVersion = project.getMajorVersion() + '.' + project.getMinorVersion() + '.' + project.getServerBuild();

        return !projectVersion.equals(CURRENT_VERSION);
    }

    /**
     * This method checks the provided Project on several levels:
     * - It verifies if the Project's major version is at least 4
     * - It verifies if the Project has an MediaTypeExtensions Custom Property, if not, it is added for older builds.
     *
     * @param host Needed to load Managers
     * @param project Project to be checked
     * @return A String reporting problems while checking, or <code>null</code> if there are none.
     */
    public static String checkProject(final ManagerHost host, final ProjectDTO project)
    {
        final StringBuilder errors = new StringBuilder();

        try
        {
            // first check parameters
            final int majorVersion = Integer.parseInt(project.getMajorVersion());
            if (majorVersion < 4)
            {
                errors.append("Low server version: ").append(majorVersion)
                        .append("\nProject needs to be migrated.");
            }
        }
        catch (final NumberFormatException e)
        {
            errors.append("Wrong server version: ").append(project.getMajorVersion()).append("\nProject needs to be migrated.");
        }

        // The SVG property is only added when no MediaTypeExtensions property exists and the build
        // is below 191200; newer builds are left alone.
        try // Media type extensions
        {
            if (!hasMediaTypeExtensions(host, project.getID()))
            {
                if (project.getServerBuild() < SVG_MIN_BUILD)
                {
                    setSvgFileProperty(host, project.getID());
                }
            }
        }
        catch (final RuntimeException | IOException e)
        {
            errors.append("Error setting file extensions project custom property: ").append(e).append('\n');
        }

        final String result = errors.toString();
        if (!result.isEmpty())
        {
            return result;
        }

        // Null means no problems, so callers can test for null rather than an empty string.
        return null;
    }

    private static boolean hasMediaTypeExtensions(final ManagerHost host, final long projectId) throws IOException
    {
        final RepositoryManager repositoryManager = host.getManager(RepositoryManager.class);
        final String properties = repositoryManager.getLatestContentString(projectId, Type.createType(Types.PROJECT_CUSTOM_PROPERTIES, "MediaTypeExtensions"), 1);

        return properties != null && !properties.isEmpty();
    }

    private static void setSvgFileProperty(final ManagerHost host, final long projectId) throws IOException
    {
        final RepositoryManager repositoryManager = host.getManager(RepositoryManager.class);
        // The property is written in its own revision, which is committed right after the content
        // is set.
        final Revision revision = repositoryManager.createRevision(projectId, "", "Set SVG custom project property");
        final File file = repositoryManager.getCreateFile(projectId, revision.getId(), Type
                .createType(Types.PROJECT_CUSTOM_PROPERTIES, "MediaTypeExtensions"), 1);
        repositoryManager.setContent(projectId, file, "FileExtensions=svg\n");
        repositoryManager.commitRevision(projectId, revision.getId());
    }
}
