/*
 * Provides a project-scoped web environment whose scope and web app type come from the descriptor,
 * and which keeps a web.xml and a state file next to it in the configuration directory. The custom
 * flag is read from the state file once and then cached in a field. setCustomWebXml writes the
 * flag back only when it differs, and setWebXml saves the XML and then sets the flag to true. Read
 * and write failures are logged or turned into defaults rather than thrown.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.module.WebAppType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The {@code WebEnvImpl}-Class implements the {@link WebEnvironment}-Interface and provides utility methods for accessing runtime informations
 * and altering web.xml files.
 *
 */
public class WebEnvImpl extends ProjectEnvImpl implements WebEnvironment {

	private static final Class<?> LOGGER = WebEnvImpl.class;
	private static final String FILE_WEBXML_STATE = "webXmlState.ini";
	private static final String FILE_WEBXML = "web.xml";
	private static final String PROPERTY_CUSTOM = "customMode";
	/**
	 * Null until hasCustomWebXml first runs; once set, later changes made to the state file
	 * outside this instance are not seen.
	 */
	private Boolean _customWebXml; // prevents continuously reading state from file system

	public WebEnvImpl(ServerConnection serverConnection, EnvironmentDescriptor descriptor, String installedVersion) {
		super(serverConnection, descriptor, installedVersion);
	}

	public WebEnvImpl(ServerConnection serverConnection, EnvironmentDescriptor descriptor, String installedVersion, SpecialistsBroker delegate) {
		super(serverConnection, descriptor, installedVersion, delegate);
	}

	public WebScope getWebScope() {
		return getDescriptor().getWebScope();
	}

	public WebAppType getWebAppType() {
		return getDescriptor().getWebAppType();
	}

	public boolean hasCustomWebXml() {
		if (_customWebXml == null) {
			try {
				final FileHandle fileState = getConfDir().obtain(FILE_WEBXML_STATE);
				final Properties stateProperties = new Properties();
				stateProperties.load(fileState.load());
				// parseBoolean gives false for a missing property or for any text other than
				// "true" (case ignored), so an empty state file counts as not custom.
				_customWebXml = Boolean.parseBoolean(stateProperties.getProperty(PROPERTY_CUSTOM));
			} catch (IOException e) {
				// A missing or unreadable state file also caches false, so the file is not read
				// again by this instance.
				_customWebXml = false;
			}
		}
		return _customWebXml;
	}

	public void setCustomWebXml(boolean customWebXml) {
		if (hasCustomWebXml() != customWebXml) { // only set if it has changed
			try {
				final FileHandle fileState = getConfDir().obtain(FILE_WEBXML_STATE);
				fileState.save(new ByteArrayInputStream((PROPERTY_CUSTOM + "=" + Boolean.toString(customWebXml)).getBytes()));
				// The cache is updated only after a successful save, so after a failed write the
				// old value stays.
				_customWebXml = customWebXml;
			} catch (IOException e) {
				Logging.logError("couldn't set custom web.xml!", e, LOGGER);
			}
		}
	}

	public String getWebXml() {
		try {
			final FileHandle fileWebXml = getConfDir().obtain(FILE_WEBXML);
			InputStream is = null;
			try {
				is = fileWebXml.load();
				return FileUtilities.inputStreamToString(is, "UTF-8");
			} finally {
				IoUtil.safeClose(is);
			}
		} catch (IOException e) {
			Logging.logError("couldn't read web.xml!", e, LOGGER);
			return null;
		}
	}

	public void setWebXml(String webXmlContent) {
		try {
			final FileHandle fileWebXml = getConfDir().obtain(FILE_WEBXML);
			// written as UTF-8, the encoding getWebXml() reads it with
			fileWebXml.save(new ByteArrayInputStream(webXmlContent.getBytes(StandardCharsets.UTF_8)));
			// Runs only after the save succeeded; if saving throws, the flag keeps its previous
			// value.
			setCustomWebXml(true);
		} catch (IOException e) {
			Logging.logError("couldn't set web.xml!", e, LOGGER);
		}
	}
}
