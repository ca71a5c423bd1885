package de.galbevo.firstspirit.server.module;

import de.galbevo.common.JarFileCache;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * This implementation of a classloader extends SafeFindUrlClassLoader and will
 * remotely fetch classes and resources from modules installed on a remote FS Server.
 */
class CachingRemoteModuleClassLoader extends SafeFindUrlClassLoader {

  /**
   * Only used as the category passed to Logging; the class object stands in for a logger instance.
   */
  private static final Class<CachingRemoteModuleClassLoader> LOGGER = CachingRemoteModuleClassLoader.class;
  private final String _moduleName;
  private final ServerModuleManager _serverModuleManager;
  private final Map<ResourceDescriptor, Set<String>> _contentsOfAllInstalledResources;
  private final Map<ResourceDescriptor, URL> _availableResources;
  private final String _name;
  private final JarFileCache _jarFileCache;
  private final boolean _trusted;

  // read-only collection granting every permission except exiting the VM
  private static final PermissionCollection ALL_PERMISSIONS;
  static {
    AllPermission allPermission = new AllPermission();
    final PermissionCollection allPermissions = allPermission.newPermissionCollection();
    allPermissions.add(allPermission);
    allPermissions.setReadOnly();
    // The wrapper rejects every add with a SecurityException, so the grant set can't be extended
    // after class loading.
    ALL_PERMISSIONS = new PermissionCollection() {
      @Override
      public void add(Permission permission) {
        throw new SecurityException();
      }

      @Override
      public boolean implies(Permission permission) {
        // Implies every permission except a RuntimePermission whose name starts with "exitVM.", so
        // trusted module code can do anything except call System.exit.
        return !(permission instanceof RuntimePermission) || !permission.getName().startsWith("exitVM.");
      }

      @Override
      public Enumeration<Permission> elements() {
        // Enumeration lists the plain AllPermission collection, so callers that list the elements
        // see AllPermission even though implies withholds exitVM.
        return allPermissions.elements();
      }
    };
  }

  /**
   * Constructs a classloader that supports remote loading of resources and classes from the server.
   *
   * @param moduleName                         name of the module
   * @param global                             are the resources global (legacy or isolated)
   * @param isolated                           are the resources isolated or legacy
   * @param trusted                            true if the server resource set is trusted
   * @param serverModuleManager                interface to the server for fetching remote resources
   * @param delegate                           the parent classloader
   * @param availableResources                 a map of resources available to this classloader with their urls
   * @param contentsOfAllInstalledResources    the contents of all resources installed on the server
   * @param jarFileCache                       local cache for the fetched jar files
   */
  CachingRemoteModuleClassLoader(String moduleName,
                                 boolean global,
                                 boolean isolated,
                                 boolean trusted,
                                 ServerModuleManager serverModuleManager,
                                 ClassLoader delegate,
                                 Map<ResourceDescriptor, URL> availableResources,
                                 Map<ResourceDescriptor, Set<String>> contentsOfAllInstalledResources,
                                 JarFileCache jarFileCache) {
    // Starts with no URLs; jar URLs are added lazily by fetchRemoteResource when a lookup first
    // misses.
    super(new URL[0], delegate);
    String nameSuffix = (isolated ? "isolated" : "legacy") + " client " + moduleName;
    // Diagnostic label only, e.g. global=true, isolated=false, module "m" gives "Global legacy
    // client m"; it appears in debug messages and toString.
    _name = global ? "Global " + nameSuffix : "Local " + nameSuffix;
    _moduleName = moduleName;
    _trusted = trusted;
    _serverModuleManager = serverModuleManager;
    _availableResources = availableResources;
    _contentsOfAllInstalledResources = contentsOfAllInstalledResources;
    _jarFileCache = jarFileCache;
  }

  /**
   * Local jars are tried first; the server is asked only on a miss, and then the lookup runs once
   * more against the newly added URLs.
   */
  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    try {
      return super.findClass(name);
    } catch (ClassNotFoundException e) {
      // not found locally... try remote fetch
      fetchRemoteResourcePrivileged(name.replace(".", "/") + ".class");

      // retry
      return super.findClass(name);
    }
  }

  /**
   * Returns null if the resource is neither already loaded nor obtainable from the server.
   */
  @Override
  public URL findResource(final String name) {
    final URL resource = super.findResource(name);

    if (resource != null) {
      return resource;
    }

    // not found locally... try remote fetch
    fetchRemoteResourcePrivileged(name);

    // retry
    return super.findResource(name);
  }

  /**
   * Fetches before every lookup, because a local hit for one jar does not mean other matching jars
   * are already added.
   */
  @Override
  public Enumeration<URL> findResources(final String name) throws IOException {
    fetchRemoteResourcePrivileged(name);
    return super.findResources(name);
  }

  /**
   * Fetches the resource as a privileged action, so the permissions of the caller
   * do not restrict the fetch.
   * @param name the resource or class name to fetch (already "path notation")
   */
  private void fetchRemoteResourcePrivileged(final String name) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      @Override
      public Void run() {
        fetchRemoteResource(name);
        return null;
      }
    });
  }

  /**
   * Returns without a server call unless some resource available to this loader lists the name in
   * its known contents. An unknown name therefore costs no remote request, and a null contents
   * entry counts as not listed.
   */
  private void fetchRemoteResource(final String name) {
    final Set<ResourceDescriptor> resourcesAvailableToThisClassLoader = _availableResources.keySet();
    boolean resourceFound = false;
    for (ResourceDescriptor availableResource : resourcesAvailableToThisClassLoader) {
      final Set<String> resourceContents = _contentsOfAllInstalledResources.get(availableResource);

      if (resourceContents != null && resourceContents.contains(name)) {
        resourceFound = true;
        break;
      }
    }

    if (!resourceFound) {
      return;
    }

    Collection<ResourceFileInfo> resourceFileInfo;

    try {
      resourceFileInfo = _serverModuleManager.getResourceFileInfos(name, _moduleName);
    } catch (SecurityException | IOError e) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug('[' + _name + "] couldn't fetch resource infos.", LOGGER);
      }
      return;
    }

    if (resourceFileInfo.isEmpty()) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug('[' + _name + "] no resources found on server for: '" + name + '\'', LOGGER);
      }
      return;
    }

    for (final ResourceFileInfo reachableResource : resourceFileInfo) {
      final String jarName = fileNameOf(reachableResource.getPath());
      // The cache key is the file name plus CRC, so a changed jar with the same name is fetched
      // again. Jars from different paths that share a file name and CRC resolve to the same cached
      // file.
      URL jarUrl = _jarFileCache.getJarFile(jarName, reachableResource.getCrc(), false);

      if (jarUrl == null) {
        try {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug('[' + _name + "] fetching resource '" + reachableResource.getPath() + "'...", LOGGER);
          }
          final InputStream is = _serverModuleManager.getResourceFileContent(reachableResource);
          jarUrl = _jarFileCache.addJarStream(jarName, reachableResource.getCrc(), is);
        } catch (IOException e) {
          Logging.logError("Error while downloading resource '" + reachableResource + '\'', e, this.getClass());
          continue;
        } catch (SecurityException e) {
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug('[' + _name + "] Not allowed to place server calls yet", LOGGER);
          }
          continue;
        }
      }

      // A jar may be added again on later misses; URLClassLoader ignores URLs it already holds.
      addURL(jarUrl);
    }
  }

  /**
   * Returns the 'filename' part of a path, i.e. everything after the last '/' or '\'.
   *
   * @param url The path of the jar file
   * @return the name portion of a jar file location.
   */
  private String fileNameOf(final String url) {
    // Handles both separators, e.g. "lib\\x/y.jar" gives "y.jar". If neither is present the index
    // is -1, so the whole string is returned.
    final int lastPathSeparator = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
    return url.substring(lastPathSeparator + 1);
  }

  /**
   * Grants all permissions when the server resource set is trusted or the codesource can be trusted.
   * Otherwise grants permissions as determined by the parents getPermissions(CodeSource) implementation.
   *
   * @param codesource the codesource used for trust determination.
   * @return PermissionCollection reflecting granted permissions.
   */
  @Override
  protected PermissionCollection getPermissions(CodeSource codesource) {
    // A trusted resource set grants everything regardless of signer; otherwise each code source is
    // checked on its own.
    if (_trusted || CryptoUtilities.canTrust(codesource)) {
      return ALL_PERMISSIONS;
    }

    return super.getPermissions(codesource);
  }

  @Override
  public String toString() {
    return "CachingRemoteModuleClassLoader{" +
           "_moduleName='" + _moduleName + '\'' +
           ", _name='" + _name + '\'' +
           '}';
  }
}
