/*
 * Manages client application directories and the licensing of application tab slots. At start it
 * installs or updates bundled zips from the server jar, removes obsolete application directories
 * and cached resource files, and lists the remaining subdirectories as client applications, which
 * serve version, CRC and resource data per operating system. Tab registration allows the licensed
 * number of slots, or one demo slot when none are licensed, plus a single extra demo slot beyond
 * the limit. All tab state, meaning identifiers, URLs, the extra slot and the demo set, is read
 * and changed only while holding the _appTabIdentifiers lock.
 */
package de.galbevo.firstspirit.server.clientapp;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.FileUtilities;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.manager.ClientApplicationManagerProxy;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implementation of the {@link ClientApplicationManager} Interface.
 */
public class ClientApplicationManagerImpl extends AbstractManager implements ClientApplicationManager {
	/**
	 * Serves both as the logging key and as the class whose getResource calls locate the bundled
	 * zips.
	 */
	private static final Class<?> LOGGER = ClientApplicationManagerImpl.class;

	public static final String CLIENTAPP_PATH_KEY = "CLIENTAPP_PATH";

	/**
	 * Filter for cached resource files in the tmp directory
	 */
	private static final FileFilter RESOURCE_FILE_FILTER = new FileFilter() {
		@Override
		public boolean accept(final File file) {
			final String name = file.getName();
			return name.startsWith("resources_") && name.endsWith(".tgz");
		}
	};

	/**
	 * Timeout time to allow resetting of app tab slots. At least this time is needed between two consecutively calls
	 * to {@link #resetAppTabSlots()} while all licensed slots are in use.
	 */
	private static final long APP_TAB_RESET_LIMIT = TimeUnit.SECONDS.toNanos(180);

	/**
	 * Minimum number of app tab slots for unlicensed application centers
	 */
	private static final int MIN_APPTAB_SLOTS = 1;

	/**
	 * Maximum number of different URLs registered per application tab
	 */
	private static final int MAX_APPTAB_URLS_COUNT = 50;

	/**
	 * Filled only by loadClientApps during startManager and cleared in stopManager; reads iterate
	 * it without a lock.
	 */
	private final List<ClientApplication> _clientApps = new ArrayList<ClientApplication>();
	/**
	 * Licensed slot count read by registration, reset and the MBean; it is never assigned in this
	 * class, so at 0 registration falls back to MIN_APPTAB_SLOTS in demo mode.
	 */
	public static int appTabSlots = 0;
	/**
	 * Maps identifier to display name; a TreeMap, so the copies handed out are sorted by
	 * identifier. Its monitor also guards the other tab fields.
	 */
	private final Map<String, String> _appTabIdentifiers = new TreeMap<String, String>();
	/**
	 * URLs per identifier, most recent first, capped at MAX_APPTAB_URLS_COUNT.
	 */
	private final Map<String, LinkedList<String>> _appTabUrls = new HashMap<String, LinkedList<String>>();
	/**
	 * System.nanoTime of the last reset that was allowed; set back to 0 on stop.
	 */
	private final AtomicLong _lastAppTabResetCall;
	/**
	 * The one identifier granted a slot beyond the limit. It is never put into _appTabIdentifiers,
	 * so it does not count as a used slot.
	 */
	private volatile String _extraSlotIdentifier;
	// identifiers that are directly assigned a slot in demo mode (even without an extra slot being assigned)
	private Set<String> _demoSlotIdentifiers = new HashSet<String>();

	public ClientApplicationManagerImpl() {
		_lastAppTabResetCall = new AtomicLong();
	}

	/**
	 * The order matters: zips are extracted and obsolete directories removed before loadClientApps
	 * scans the directory, and the MBean is registered only after the base manager has started.
	 */
	@Override
	public void startManager() {
		// update version of jxbrowser in clientapp directory
		try {
			// A failed update is logged, and startup goes on with whatever is already installed.
			extractZip("jxbrowser4.zip", "jxbrowser4");
		} catch (final IOException e) {
			Logging.logError("Client application 'jxbrowser4' update error - " + e, e, LOGGER);
		}
		// update version of comfyj in clientapp directory
		try {
			extractZip("comfyj.zip", "comfyj");
		} catch (final IOException e) {
			Logging.logError("Client application 'comfyj' update error - " + e, e, LOGGER);
		}

		// remove obsolete client apps
		for (final String clientAppName : OBSOLETE_CLIENT_APPS) {
			final File clientAppDir = new File(getClientAppDir(), clientAppName);
			if (clientAppDir.exists() && clientAppDir.canWrite()) {
				Logging.logInfo("Deleting old client application directory: " + clientAppDir, LOGGER);
				IoUtil.deleteTree(clientAppDir);
			}
		}

		// clean temp directory from cached resource files
		for (final File file : IoUtil.getTempDir().listFiles(RESOURCE_FILE_FILTER)) {
			if (!file.delete()) {
				// schedule for delete when VM is shut down (not preferred option)
				Logging.logWarning("Unable to delete cached resource file: " + file, LOGGER);
				file.deleteOnExit();
			}
		}

		loadClientApps();

		super.startManager();

		registerMBean(JMX_NAME, ManagerMBean.class, new Manager());
	}

	/**
	 * The MBean is unregistered first so no monitoring call reads state while it is being cleared.
	 */
	@Override
	public void stopManager() {
		unRegisterMBean(JMX_NAME);

		super.stopManager();

		_clientApps.clear();
		synchronized (_appTabIdentifiers) {

			_appTabIdentifiers.clear();
			_appTabUrls.clear();
			_extraSlotIdentifier = null;
			_demoSlotIdentifiers.clear();
		}
		// Resets the throttle base, so the next reset after a restart is measured from 0.
		_lastAppTabResetCall.set(0);
	}

	@Override
	public String getName() {
		return "ClientAppManager";
	}

	@Override
	public Class<?> getManagerInterface() {
		return ClientApplicationManager.class;
	}

	@Override
	public Class<ClientApplicationManagerProxy> getClientHandler() {
		return ClientApplicationManagerProxy.class;
	}

	@Override
	public ManagerCallHandler _getServerHandler() {
		return new ExtendedServerHandler(getHost(), this);
	}

	public List<String> getClientApps() {
		final List<String> names = new ArrayList<String>(_clientApps.size());
		for (final ClientApplication app : _clientApps) {
			names.add(app.getName());
		}
		return names;
	}

	public String getVersion(final String clientAppName) throws IOException {
		final ClientApplication app = getClientApp(clientAppName);
		return app.getVersion();
	}

	@Override
	public long getCrc(final String clientAppName, final String os) throws IOException {
		final ClientApplication app = getClientApp(clientAppName);
		// The OS name is mapped to a directory name first; an unknown OS throws before the
		// application is asked for its CRC.
		return app.getCrc(getOsDirName(os));
	}

	@Override
	public List<ResourceFile> getResources(final String clientAppName, final String os) throws IOException {
		final ClientApplication app = getClientApp(clientAppName);
		return app.getResources(getOsDirName(os));
	}

	public int getLicensedAppTabSlots() {
		return appTabSlots;
	}

	@Override
	public FixedLengthInputStream loadResources(
		final String clientAppName,
		final String os,
		final List<String> resourceNames) throws IOException {

		final ClientApplication app = getClientApp(clientAppName);
		final File resourceFile = app.getResourceFile(getOsDirName(os), resourceNames);
		// The length lets the receiver read exactly the file's size; the FileInputStream opened
		// here is not closed in this method.
		return new FixedLengthInputStream(resourceFile.length(), new FileInputStream(resourceFile));
	}

	/**
	 * Worked case with appTabSlots=2 and A, B registered: C finds no room and becomes the extra
	 * slot, returning granted, extra and demo; D is refused; C registering again skips the limit
	 * check and stays a granted demo slot.
	 */
	@Override
	public AppTabRegisterStatus registerAppTabSlot(final String identifier, final String displayName) {
		synchronized (_appTabIdentifiers) {
			final boolean isKnownExtraSlot = identifier.equals(_extraSlotIdentifier);
			// A known identifier keeps its earlier demo status, because demoMode is recomputed
			// only for new identifiers.
			boolean demoMode = isKnownExtraSlot || _demoSlotIdentifiers.contains(identifier);

			if (!(isKnownExtraSlot || _appTabIdentifiers.containsKey(identifier))) {
				final int maxSlots;
				// With no licence (0 slots) one slot is still allowed, but only as demo.
				if (appTabSlots < MIN_APPTAB_SLOTS) {
					maxSlots = MIN_APPTAB_SLOTS;
					demoMode = true;
				} else {
					maxSlots = appTabSlots;
					demoMode = false;
				}

				// The extra slot is handed out at most once until reset or stop clears
				// _extraSlotIdentifier.
				if (_appTabIdentifiers.size() >= maxSlots) {
					final AppTabRegisterStatus result;
					if (_extraSlotIdentifier == null) {
						Logging.logWarning("Number of 'Application Integration' licenses exceeded for this server! " +
							"Granting additional Application '" + identifier + "' Integration Slot for demo usage only.", LOGGER);
						_extraSlotIdentifier = identifier;
						result = new AppTabRegisterStatus(identifier, true, true, true);
					} else {
						Logging.logError("Number of 'Application Integration' licenses exceeded! " +
							"Application '" + identifier + "' Integration not permitted.", LOGGER);
						result = new AppTabRegisterStatus(identifier, false, false, false);
					}
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("Registered application tabs: " + _appTabIdentifiers, LOGGER);
					}
					return result;
				} else {
					if (demoMode) {
						Logging.logWarning("Feature 'Application Integration' not licensed for this server! " +
							"Granting Application '" + identifier + "' Integration Slot for demo usage.", LOGGER);
						_demoSlotIdentifiers.add(identifier);
					}
					// A null display name falls back to the identifier.
					_appTabIdentifiers.put(identifier, displayName != null ? displayName : identifier);
				}
			}
			if (isKnownExtraSlot) {
				Logging.logWarning("Feature 'Application Integration' not licensed for this server! " +
					"Granting Application '" + identifier + "' Integration Slot for demo usage.", LOGGER);
			}

			if (Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("Registered application tabs: " + _appTabIdentifiers.keySet(), LOGGER);
			}

			// Already-registered identifiers also reach this line and are confirmed without any
			// change to state.
			return new AppTabRegisterStatus(identifier, true, isKnownExtraSlot, demoMode);
		}
	}

	/**
	 * Re-registering a URL moves it to the front without logging; when the list exceeds 50, the
	 * oldest entries are dropped. The identifier need not hold a slot.
	 */
	public void registerAppTabUrl(final String identifier, final String url) {
		synchronized (_appTabIdentifiers) {
			LinkedList<String> urls = _appTabUrls.get(identifier);
			if (urls == null) {
				urls = new LinkedList<String>();
				_appTabUrls.put(identifier, urls);
			}
			if (!urls.remove(url)) {
				Logging.logInfo("Registered new URL for Application '" + identifier + "': " + url, LOGGER);
			}
			urls.addFirst(url);

			// trim number of urls to maximum
			while (urls.size() > MAX_APPTAB_URLS_COUNT) {
				urls.removeLast();
			}
		}
	}

	/**
	 * Returns a sorted copy, so callers never hold the live map; the extra-slot identifier is not
	 * in it.
	 */
	@Override
	public Map<String, String> getRegisteredAppTabs() {
		synchronized (_appTabIdentifiers) {
			return new TreeMap<String, String>(_appTabIdentifiers);
		}
	}

	public boolean isAppCenterFeatureLicensed() {
		return appTabSlots > 0;
	}

	@Override
	public void resetAppTabSlots() {
		synchronized (_appTabIdentifiers) {
			final long time = System.nanoTime();
			// Resets are throttled only while every licensed slot is in use; with fewer
			// registrations a reset is always allowed. With 0 licensed slots the size test always
			// holds, so every reset is throttled.
			if (_appTabIdentifiers.size() >= appTabSlots &&
				time - _lastAppTabResetCall.get() < APP_TAB_RESET_LIMIT) {
				throw new IllegalStateException("Only one reset call every three minutes allowed!");
			}
			_lastAppTabResetCall.set(time);
			_appTabIdentifiers.clear();
			_appTabUrls.clear();
			_extraSlotIdentifier = null;
			_demoSlotIdentifiers.clear();
		}
	}

	@Override
	public Map<String, List<String>> getRegisteredAppUrls() {
		final Map<String, List<String>> result = new HashMap<String, List<String>>();
		synchronized (_appTabIdentifiers) {
			// Only identifiers holding a slot are reported; an identifier with no URLs maps to an
			// empty list.
			for (final String identifier : _appTabIdentifiers.keySet()) {
				final List<String> urls = _appTabUrls.get(identifier);
				if (urls != null) {
					result.put(identifier, new ArrayList<String>(urls));
				} else {
					result.put(identifier, new ArrayList<String>(0));
				}
			}
		}
		return result;
	}

	@Override
	public int getRegisteredAppUrlsCount(final String identifier) {
		synchronized (_appTabIdentifiers) {
			final List<String> urls = _appTabUrls.get(identifier);
			if (urls != null) {
				return urls.size();
			}
			return 0;
		}
	}

	/**
	 * Creates the configured directory if it is missing; returns null when creation fails or the
	 * path is a plain file.
	 */
	private File getClientAppDir() {
		final ServerManager serverManager = getManager(ServerManager.class);
		final File dir = new File(serverManager.getProperty(CLIENTAPP_PATH_KEY));
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Logging.logError("Error creating directory: " + serverManager.getProperty(CLIENTAPP_PATH_KEY), LOGGER);
				return null;
			}
		} else if (!dir.isDirectory()) {
			Logging.logError("Not a directory: " + serverManager.getProperty(CLIENTAPP_PATH_KEY), LOGGER);
			return null;
		}
		return dir;
	}

	/**
	 * Each subdirectory becomes one client application named after the directory; plain files are
	 * ignored.
	 */
	private void loadClientApps() {
		final File dir = getClientAppDir();
		if (dir != null) {
			final File[] files = dir.listFiles();
			if (files != null) {
				for (final File file : files) {
					if (file.isDirectory()) {
						_clientApps.add(new ClientApplication(file.getName(), file));
					}
				}
			}
		}
	}

	/**
	 * Linear search for the first exact name match; an unknown name throws
	 * IllegalArgumentException instead of returning null.
	 */
	private ClientApplication getClientApp(final String name) {
		for (final ClientApplication app : _clientApps) {
			if (app.getName().equals(name)) return app;
		}
		throw new IllegalArgumentException("No client application named '" + name + "' found!");
	}

	/**
	 * Cached crc.txt files, at the top level and in each OS directory, are removed on every start
	 * whether or not an update follows.
	 */
	private void extractZip(final String zipFileName, final String clientAppName) throws IOException {
		final File clientAppDir = new File(getClientAppDir(), clientAppName);
		final File versionFile = new File(clientAppDir, "version.txt");
		File crcFile = new File(clientAppDir, "crc.txt");
		if (crcFile.exists() && !crcFile.delete()) {
			Logging.logError("Client application '" + clientAppName + "' unable to delete crc file: " + crcFile, LOGGER);
		}
		for (final String os : OS_DIRS) {
			crcFile = new File(clientAppDir, os + '/' + "crc.txt");
			if (crcFile.exists() && !crcFile.delete()) {
				Logging.logError("Client application '" + clientAppName + "' unable to delete crc file: " + crcFile, LOGGER);
			}
		}
		boolean update = false;

		final boolean versionFileExists = versionFile.exists() && versionFile.isFile();
		final String installedVersion = versionFileExists ? FileUtilities.readFile(versionFile, "ASCII") : "";
		final String zipVersion = getZipVersion(zipFileName);
		// A zip missing from the jar, or lacking version.txt, leaves the installation untouched.
		if (zipVersion == null) {
			return;
		}
		// An update happens when the version file is empty or its text differs exactly from the
		// zip's. A directory without a version file is left alone, and a missing directory is
		// installed fresh.
		if (versionFileExists) {
			if (installedVersion.length() == 0) {
				Logging.logInfo("Empty version file found. Updating client application '" + clientAppName + '\'', LOGGER);
				update = true;
			} else if (!zipVersion.equals(installedVersion)) {
				Logging.logInfo("Updating client application '" + clientAppName + '\'', LOGGER);
				update = true;
			}
		} else {
			if (clientAppDir.exists()) {
				Logging.logInfo("Client application '" + clientAppName + "' found, but no version file. " +
					"Abort updating files", LOGGER);
				return;
			}
			update = true;
		}

		if (update) {
			final InputStream in = getInputStreamFromServerJar(zipFileName);
			if (in == null) {
				Logging.logWarning("Abort updating '" + clientAppName + '\'', LOGGER);
				return;
			}
			if (!clientAppDir.exists() && !clientAppDir.mkdirs()) {
				Logging.logError("Error updating '" + clientAppName + "', unable to create directory: " + clientAppDir, LOGGER);
				return;
			}

			getHost().signalStarting(90);

			// delete old files
			final File[] files = clientAppDir.listFiles();
			// Only subdirectories are deleted; top-level files stay, and version.txt is
			// overwritten at the end.
			if (files != null) {
				for (final File file : files) {
					if (file.isDirectory()) {
						deleteClientAppFile(file);
					}
				}
			}

			final ZipInputStream zipIn = new ZipInputStream(in);
			try {
				ZipEntry entry;
				while ((entry = zipIn.getNextEntry()) != null) {
					try {
						final String name = entry.getName();
						// version.txt is skipped here and written only after every entry is
						// extracted; if extraction throws, the old version stays recorded, so the
						// next start finds a mismatch and updates again.
						if (name.equals("version.txt")) continue;
						if (!entry.isDirectory()) {
							final File output = new File(clientAppDir, name);
							output.getParentFile().mkdirs();
							if (!output.exists()) {
								output.createNewFile();
							}
							// A file that cannot be written is skipped with a log message, and the
							// other entries are still extracted.
							if (output.canWrite()) {
								final FileOutputStream fileOut = new FileOutputStream(output);
								try {
									FileUtilities.copyStream(zipIn, fileOut, false);
								} catch (final IOException e) {
									Logging.logError("Cannot write zip entry " + entry.getName() + " to " + output.getPath(), e, LOGGER);
									throw e;
								} finally {
									IoUtil.safeClose(fileOut);
								}
							} else {
								Logging.logInfo("Unable to update file '" + output.getPath() + ", file is not writeable", LOGGER);
							}
						}
					} finally {
						zipIn.closeEntry();
					}
				}
			} finally {
				IoUtil.safeClose(zipIn);
			}
			FileUtilities.writeFile(versionFile, "ASCII", zipVersion);
		}
	}

	/**
	 * Deletes a file or directory recursively
	 *
	 * @param file The file to delete
	 */
	private static void deleteClientAppFile(final File file) {
		// A directory is emptied before it is deleted; files that are not writable are left in
		// place, and a failed directory delete is not logged.
		if (file.isDirectory()) {
			final File[] files = file.listFiles();
			if (files != null) {
				for (final File f : files) {
					deleteClientAppFile(f);
				}
			}
			file.delete();
		} else if (file.canWrite()) {
			if (!file.delete()) Logging.logError("Error deleting file: " + file, LOGGER);
		}
	}

	private static String getZipVersion(final String zipFileName) throws IOException {
		final InputStream in = getInputStreamFromServerJar(zipFileName);
		if (in != null) {
			final ZipInputStream zipIn = new ZipInputStream(in);
			try {
				ZipEntry entry;
				while ((entry = zipIn.getNextEntry()) != null) {
					try {
						if (entry.getName().equals("version.txt")) {
							// Returns the text of the zip's version.txt entry; the finally blocks
							// still close the entry and the stream on this early return.
							return FileUtilities.readStream(zipIn, "ASCII", false);
						}
					} finally {
						zipIn.closeEntry();
					}
				}
			} finally {
				IoUtil.safeClose(zipIn);
			}
			Logging.logError("Version file not found in zip: " + zipFileName, LOGGER);
		}
		return null;
	}

	private static InputStream getInputStreamFromServerJar(final String fileName) {
		try {
			// The leading slash makes Class.getResource resolve from the classpath root instead of
			// this class's package.
			final String resourcePath = '/' + fileName;
			final URL url = LOGGER.getResource(resourcePath);
			if (url != null) {
				return LOGGER.getResourceAsStream(resourcePath);
			} else {
				Logging.logError("Could not find file: " + fileName, LOGGER);
			}
		} catch (final Exception e) {
			Logging.logError("Could not find file '" + fileName + "' in JAR-File", e, LOGGER);
		}
		return null;
	}

	/**
	 * Matching is by case-sensitive prefix: "Windows 10" gives "windows", "Mac OS X" gives "osx"
	 * and "SunOS" gives "solaris"; anything else throws IllegalArgumentException.
	 */
	private static String getOsDirName(final String os) {
		if (os.startsWith("Windows")) return "windows";
		if (os.startsWith("Linux")) return "linux";
		if (os.startsWith("Mac OS")) return "osx";
		if (os.startsWith("AIX")) return "aix";
		if (os.startsWith("Solaris") || os.startsWith("SunOS")) return "solaris";
		throw new IllegalArgumentException("Unknown operating system: " + os);
	}

	/**
	 * ManagerMBean for {@link ClientApplicationManagerImpl}
	 */
	public interface ManagerMBean {
		@ApiDoc(
			comment = "Number of currently used AppCenter slots",
			since = "5.2.411"
		)
		int getAppSlotsUsed();

		@ApiDoc(
			comment = "Total number of available AppCenter slots",
			since = "5.2.411"
		)
		int getAppSlotsTotal();
	}

	public static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=" + ClientApplicationManagerImpl.class.getSimpleName();
	public static final String JMX_PROPERTY_APPSLOTS_USED = "AppSlotsUsed";

	/**
	 * Manager for {@link ClientApplicationManagerImpl}
	 */
	public class Manager implements ManagerMBean {
		@Override
		public int getAppSlotsUsed() {
			// Counts through the locked copy, so the extra demo slot is not included.
			return getRegisteredAppTabs().size();
		}

		@Override
		public int getAppSlotsTotal() {
			return appTabSlots;
		}
	}

}
