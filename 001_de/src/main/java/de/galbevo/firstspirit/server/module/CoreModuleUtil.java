package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility for handling core modules.
 */
public class CoreModuleUtil {

    /**
     * The class.
     */
    private static final Class<CoreModuleUtil> CLASS = CoreModuleUtil.class;

    /**
     * Map of names of core modules mapped to the module path.
     */
    private static Map<String, String> _coreModules;

    /**
     * Is a module registered as a core module?
     * 
     * @param moduleName the module
     * @return true if module is registered as core module
     */
    public static boolean isCoreModule(final String moduleName) {
        // Names are matched exactly against the keys of fs-modules.conf.
        return CoreModuleUtil.getCoreModules().containsKey(moduleName);
    }

    /**
     * Is a FSM core module?
     * 
     * @param fileName the fileName to check
     * @return true, if the fileName belongs to a core module file
     */
    public static boolean isCoreModuleFsm(final String fileName) {
        for (final String fsmPath : CoreModuleUtil.getCoreModules().values()) {
            // Matches a bare file name or a path ending in "/" plus that name.
            if (fsmPath.equals(fileName) || fsmPath.endsWith('/' + fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the map of core modules.
     *
     * @return the map
     */
    public static Map<String, String> getCoreModules() {
        // Loaded once and cached without synchronization; on a read failure an empty or partial
        // map is cached for good.
        if (null == _coreModules) {
            final String modulesFileName = "fs-modules.conf";
            final Map<String, String> modules = new TreeMap<String, String>();
            try {
                Logging.logInfo("Loading modules from internal file '" + modulesFileName + "'...", CLASS);
                InputStream modulesConfigStream = CoreModuleUtil.getFromJar(modulesFileName);
                if (null == modulesConfigStream) {
                    Logging.logError("Cannot get modules file: " + modulesFileName, CLASS);
                } else {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(modulesConfigStream, StandardCharsets.US_ASCII));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            // Blank lines and "#" comments are ignored; lines without "=" are
                            // dropped, and only the first "=" splits, so values may contain "=".
                            if (!line.isEmpty() && !line.startsWith("#")) {
                                final int i = line.indexOf('=');
                                if (i != -1) {
                                    // Key and value are not trimmed around "=", so "a = b" yields
                                    // key "a " and value " b".
                                    modules.put(line.substring(0, i), line.substring(i + 1));
                                }
                            }
                        }
                    } finally {
                        IoUtil.safeClose(reader);
                    }
                }
            } catch (final IOException e) {
                Logging.logError("Error reading modules list from '" + modulesFileName + "'", e, CLASS);
            }
            _coreModules = Collections.unmodifiableMap(modules);
        }
        return _coreModules;
    }

    /**
     * Get a resource from the classpath, falling back to the "conf" directory.
     *
     * @param fileName the file name
     * @return the inputStream, or null if the file was not found
     */
    private static InputStream getFromJar(final String fileName) {
        try {
            final URL url;
            // Class.getResource treats a leading "/" as absolute, not relative to this package.
            final String urlSt = fileName.startsWith("/") ? fileName : '/' + fileName;
            url = CLASS.getResource(urlSt);
            final InputStream in;
            if (null != url) {
                in = url.openStream();
            } else {
                // Resolved against the process working directory.
                final File file = new File("conf/" + fileName);
                if (file.exists()) {
                    in = file.toURI().toURL().openStream();
                } else {
                    in = null;
                    Logging.logError("Could not find file: " + fileName, CLASS);
                }
            }
            return in;
        } catch (final Exception e) {
            Logging.logError("Could not find file '" + fileName + "' in JAR-File", e, CLASS);
        }
        return null;
    }
}
