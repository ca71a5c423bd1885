/*
 * A module class loader that falls back to the server when a class or resource is missing from its
 * known jars. It asks a JarFileProvider for a jar, adds that jar's URL and retries the lookup.
 * Provider calls run inside AccessController.doPrivileged. Names for which no single jar was found
 * are remembered, so the provider is not asked again for them. A null module name marks the system
 * module loader, which never fetches from the server; getPermissions decides per code source
 * whether to grant the shared near-total permission set.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.List;

/**
 * A classloader with the ability to load additional jars from the server.
 * Similar to the {@link ExtendedUrlClassLoader} but it makes sure that PrivilegedActions are
 * performed to gain all necessary privileges for the classloading.
 *
 */
class ModuleClassesLoader extends ExtendedUrlClassLoader {

    private static final Class<?> LOGGER = ModuleClassesLoader.class;

    /**
     * Shared permission set whose implies answers true for everything except RuntimePermissions
     * named "exitVM.*", so code granted it is refused System.exit. add throws SecurityException so
     * the set cannot be extended. The read-only allPermissions collection only supplies
     * elements().
     */
    private static final PermissionCollection ALL_PERMISSIONS;
    static {
        final AllPermission allPermission = new AllPermission();
        final PermissionCollection allPermissions = allPermission.newPermissionCollection();
        allPermissions.add(allPermission);
        allPermissions.setReadOnly();

        ALL_PERMISSIONS = new PermissionCollection() {
            @Override
            public void add(Permission permission) {
                // not allowed, throws a SecurityException
                throw new SecurityException();
            }

            @Override
            public boolean implies(Permission permission) {
                if (permission instanceof RuntimePermission && permission.getName().startsWith("exitVM.")) {
                    // deny the exitVM runtime permission
                    return false;
                }

                return true;
            }

            @Override
            public Enumeration<Permission> elements() {
                return allPermissions.elements();
            }
        };
    }

    /**
     * Creates a loader with no static jars; construction runs privileged because creating a class
     * loader needs the createClassLoader permission when a security manager is active.
     */
    static ModuleClassesLoader createModuleClassesLoader(final ClassLoader parent, final String moduleName, final JarFileProvider jarFileProvider) {
        return AccessController.doPrivileged(new PrivilegedAction<ModuleClassesLoader>() {
            @Override
            public ModuleClassesLoader run() {
                return new ModuleClassesLoader(parent, moduleName, jarFileProvider, EMPTY_URL_ARRAY);
            }
        });
    }

    static ModuleClassesLoader createModuleClassesLoader(final ClassLoader parent, final String moduleName, final JarFileProvider jarFileProvider, final URL[] staticSources) {
        return AccessController.doPrivileged(new PrivilegedAction<ModuleClassesLoader>() {
            @Override
            public ModuleClassesLoader run() {
                return new ModuleClassesLoader(parent, moduleName, jarFileProvider, staticSources);
            }
        });
    }

    private final String _moduleName;
    private final JarFileProvider _jarFileProvider;
    /**
     * Resource names the provider had no jar for, so repeated misses skip the server call; created
     * with CacheType.WEAK and a size of 64.
     */
    private final Cache<String, Boolean> _resourcesNotFound;
    /**
     * Set through setModuleIsTrusted; while true, getPermissions returns ALL_PERMISSIONS for every
     * code source of this loader.
     */
    private boolean _trusted;

    ModuleClassesLoader(ClassLoader parent, String moduleName, JarFileProvider jarFileProvider, URL[] staticSources) {
        super(staticSources, parent);

        this._moduleName = moduleName;
        this._jarFileProvider = jarFileProvider;
        this._resourcesNotFound = Cache.Factory.create(CacheType.WEAK, 64);
        this._trusted = false;

        for (URL staticSource : staticSources) {
            addURL(staticSource);
        }
        if (Logging.isTraceEnabled(LOGGER) ) {
            Logging.logTrace("created " + this, new Exception("backtrace"), LOGGER);
        }
    }

    String getModuleName() {
        return _moduleName;
    }

    void setModuleIsTrusted(boolean trusted) {
        this._trusted = trusted;
    }

    @Override
    protected PermissionCollection getPermissions(CodeSource codesource) {
        // Checks run in order: the module-wide trust flag, then the provider's per-jar trust for
        // the system loader, then CryptoUtilities.canTrust on the code source. If none of them
        // passes, the superclass supplies the default permissions.
        if (_trusted) {
            return ALL_PERMISSIONS;
        }

        if (_moduleName == null && _jarFileProvider.isTrusted(codesource.getLocation())) {
            // system module loader: trusted jars get all permissions
            return ALL_PERMISSIONS;
        }

        if (CryptoUtilities.canTrust(codesource)) {
            return ALL_PERMISSIONS;
        }

        return super.getPermissions(codesource);
    }

    @Override
    protected Class<?> findClass(final String className) throws ClassNotFoundException {
        try {
            return super.findClass(className);
        } catch (ClassNotFoundException e) {
            // On a miss, the system loader rethrows at once. A module loader asks the server for
            // the class's resource path, e.g. "com.x.Foo" becomes "com/x/Foo.class". If a jar was
            // added, it retries super.findClass so the class is defined from the new URL;
            // otherwise the original exception is rethrown.
            if (_moduleName == null) {
                // system module loader
                throw e;
            }
            final Boolean resourceLoaded = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                @Override
                public Boolean run() {
                    return loadResourceFromServer(className2resourceName(className));
                }
            });
            if (Boolean.TRUE.equals(resourceLoaded)) {
                return super.findClass(className);
            }
            throw e;
        }
    }

    /**
     * Maps a binary class name to its resource path: "a.b.C" becomes "a/b/C.class", and a nested
     * "a.b.C$D" becomes "a/b/C$D.class".
     */
    private String className2resourceName(String className) {
        return className.replace('.', '/') + ".class";
    }

    @Override
    public URL getResource(final String name) {
	// Only adds trace logging around the inherited lookup; a null name is logged with a stack
	// trace and returns null without delegating.
	boolean traceEnabled = Logging.isTraceEnabled(LOGGER);
        if (name == null) {
	    if (traceEnabled)
		Logging.logTrace("requested resource 'null'", new Throwable(), LOGGER);
            return null;
        }
	if (traceEnabled) {
	    URL url = super.getResource(name);
	    Logging.logTrace("resource '" + name + "' -> " + url, LOGGER);
	    return url;
	} else
	    return super.getResource(name);
    }

    @Override
    public URL findResource(final String resourceName) {
        final URL resource = super.findResource(resourceName);
        if (resource != null) {
            return resource;
        }

        // On a local miss, a jar found on the server is added to the search path, so the second
        // findResource sees it and later lookups succeed locally without another server call.
        if (loadResourceFromServer(resourceName)) {
            return super.findResource(resourceName);
        }
        return null;
    }

    private boolean loadResourceFromServer(final String resourceName) {
        if (_moduleName == null) {
            // system module loader
            return false;
        }

        // Returns true only when a jar URL was found and added; callers use this to decide whether
        // to repeat their local lookup.
        if (Boolean.TRUE.equals(_resourcesNotFound.get(resourceName))) {
            return false;
        }

        final URL jarUrl = AccessController.doPrivileged(new PrivilegedAction<URL>() {
            @Override
            public URL run() {
                return _jarFileProvider.findJarFile(resourceName, _moduleName);
            }
        });

        if (jarUrl == null) {
            // Remembers the miss so the next request for the same name returns false without
            // contacting the provider.
            _resourcesNotFound.set(resourceName, Boolean.TRUE);
            return false;
        }

        addURL(jarUrl);
        return true;
    }

    @Override
    public Enumeration<URL> getResources(final String resourceName) throws IOException {
        // A name cached as missing skips the server and searches only the URLs already known.
        // Otherwise every URL from findJarFiles is added before delegating, and this multi-result
        // lookup records no misses.
        if (Boolean.TRUE.equals(_resourcesNotFound.get(resourceName))) {
            return super.getResources(resourceName);
        }

        final List<URL> urlList = AccessController.doPrivileged( (PrivilegedAction<List<URL>>) new PrivilegedAction<List<URL>>() {
            @Override
            public List<URL> run() {
                return _jarFileProvider.findJarFiles(resourceName, _moduleName);
            }
        });

        // An empty server result adds no URLs, and the normal delegation still runs, so the parent
        // loader and the static sources are consulted.
        for (final URL url : urlList) {
            addURL(url);
        }

        return super.getResources(resourceName);
    }

    @Override
    public String toString() {
        if (_moduleName == null) {
            return super.toString();
        }
        // Module loaders append module name and parent, e.g. "...{myModule,parentLoader}"; the
        // system loader keeps the plain superclass text.
        return super.toString() + '{' + _moduleName + ',' + getParent() + '}';
    }
}
