package de.galbevo.firstspirit.server.module;

import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.SizeLimitedInputStream;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import org.w3c.dom.Element;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides access to the descriptor via an instance of the module ZIP file.
 *
 */
public class ModuleInfo implements Closeable {
    private static final Class<?> LOGGER = ModuleInfo.class;

    /**
     * The scope of module files: per module (<code>MODULE</code>) or per server (<code>SERVER</code>).
     *
     */
    public enum Scope {MODULE, SERVER}

    /**
     * This enum distinguishes between the different module modes.
     */
    public enum Mode {
        /**
         * Modules with this mode are isolated from other modules.
         */
        ISOLATED,
        /**
         * Legacy modules, not isolated from other modules.
         */
        LEGACY
    }

    private final Path _fsmFile;
    private final ZipFile _fsmZip;
    private final ModuleDescriptor _descriptor;

    private final AbstractDescriptor.ResourceDescriptor _localLegacyFilesResource;
    private final AbstractDescriptor.ResourceDescriptor _globalLegacyFilesResource;
    private final AbstractDescriptor.ResourceDescriptor _localIsolatedFilesResource;
    private final AbstractDescriptor.ResourceDescriptor _globalIsolatedFilesResource;

    private final Map<String, Long> _crc;
    private boolean _active;


    /**
     * Creates an instance for the given module file.
     */
    @Deprecated
    ModuleInfo(File fsmFile) throws IOException {
        this(fsmFile.toPath(), null);
    }

    /**
     * Creates an instance for the given module file.
     */
    public ModuleInfo(Path fsmFile) throws IOException {
        this(fsmFile, null);
    }

    /**
     * Creates an instance for the given module descriptor.
     */
    ModuleInfo(ModuleDescriptor descriptor) throws IOException {
        this(null, descriptor);
    }

    ModuleInfo(Path fsmFile, ModuleDescriptor descriptor) throws IOException {
        // At least one source is needed: the descriptor is read from the FSM file when none is
        // given.
        if (fsmFile == null && descriptor == null) {
            throw new NullPointerException("Either an FSM file or a module descriptor is required.");
        }

        _fsmFile = fsmFile;
        // The zip is kept open for checksums, validation and later access, until close is called.
        _fsmZip = _fsmFile != null ? new ZipFile(_fsmFile.toFile(), ZipFile.OPEN_READ) : null;

        _descriptor = descriptor != null ? descriptor : loadDescriptor();

        // When the descriptor was parsed from the file, the name prefix here is empty, so the
        // resource names become for example ".LOCAL.LEGACY".
        final String descriptorName = descriptor != null ? descriptor.getName() : "";

        // internal resource representing the legacy files of the module, module scope
        _localLegacyFilesResource = new AbstractDescriptor.ResourceDescriptor(descriptorName, descriptorName + ".LOCAL.LEGACY", _descriptor.getVersion(), "", "", ".LOCAL.LEGACY.jar", null, Scope.MODULE, Mode.LEGACY);

        // internal resource representing the legacy files of the module, server scope
        _globalLegacyFilesResource = new AbstractDescriptor.ResourceDescriptor(descriptorName, descriptorName + ".GLOBAL.LEGACY", _descriptor.getVersion(), "", "", ".GLOBAL.LEGACY.jar", null, Scope.SERVER, Mode.LEGACY);

        // internal resource representing the isolated files of the module, module scope
        _localIsolatedFilesResource = new AbstractDescriptor.ResourceDescriptor(descriptorName, descriptorName + ".LOCAL.ISOLATED", _descriptor.getVersion(), "", "", ".LOCAL.ISOLATED.jar", null, Scope.MODULE, Mode.ISOLATED);

        // internal resource representing the isolated files of the module, server scope
        _globalIsolatedFilesResource = new AbstractDescriptor.ResourceDescriptor(descriptorName, descriptorName + ".GLOBAL.ISOLATED", _descriptor.getVersion(), "", "", ".GLOBAL.ISOLATED.jar", null, Scope.SERVER, Mode.ISOLATED);

        // collect checksums of module archive
        _crc = new HashMap<>();
        // CRCs are keyed by entry name, and the internal files resources are later added under
        // their resource names.
        if (_fsmZip != null) {
            for (final Enumeration<? extends ZipEntry> entries = _fsmZip.entries(); entries.hasMoreElements(); ) {
                final ZipEntry entry = entries.nextElement();
                _crc.put(entry.getName(), entry.getCrc());
            }
        }
    }

    /**
     * Parses the descriptor of a module file, and if it is valid without errors it is returned.
     *
     * @throws IOException
     *             if something is wrong with the file or the descriptor content
     * @throws NullPointerException
     *             if the specified File is {@code null}
     */
    static ModuleDescriptor parseDescriptor(final Path fsmFile) throws IOException {
        // try-with-resources closes the zip once the descriptor has been read.
        try (final ModuleInfo moduleInfo = new ModuleInfo(fsmFile)) {
            return moduleInfo.getDescriptor();
        }
    }

    /**
     *
     * Returns a modifiable collection containing all resources of the module and its components.
     *
     * @return Resource descriptors.
     */
    public Collection<AbstractDescriptor.ResourceDescriptor> getResources() {
        // A new list on every call, so callers may change it without affecting the descriptor.
        final List<AbstractDescriptor.ResourceDescriptor> resources = new LinkedList<>();
        resources.addAll(Arrays.asList(getDescriptor().getResources()));
        for (ComponentDescriptor component : getDescriptor().getComponents()) {
            resources.addAll(Arrays.asList(component.getResources()));
        }
        return resources;
    }

    /**
     * Stores the CRC under the resource name of the matching internal files resource, so getCrc
     * finds it for that descriptor.
     */
    void setModuleFilesCrc(final long crc, final Scope scope, final Mode mode) {
        if (scope == Scope.SERVER && mode == Mode.LEGACY) {
            _crc.put(_globalLegacyFilesResource.getResource(), crc);
        } else if (scope == Scope.SERVER && mode == Mode.ISOLATED) {
            _crc.put(_globalIsolatedFilesResource.getResource(), crc);
        } else if (scope == Scope.MODULE && mode == Mode.LEGACY) {
            _crc.put(_localLegacyFilesResource.getResource(), crc);
        } else if (scope == Scope.MODULE && mode == Mode.ISOLATED) {
            _crc.put(_localIsolatedFilesResource.getResource(), crc);
        } else {
            // Reached only when scope or mode is null.
            throw new IllegalArgumentException("Unknown combination of scope '" + scope + "' and mode '" + mode + '\'');
        }
    }

    protected long getCrc(AbstractDescriptor.ResourceDescriptor resourceDescriptor) {
        final Long crc = _crc.get(resourceDescriptor.getResource());
        if (crc != null) {
            return crc;
        }
        // -1 means no checksum is known for the resource.
        return -1;
    }

    AbstractDescriptor.ResourceDescriptor getFilesResourceDescriptor(final Scope scope, final Mode mode) {
        if (scope == Scope.SERVER && mode == Mode.LEGACY) {
            return _globalLegacyFilesResource;
        } else if (scope == Scope.SERVER && mode == Mode.ISOLATED) {
            return _globalIsolatedFilesResource;
        } else if (scope == Scope.MODULE && mode == Mode.LEGACY) {
            return _localLegacyFilesResource;
        } else if (scope == Scope.MODULE && mode == Mode.ISOLATED) {
            return _localIsolatedFilesResource;
        }
        throw new IllegalArgumentException("Unknown combination of scope '" + scope + "' and mode '" + mode + '\'');
    }

    private ModuleDescriptor loadDescriptor() throws IOException {
        final ModuleDescriptor descriptor;
        // Only instances built from an FSM file can load their descriptor.
        if (_fsmZip == null || _fsmFile == null) {
            throw new IllegalStateException("FSM file required for loading the descriptor!");
        }

        final String descriptorXml = getModuleDescriptorXml(_fsmFile, _fsmZip);
        try {
            final Element element = XmlUtilities.nparse(descriptorXml).getDocumentElement();
            descriptor = ModuleDescriptor.create(_fsmFile.getFileName().toString(), element);
            // validate descriptor
            descriptor.validate(_fsmZip);
        } catch (final XmlParsingError parsingError) {
            throw new IOException("Parsing error: " + parsingError);
        }
        return descriptor;
    }

    @SuppressWarnings({ "FeatureEnvy", "MagicNumber" })
    private static final int MAX_DESCRIPTOR_SIZE = 1048576; // 1 MB max for descriptor

    /**
     * Returns either the legacy or the isolated descriptor XML for a given file.
     *
     * The current behaviour is as follows:
     *
     * <ul>
     * <li>Is the isolation feature enabled?
     * <ul>
     * <li>No: Take module.xml</li>
     * <li>Yes:
     * <ul>
     * <li>Is the module isolation enabled?
     * <ul>
     * <li>No: Take module.xml</li>
     * <li>Yes: Is a module-isolated.xml defined?
     * <ul>
     * <li>No: Take module.xml</li>
     * <li>Yes: Take module-isolated.xml</li>
     * </ul>
     * </li>
     * </ul>
     * </li>
     * </ul>
     * </li>
     * </ul>
     *
     * @param fsmFile
     *            a path to a {@code .fsm} file
     * @param zipFile
     *            the open {@link ZipFile} of the fsm file
     *
     * @return the descriptor XML.
     *
     * @throws java.io.IOException
     *             if an I/O error occurs reading from the file
     *
     */
    private static String getModuleDescriptorXml(final Path fsmFile, final ZipFile zipFile) throws IOException {

        // The isolated descriptor is used only when both the feature and isolation mode are on and
        // the entry exists. A blank module-isolated.xml marks a module that does not support
        // isolation.
        if (TsFeatures.TS_213365.isEnabled() && VersionManager.isRisoMode()) {

            final ZipEntry zipEntry = getZipEntry(zipFile, "META-INF/module-isolated.xml");

            if (zipEntry != null) {
                final String descriptorXml = zipEntryToString(zipFile, zipEntry);
                if (descriptorXml.trim().isEmpty()) {
                    throw new IOException("Module " + fsmFile + " does not support isolated mode!");
                } else {
                    return descriptorXml;
                }
            }
        }

        // Fallback for every case that does not pick the isolated descriptor.
        final ZipEntry zipEntry = getZipEntry(zipFile, "META-INF/module.xml");
        if (zipEntry != null) {
            // read full descriptor entry as string
            return zipEntryToString(zipFile, zipEntry);
        }

        throw new FileNotFoundException("module descriptor (META-INF/module.xml) of fsm '" + fsmFile + "' not found!");
    }

    /**
     * Returns the {@link ZipEntry} for a given name.
     * The name may contain forward or backward slashes, depending on the implementation.
     *
     * @param zipFile
     *            a zip file
     * @param name
     *            the name of the zip entry
     *
     * @return the zip entry or {@code null}
     */
    private static ZipEntry getZipEntry(final ZipFile zipFile, final String name) {
        ZipEntry fsmEntry = zipFile.getEntry(name);
        if (fsmEntry == null) {
            // Second try with backslash separators for archives written with Windows-style paths.
            fsmEntry = zipFile.getEntry(name.replaceAll("/", "\\\\"));
        }

        return fsmEntry;
    }

    private static String zipEntryToString(final ZipFile zipFile, final ZipEntry zipEntry) throws IOException {
        try {
            // Reading stops at MAX_DESCRIPTOR_SIZE (1,048,576 bytes), and a null result is
            // reported as unreadable or too large.
            final InputStream descriptorStream = new SizeLimitedInputStream(zipFile.getInputStream(zipEntry), MAX_DESCRIPTOR_SIZE);
            final String descriptorXml = FileUtilities.inputStreamToString(descriptorStream, "UTF-8");
            if (descriptorXml == null) {
                throw new IOException("Unable to read module descriptor '" + zipEntry.getName() + "'." +
                        " Please verify that the file is readable and does not exceed the maximum size of " + MAX_DESCRIPTOR_SIZE + " bytes.");
            }
            return descriptorXml;
        } catch (final XmlParsingError parsingError) {
            throw new IOException("Parsing error: " + parsingError);
        }
    }

    @Override
    public void close() {
        if (_fsmZip != null) {
            try {
                _fsmZip.close();
            } catch (final IOException e) {
                // A failure to close is only logged, so close never throws.
                Logging.logDebug("failed to close '" + _fsmFile + "' - " + e, e, LOGGER);
            }
        }
    }

    protected void delete() {
        close();
        if (_fsmFile != null) {
            // If the file can't be deleted now, for example because it is still open elsewhere, it
            // is scheduled for deletion on JVM exit.
            if( !_fsmFile.toFile().delete() ) {
                Logging.logWarning("couldn't delete module file '" + _fsmFile + "', probably still in use.", LOGGER);
                _fsmFile.toFile().deleteOnExit();
            }
        }
    }

    public boolean isSystemModule() {
        // Instances without an FSM file always count as system modules.
        return _fsmFile == null || _descriptor.isSystem();
    }

    public Path getFile() {
        assert _fsmFile != null : "system module has no fsm file!";
        return _fsmFile;
    }

    protected ZipFile getZipFile() {
        assert _fsmZip != null : "system module has no fsm file!";
        return _fsmZip;
    }

    public ModuleDescriptor getDescriptor() {
        return _descriptor;
    }

    @Override
    public String toString() {
        return getDescriptor().getModuleName();
    }

    public String debugString() {
        // Appends the FSM file name only when there is one; system modules show just the module
        // name.
        return getDescriptor().getModuleName() + (_fsmFile == null ? "" : ' ' + _fsmFile.getFileName().toString());
    }

    public boolean isActive() {
        return _active;
    }

    public void setActive(final boolean active) {
        this._active = active;
    }
}
