package de.galbevo.firstspirit.acl.servlet;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.acl.bdb.BerkeleyAccessControlDb;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.File;
import java.lang.reflect.Field;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Servlet class that sets a reference to the AccessControl Db into ServletContext.
 *
 */
public class AccessControlServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Key for AccessControlDb that is put into the ServletContext.
	 */
	public static final String ACCESS_CONTROL_DB = "AccessControlDb";

	/**
	 * Name of the subfolder of the WEB-INF folder where the database resides. Will
	 * be created on startup. Default file access path.
	 */
	public static final String ACL_DIR_NAME = "acl";
	
	/**
	 * Configuration parameter for ACL read lock timeout.
	 */
	public static final String ACL_READ_LOCK_TIMEOUT = "AclReadLockTimeout";

	/**
	 * Configuration parameter for ACL write lock timeout.
	 */
	public static final String ACL_WRITE_LOCK_TIMEOUT = "AclWriteLockTimeout";
	
	private AccessControlDb _db;
	
	@Override
	public void init() throws ServletException {
		final ServletConfig config = getServletConfig();
		final ServletContext context = getServletContext();
		
		// database directory
		String path = config.getInitParameter("path");
		// The default database location is WEB-INF/acl inside the deployed web app. An explicit
		// path may contain system property placeholders, which are resolved first.
		if (path == null) {
			path = context.getRealPath("/WEB-INF/" + ACL_DIR_NAME);
		} else {
			path = StringUtil.replaceSystemProperties(path);
		}
		
		// readOnly
		boolean readOnly = false;
		if (config.getInitParameter("readOnly") != null) {
			// Only the value "1" enables read-only mode. Any other value, or none, opens the
			// database writable.
			readOnly = "1".equals(config.getInitParameter("readOnly"));
		}
		
		// create the folder if missing
		final File homeDir = new File(path);
		// mkdirs creates missing parent directories too. Failing to create the directory aborts
		// servlet startup.
		if (!homeDir.exists() && !homeDir.mkdirs()) {
			throw new IllegalStateException("Unable to create directory: " + homeDir);
		}
		
		_db = new AccessControlDb(
			new BerkeleyAccessControlDb(
				homeDir, readOnly,
				getIntProperty(context, ACL_READ_LOCK_TIMEOUT),
				getIntProperty(context, ACL_WRITE_LOCK_TIMEOUT),
				getSharedCacheManager()
			)
		);
		// The attribute is set before open(), so filters can obtain the instance while it is still
		// opening.
		context.setAttribute(ACCESS_CONTROL_DB, _db);
		_db.open();
		log("AccessControlDb started: " + homeDir.getAbsolutePath() + ", readOnly=" + readOnly);
	}
	
	/**
	 * Closes the database.
	 */
	public void destroy() {
		if (_db != null) {
			_db.close();
		}
		// After removal, filters throw IllegalStateException instead of using a closed database.
		getServletContext().removeAttribute(ACCESS_CONTROL_DB);
		_db = null;
	}

	/**
	 * Reflection based approach for manager access.
	 * @return null if the CMSServer is not available or the Cms Server Manager
	 * does not support shared caches.
	 */
	static SharedCacheManager getSharedCacheManager() {
		try {
			// CMSServer is looked up by name so the servlet also runs where that class is absent.
			// In that case the database gets a null cache manager.
			final Class<?> clazz = Class.forName("de.galbevo.firstspirit.server.CMSServer");
			final Field field = clazz.getDeclaredField("_instance");
			field.setAccessible(true);
			// The static field is read with the class passed as the target, which is ignored for
			// static fields.
			final ManagerProvider managerProvider = (ManagerProvider) field.get(clazz);
			
			if (managerProvider == null) {
				return null;
			}
			
			return (SharedCacheManager) managerProvider.getManager(CacheSizeManager.class);
		}
		catch (final LinkageError | ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			// ignore ... maybe we're not on a server?
		}
		return null;
	}
	
	/**
	 * Reads a property from the servlet context init parameters, system properties or environment variables.
	 * @param context servlet context
	 * @param name parameter name
	 * @return the property value. -1 if there is no such property.
	 */
	static int getIntProperty(final ServletContext context, final String name) {
		// servlet context
		String value = context.getInitParameter(name);
		if (value != null) {
			return Integer.parseInt(value);
		}

		// system property
		value = System.getProperty(name);
		if (value != null) {
			return Integer.parseInt(value);
		}

		// environment variable
		value = System.getenv(name);
		if (value != null) {
			return Integer.parseInt(value);
		}

		return -1;
	}
}
