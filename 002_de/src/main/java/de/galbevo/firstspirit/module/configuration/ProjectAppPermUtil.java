package de.galbevo.firstspirit.module.configuration;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.module.ProjectAppPermImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Utility methods for loading and storing {@link ProjectAppPerm} configurations.
 *
 */
public class ProjectAppPermUtil {

	/**
	 * Passed to Logging as the category class.
	 */
	public static final Class<ProjectAppPermUtil> LOGGER = ProjectAppPermUtil.class;


	/**
	 * Load the project app group config file from the FS.
	 *
	 * @param confDir directory
	 * @return the config
	 */
	public static ProjectAppPerm loadConfigurationDto(final FileHandle confDir, final ClassLoader classLoader) {
		InputStream in = null;
		try {
			final FileHandle contextHandle = confDir.getChild(ProjectAppGroupConfig.PERMS_FILE);
			if (contextHandle.exists()) {
				in = contextHandle.load();
				// The reader uses the platform default charset.
				final Object o = XmlSerializer.fromXml(new InputStreamReader(in), classLoader);
				// Throws ClassCastException if the file holds another type.
				return o == null ? new ProjectAppPermImpl() : (ProjectAppPerm) o;
			}
		} catch (final IOException e) {
			throw new IOError("error accessing configuration directory", e);
		} finally {
			IoUtil.safeClose(in);
		}
		return new ProjectAppPermImpl();
	}

	/**
	 * Store the project app group config into the filesystem.
	 *
	 * @param projectAppPerm the config
	 */
	public static void storeConfigurationDto(final ProjectAppPerm projectAppPerm, final OutputStream targetOutputStream) {
		try {
			XmlSerializer.save(projectAppPerm, targetOutputStream);
		} catch (Exception e) {
			Logging.logWarning("Failed storing " + ProjectAppGroupConfig.PERMS_FILE, e, LOGGER);
		} finally {
			IoUtil.safeClose(targetOutputStream);
		}
	}

}
