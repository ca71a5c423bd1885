/*
 * Decides whether a project's stored version differs from the running server's version and whether
 * it must be migrated. isCheckNecessary compares version strings; checkProject parses the major
 * version and returns an error text, or null when nothing is wrong.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.VersionManager;
import de.galbevo.firstspirit.server.ManagerHost;

public class ProjectChecker {

	public static String currentVersion = VersionManager.getVersion();

	public static boolean isCheckNecessary( ProjectDTO project) {
        // The version is joined as "major.minor.build", so 4, 2 and 100 give "4.2.100"; any
        // difference from currentVersion, including a newer project, counts as needing a check.
        String projectVersion = project.getMajorVersion() + "." + project.getMinorVersion() + "." + project.getServerBuild();
		return ! projectVersion.equals(currentVersion);
    }


	@SuppressWarnings("unused")
	public static String checkProject(ManagerHost host, ProjectDTO project){
		final StringBuffer errors = new StringBuffer();

		try {
			final int majorVersion = Integer.parseInt(project.getMajorVersion());
			// For example, "3" gives 3 and produces the migration message, while "4" or higher
			// adds nothing.
			if(majorVersion < 4) {
				errors.append("Low server version: ").append(majorVersion).append("\nProject needs to be migrated.");
			}
		}
		catch (NumberFormatException e) {
			// A major version that is not an integer, such as "x", is reported as wrong rather
			// than thrown to the caller.
			errors.append("Wrong server version: ").append(project.getMajorVersion()).append("\nProject needs to be migrated.");
		}

		final String result = errors.toString();
		// An empty buffer means no problem was found, and the method returns null instead of an
		// empty string.
		if(result.length() > 0)
			return result;
		return null;
	}

}
