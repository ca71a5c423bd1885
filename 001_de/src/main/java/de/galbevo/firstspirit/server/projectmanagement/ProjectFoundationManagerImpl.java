/*
 * Serves foundation packages kept under data/templates/foundation in the host base directory. Each
 * package is either a subdirectory or a .zip file, and holds component archives as nested .zip
 * files plus version.txt and info.* texts. The listing methods read package and component metadata
 * without touching a project. The insert, contains and remove methods open a server connection
 * with a dummy session for the project and load the component archive as a ZipExportFile. For each
 * entry they resolve a parent element in the project store from class names stored in the entry's
 * info, then import, check or delete the element. Lookups by package or component name go through
 * getFoundationFile, which rejects paths that resolve outside the base directory.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ProjectFoundationManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.export.io.InputStreamWrapper;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Implementierung für den ProjectFoundationManager
 */
public class ProjectFoundationManagerImpl
        extends AbstractManager
        implements ProjectFoundationManager {
    /**
     * A Class object rather than a logger instance; it is passed as the source argument to every
     * Logging call in this class.
     */
    private static final Class<ProjectFoundationManagerImpl> LOGGER = ProjectFoundationManagerImpl.class;

    private static final String ZIP_EXTENSION = ".zip";
    private static final String VERSION_FILENAME = "version.txt";
    /**
     * The prefix also matches info.txt. In getComponentInfo the exact INFO_FILENAME test comes
     * first, so there info.txt becomes export properties. The package readers test only the
     * prefix, so in a package info.txt is stored as an info text under the key "txt".
     */
    private static final String INFO_FILENAME_PREFIX = "info.";
    private static final String INFO_FILENAME = INFO_FILENAME_PREFIX + "txt";
    /**
     * getComponentZip names its extracted copies tmp_<package>_<component>.zip in the base
     * directory, and deleteTempFiles removes every file starting with this prefix.
     */
    private static final String TEMP_FILE_PREFIX = "tmp_";
    /**
     * Charset used by readString for version and info texts; Properties files are loaded
     * separately and do not use it.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * deleteWE4Files treats this file inside the WEBedit directory as the marker that the whole
     * directory should be removed.
     */
    private static final String WEBEDIT4_FORMATTEMPLATES_ZIP = "WEBedit_Formattemplates.zip";
    private static final String WEBEDIT4_FORMATTEMPLATES_DIR = "WEBedit";


    @Override
    public synchronized void startManager() {
        // getComponentZip reuses any existing tmp_ copy without comparing it to the package zip,
        // so clearing the copies here makes the first use after a restart extract them again from
        // the current package.
        deleteTempFiles();
        deleteWE4Files();
        super.startManager();
    }


    @Override
    public synchronized void stopManager() {
        Logging.logInfo("Shutting down ProjectFoundationManager", LOGGER);
        super.stopManager();
    }


    @Override
    public String getName() {
        return "ProjectFoundationManager";
    }


    @Override
    public Class<?> getManagerInterface() {
        return ProjectFoundationManager.class;
    }


    @Override
    public Class<ExtendedClientHandler> getClientHandler() {
        return ExtendedClientHandler.class;
    }


    /**
     * Each call builds a new handler bound to the host and to this manager instance.
     */
    @Override
    protected ManagerCallHandler _getServerHandler() {
        return new ExtendedServerHandler(getHost(), this);
    }


    @Override
    public List<DefaultPackageInfo> getDefaultPackages() throws IOException {
        // Hidden names starting with "." are skipped, directories are read as unpacked packages,
        // .zip files as packed ones, and everything else is ignored. The result follows listFiles
        // order, which is unspecified. A missing base directory makes listFiles return null,
        // giving an empty list.
        final List<DefaultPackageInfo> result = new ArrayList<DefaultPackageInfo>();

        // Builds the base path directly, without the containment check in getFoundationFile; the
        // names come from listFiles, so they already lie inside the base.
        final File dir = new File(getHost().getBaseDir(), "data" + File.separatorChar + "templates" + File.separatorChar + "foundation");
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (!file.getName().startsWith(".")) {
                    if (file.isDirectory()) {
                        result.add(getPackageInfoDir(file));
                    } else if (file.getName().endsWith(ZIP_EXTENSION)) {
                        result.add(getPackageInfoZip(file));
                    }
                }
            }
        }

        return result;
    }


    @Override
    public DefaultPackageInfo getDefaultPackage(final String name) throws IOException {
        // The directory form is tried first and the .zip form second. For example, "basic" finds
        // the directory basic if present, otherwise basic.zip. A name that resolves outside the
        // base makes getFoundationFile throw before any existence check.
        File file = getFoundationFile(name);
        boolean isZip = false;

        if (!file.exists()) {
            file = getFoundationFile(name + ZIP_EXTENSION);
            isZip = true;
        }
        if (file.exists()) {
            if (isZip) {
                return getPackageInfoZip(file);
            } else {
                return getPackageInfoDir(file);
            }
        }

        // Reached when neither the directory nor the .zip file exists.
        throw new FileNotFoundException(name);
    }


    @Override
    public List<DefaultComponentInfo> getDefaultComponents(final DefaultPackageInfo defaultPackage) throws java.io.IOException {
        final List<DefaultComponentInfo> result = new ArrayList<DefaultComponentInfo>();
        // In a packed package the components are the .zip entries of the package file. The
        // component name is the entry name minus ".zip", so "news.zip" gives "news", and an entry
        // in a subfolder keeps its folder in the name.
        if (defaultPackage.isZip()) {
            final ZipInputStream zin = new ZipInputStream(new FileInputStream(
                    getFoundationFile(defaultPackage.getName() + ZIP_EXTENSION)));

            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.getName().endsWith(ZIP_EXTENSION)) {
                    final String name = entry.getName().substring(0, entry.getName().length() - ZIP_EXTENSION.length());
                    // zin is positioned at the current entry, so reads through it stop at that
                    // entry's end and getComponentInfo sees only this component's bytes.
                    result.add(getComponentInfo(defaultPackage, name, zin));
                }
            }

            zin.close();
        } else {
            // In an unpacked package only .zip files directly inside the directory count as
            // components; subdirectories are not searched.
            final File dir = getFoundationFile(defaultPackage.getName());
            final File[] files = dir.listFiles();

            if (files != null) {
                for (final File file : files) {
                    if (file.getName().endsWith(ZIP_EXTENSION)) {
                        final String name = file.getName().substring(0, file.getName().length() - ZIP_EXTENSION.length());
                        final InputStream in = new FileInputStream(file);
                        result.add(getComponentInfo(defaultPackage, name, in));
                        in.close();
                    }
                }
            }
        }

        return result;
    }


    @Override
    public InputStream getDefaultComponentData(final DefaultComponentInfo component) throws java.io.IOException {
        // For a packed package the returned stream is the ZipInputStream positioned at the
        // component's entry. The caller reads just that entry and, by closing it, also closes the
        // package file stream.
        if (component.getPackage().isZip()) {
            final File file = getFoundationFile(component.getPackage().getName() + ZIP_EXTENSION);

            if (file.exists()) {
                final ZipInputStream zipIn = new ZipInputStream(new FileInputStream(file));
                ZipEntry entry;

                while ((entry = zipIn.getNextEntry()) != null) {
                    if (entry.getName().equals(component.getName() + ZIP_EXTENSION)) {
                        return zipIn;
                    }
                }

                zipIn.close();
            }
        } else {
            final File file = getFoundationFile(component.getPackage().getName() + File.separatorChar + component.getName() + ZIP_EXTENSION);

            if (file.exists()) {
                return new FileInputStream(file);
            }
        }

        // Thrown when the package file is missing or the package zip has no entry named after the
        // component; the message has the form /package/component.
        throw new FileNotFoundException('/' + component.getPackage().getName() + '/' + component.getName());
    }


    @Override
    public void insertDefaultComponent(
            final long projectId,
            final DefaultComponentInfo defaultComponent
    ) throws java.io.IOException, LockException, ElementDeletedException {
        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        // The project DTO is needed for the dummy session here, and it is the project passed to
        // that session.
        final ProjectDTO dto = getHost().getManager(ProjectManager.class).getProject(projectId);

        ServerConnection connection = null;
        try {
            connection = new ServerConnectionImpl(getHost(), sessionManager.getDummySession(dto, "ProjectFoundationManager"), true);
            final AdminService adminService = connection.getService(AdminService.class);
            final Project project = adminService.getProjectStorage().getProject(projectId);
            final UserService userService = project.getUserService();

            // The component archive becomes a ZipExportFile. Each of its entries carries info
            // values for Store, RootElementClass, ParentElementClass and ParentElementName, and
            // these decide where the element is imported.
            final ZipExportFile export = new ZipExportFile(project);
            export.initEntries(getComponentZip(defaultComponent));
            final ZipExportFileEntry[] entries = export.getEntries();

            for (final ZipExportFileEntry entry : entries) {
                try {
                    final Store store = userService.getStore(Store.Type.forName(entry.getInfoEntry("Store")), false);
                    // getMappedClass throws NullPointerException if an info value is absent. An
                    // unknown class raises ClassNotFoundException, which is rethrown below as
                    // AccessIOException and stops the remaining entries.
                    final Class<? extends StoreElement> parentType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("ParentElementClass"));
                    final Class<? extends StoreElement> rootType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("RootElementClass"));

                    StoreElement parent;
                    // The parent is resolved in three steps. If the root type is the store's own
                    // class, the store itself is the parent. If the parent type equals the root
                    // type, the first root-type child of the store is used. Otherwise the parent
                    // is looked up by ParentElementName.
                    if (store.getClass().equals(rootType)) {
                        parent = store;
                    } else if (parentType.equals(rootType)) {
                        parent = store.getChildren(rootType, true).getFirst();
                    } else {
                        parent = getChildByName(store, parentType, entry.getInfoEntry("ParentElementName"));
                    }

                    // A parent that cannot be found is only logged, and the loop goes on with the
                    // next entry, so an import can be partial.
                    if (parent != null) {
                        StoreElement newElement = null;
                        try {
                            // The cast requires the resolved parent to be a DefaultStoreElement.
                            // The lock is taken only after the import returns an element, and the
                            // finally block releases it even if save fails.
                            newElement = ((DefaultStoreElement)parent).importStoreElement(entry);
                            newElement.setLock(true);
                            newElement.save();
                        } finally {
                            if (newElement != null) {
                                newElement.setLock(false);
                            }
                        }
                    } else {
                        Logging.logError("Parent not found: Type=" + parentType + ", name="
                                + entry.getInfoEntry("ParentElementName"), LOGGER);
                    }
                } catch (final ClassNotFoundException e) {
                    Logging.logError("Error loading class - " + e, e, LOGGER);
                    throw new AccessIOException("ClassNotFound - " + e, e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    @Override
    public boolean containsDefaultComponent(
            final long projectId,
            final DefaultComponentInfo defaultComponent
    ) throws java.io.IOException, LockException, ElementDeletedException {
        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        final ProjectDTO dto = getHost().getManager(ProjectManager.class).getProject(projectId);

        ServerConnection connection = null;
        // Starts true and is ANDed once per entry, so an archive with no entries reports true. A
        // single missing parent or element makes the result false, while the loop still visits the
        // rest.
        boolean contains = true;
        try {
            connection = new ServerConnectionImpl(getHost(), sessionManager.getDummySession(dto, "ProjectFoundationManager"), true);
            final AdminService adminService = connection.getService(AdminService.class);
            final Project project = adminService.getProjectStorage().getProject(projectId);
            final UserService userService = project.getUserService();

            final ZipExportFile export = new ZipExportFile(project);
            export.initEntries(getComponentZip(defaultComponent));
            final ZipExportFileEntry[] entries = export.getEntries();

            for (final ZipExportFileEntry entry : entries) {
                try {
                    final Store store = userService.getStore(Store.Type.forName(entry.getInfoEntry("Store")), false);
                    final Class<? extends StoreElement> parentType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("ParentElementClass"));
                    final Class<? extends StoreElement> rootType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("RootElementClass"));
                    // Besides the parent resolution shared with insertDefaultComponent, this also
                    // needs the element's own class to look it up by StoreElementName.
                    final Class<? extends StoreElement> elementType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("StoreElementClass"));

                    StoreElement parent;
                    if (store.getClass().equals(rootType)) {
                        parent = store;
                    } else if (parentType.equals(rootType)) {
                        parent = store.getChildren(rootType, true).getFirst();
                    } else {
                        parent = getChildByName(store, parentType, entry.getInfoEntry("ParentElementName"));
                    }

                    if (parent != null) {
                        final StoreElement element = getChildByName(parent, elementType, entry.getInfoEntry("StoreElementName"));
                        // getChildByName may find an element by UID anywhere in the store, so the
                        // parent comparison is needed to count only an element that sits directly
                        // under the resolved parent.
                        contains &= element != null && element.getParent().equals(parent);
                    } else {
                        contains = false;
                    }
                } catch (final ClassNotFoundException e) {
                    Logging.logError("Error loading class - " + e, e, LOGGER);
                    throw new AccessIOException(e.toString(), e);
                }
            }
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return contains;
    }


    @Override
    public void removeDefaultComponent(
            final long projectId,
            final DefaultComponentInfo defaultComponent,
            final boolean releaseParent
    ) throws java.io.IOException, LockException, ElementDeletedException {
        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        final ProjectDTO dto = getHost().getManager(ProjectManager.class).getProject(projectId);
        ServerConnection connection = null;
        try {
            connection = new ServerConnectionImpl(getHost(), sessionManager.getDummySession(dto, "ProjectFoundationManager"), true);
            final AdminService adminService = connection.getService(AdminService.class);
            final Project project = adminService.getProjectStorage().getProject(projectId);
            final UserService userService = project.getUserService();

            final ZipExportFile export = new ZipExportFile(project);
            export.initEntries(getComponentZip(defaultComponent));
            final ZipExportFileEntry[] entries = export.getEntries();

            for (final ZipExportFileEntry entry : entries) {
                try {
                    final Store store = userService.getStore(Store.Type.forName(entry.getInfoEntry("Store")), false);
                    final Class<? extends StoreElement> rootType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("RootElementClass"));
                    final Class<? extends StoreElement> parentType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("ParentElementClass"));
                    final Class<? extends StoreElement> elementType = (Class<? extends StoreElement>)getMappedClass(entry.getInfoEntry("StoreElementClass"));

                    // Unlike insert and contains, the parent here is only the store or its first
                    // root-type child. The parent type and ParentElementName appear only in the
                    // log message below.
                    final IDProvider parent;
                    if (store.getClass().equals(rootType)) {
                        parent = store;
                    } else {
                        parent = (IDProvider)store.getChildren(rootType, true).getFirst();
                    }

                    if (parent != null) {
                        final StoreElement element = getChildByName(parent, elementType, entry.getInfoEntry("StoreElementName"));
                        // Because && binds tighter than ||, the test reads: element found, and
                        // either it has a UID or it is a direct child of parent. An element with a
                        // UID is therefore deleted wherever it was found.
                        if (element != null && (element instanceof IDProvider && ((IDProvider)element).hasUid() || element.getParent().equals(parent))) {
                            element.setLock(true);
                            element.delete();
                        }

                        // The parent is released only when the caller asks for it, the project
                        // uses release, and the parent supports it. This check runs once per
                        // entry, so a parent shared by several entries is released repeatedly.
                        if (releaseParent && dto.useRelease() && parent.isReleaseSupported()) {
                            parent.setLock(true, false);
                            parent.release(false);
                            parent.setLock(false, false);
                        }
                    } else {
                        Logging.logError("Parent not found: Type=" + parentType + ", name="
                                + entry.getInfoEntry("ParentElementName"), LOGGER);
                    }
                } catch (final ClassNotFoundException e) {
                    Logging.logError("Error loading class - " + e, e, LOGGER);
                    throw new AccessIOException(e.toString(), e);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Name is the directory name and the package is marked as not packed. Version stays null if
     * there is no version.txt. Infos are keyed by the text after "info.", so info.de gives the key
     * "de".
     */
    private static DefaultPackageInfo getPackageInfoDir(final File dir) throws java.io.IOException {
        final DefaultPackageInfo result = new DefaultPackageInfo(dir.getName(), false);

        String version = null;
        final Map<String, String> infos = new HashMap<String, String>();

        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.getName().equals(VERSION_FILENAME)) {
                    final FileInputStream fin = new FileInputStream(file);
                    version = readString(fin);
                    fin.close();
                } else if (file.getName().startsWith(INFO_FILENAME_PREFIX)) {
                    final FileInputStream fin = new FileInputStream(file);
                    final String language = file.getName().substring(INFO_FILENAME_PREFIX.length());
                    infos.put(language, readString(fin));
                    fin.close();
                }
            }
        }

        result.setInfos(infos);
        result.setVersion(version);

        return result;
    }


    private static DefaultPackageInfo getPackageInfoZip(final File zip) throws java.io.IOException {
        // Strips ".zip" from the file name, so basic.zip gives the package name "basic", and marks
        // the package as packed.
        final String name = zip.getName().substring(0, zip.getName().length() - ZIP_EXTENSION.length());
        final DefaultPackageInfo result = new DefaultPackageInfo(name, true);

        String version = null;
        final Map<String, String> infos = new HashMap<String, String>();

        final ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zip));
        ZipEntry entry;
        while ((entry = zipIn.getNextEntry()) != null) {
            // Only entries named exactly version.txt or starting with info. at the archive root
            // match; a name with a folder prefix does not.
            if (entry.getName().equals(VERSION_FILENAME)) {
                // readString reads from zipIn until the end of the current entry, not the end of
                // the file.
                version = readString(zipIn);
            } else if (entry.getName().startsWith(INFO_FILENAME_PREFIX)) {
                final String language = entry.getName().substring(INFO_FILENAME_PREFIX.length());
                infos.put(language, readString(zipIn));
            }
        }
        zipIn.close();

        result.setInfos(infos);
        result.setVersion(version);

        return result;
    }


    /**
     * in must deliver one component archive. Inside it, version.txt sets the version, info.txt is
     * parsed as Properties into the export properties, and every other info.* file becomes a
     * language text keyed by its suffix.
     */
    private static DefaultComponentInfo getComponentInfo(final DefaultPackageInfo defaultPackage, final String name, final InputStream in) throws java.io.IOException {
        final DefaultComponentInfo result = new DefaultComponentInfo(defaultPackage, name);

        final ZipInputStream zipIn = new ZipInputStream(new InputStreamWrapper(in));

        ZipEntry entry;
        while ((entry = zipIn.getNextEntry()) != null) {
            if (entry.getName().equals(VERSION_FILENAME)) {
                result.setVersion(readString(zipIn));
            } else if (entry.getName().equals(INFO_FILENAME)) {
                final Properties properties = new Properties();
                // Properties.load from a byte stream decodes ISO-8859-1, unlike the UTF-8 texts
                // read by readString.
                properties.load(new InputStreamWrapper(zipIn));
                result.setExportProperties(properties);
            } else if (entry.getName().startsWith(INFO_FILENAME_PREFIX)) {
                final String language = entry.getName().substring(INFO_FILENAME_PREFIX.length());
                result.addInfo(language, readString(zipIn));
            }
        }

        zipIn.close();
        return result;
    }


    /**
     * ZipExportFile.initEntries takes a ZipFile, which opens a file on disk. A component nested
     * inside a package zip is therefore first copied to a temporary file.
     */
    private ZipFile getComponentZip(final DefaultComponentInfo component) throws java.io.IOException {
        if (component.getPackage().isZip()) {
            // For example, package "basic" and component "news" give tmp_basic_news.zip in the
            // base directory. If that file already exists it is reused as-is.
            final File tempFile = getFoundationFile(TEMP_FILE_PREFIX + component.getPackage().getName() + '_' + component.getName() + ZIP_EXTENSION);
            if (!tempFile.exists()) {
                final File zipFile = getFoundationFile(component.getPackage().getName() + ZIP_EXTENSION);
                final ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    if (entry.getName().equals(component.getName() + ZIP_EXTENSION)) {
                        // The copy is written only when the entry is found. If it is absent no
                        // temp file appears, and new ZipFile below fails with an IOException.
                        final FileOutputStream fout = new FileOutputStream(tempFile);

                        final byte[] buffer = new byte[4096];
                        while (true) {
                            // Copies the entry in chunks of 4096 bytes; read returns -1 at the end
                            // of this entry, which ends the copy.
                            final int i = zipIn.read(buffer);
                            if (i == -1) {
                                break;
                            }
                            fout.write(buffer, 0, i);
                        }

                        fout.close();
                    }
                }
                zipIn.close();
            }

            return new ZipFile(tempFile);
        } else {
            final File file = getFoundationFile(component.getPackage().getName() + File.separatorChar + component.getName() + ZIP_EXTENSION);
            if (file.exists()) {
                return new ZipFile(file);
            }
        }

        throw new FileNotFoundException('/' + component.getPackage().getName() + '/' + component.getName());
    }


    /**
     * Resolves relativePath against the base and compares canonical paths, so ".." segments and
     * links that lead outside the base are rejected with FileNotFoundException.
     */
    private File getFoundationFile(final String relativePath) throws IOException {
        final File base = new File(getHost().getBaseDir(), "data" + File.separatorChar + "templates" + File.separatorChar + "foundation");
        final File file = new File(base, relativePath);
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as foundation2 from passing the prefix test
        // against foundation.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new FileNotFoundException(relativePath);
        }
        return file;
    }


    private void deleteTempFiles() {
        final File file = new File(getHost().getBaseDir(), "data" + File.separatorChar + "templates" + File.separatorChar + "foundation");
        final File[] files = file.listFiles();
        if (files != null) {
            for (final File f : files) {
                if (f.isFile() && f.getName().startsWith(TEMP_FILE_PREFIX)) {
                    // Registering deleteOnExit first means that a file whose immediate delete
                    // fails is tried again when the JVM exits.
                    f.deleteOnExit();
                    f.delete();
                }
            }
        }
    }


    private void deleteWE4Files() {
        final File we4dir = new File(getHost().getBaseDir(), "data" + File.separatorChar + "templates" +
                File.separatorChar + "foundation" + File.separatorChar + WEBEDIT4_FORMATTEMPLATES_DIR);
        final File we4file = new File(we4dir, WEBEDIT4_FORMATTEMPLATES_ZIP);
        if (we4file.isFile()) {
            Logging.logInfo("Removing old FirstSpirit WebEdit 4 templates.", LOGGER);
            // Removes the whole WEBedit directory, including any other files in it, but only when
            // the marker zip is present as a regular file.
            FileUtilities.deleteTree(we4dir, Logger.LogLevel.WARN);
        }
    }


    /**
     * Sucht ein Kind mit dem angegebenen Namen.
     *
     * @param <T>          Typ des zu suchenden Elements
     * @param storeElement {@link de.galbevo.firstspirit.access.store.StoreElement}, der nach Kindern durchsucht werden soll
     * @param childInstance Typ des zu suchenden Elements
     * @param name         Name des Elements
     *
     * @return Element oder {@code null}
     */
    private static <T extends StoreElement> T getChildByName(final StoreElement storeElement, final Class<T> childInstance, final String name) {
        // If the child type has a UID type, the name is used as a UID and looked up across the
        // whole store, not only under storeElement. Class.cast throws ClassCastException if the
        // element found there has another class.
        final IDProvider.UidType uidType = StoreElements.getFeatures(childInstance).uidType();

        // Wenn eine UID erlaubt ist, kann man direkt auf diese zugreifen
        if (uidType != null) {
            return childInstance.cast(storeElement.getStore().getStoreElement(name, uidType));
        }

        // Without a UID, the first child whose name matches case-insensitively is returned; null
        // means no match.
        for (final T element : storeElement.getChildren(childInstance, true)) {
            if (name.equalsIgnoreCase(element.getName())) {
                return element;
            }
        }
        return null;
    }


    /**
     * The stored name is passed through ClassMapper before loading, so names stored in archives
     * can be mapped to other class names.
     */
    private static Class<?> getMappedClass(String name) throws ClassNotFoundException {
        if (name != null) {
            name = ClassMapper.getInstance().mapClassName(name);
            return Class.forName(name);
        }

        throw new NullPointerException("Classname null!");
    }


    /**
     * Decodes UTF-8 in 128-char chunks until the stream ends; for a ZipInputStream that is the end
     * of the current entry. The reader is not closed here, and the callers close their streams
     * themselves.
     */
    private static String readString(final InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();

        final char[] buffer = new char[128];
        final Reader reader = new InputStreamReader(new InputStreamWrapper(in), ENCODING);

        while (true) {
            final int i = reader.read(buffer);
            if (i == -1) {
                break;
            }
            sb.append(buffer, 0, i);
        }

        return sb.toString();
    }
}
