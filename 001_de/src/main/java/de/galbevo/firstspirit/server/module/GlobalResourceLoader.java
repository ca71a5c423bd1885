/*
 * Class loader over a module's global resources. Its URLs are the values of the given map, passed
 * through AbstractClassLoaderHandler.fs_access_211. toString reports id, debug info, URL count and
 * parent.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.ResourceVersionInfo;

import java.net.URL;
import java.util.Map;

public class GlobalResourceLoader extends SafeFindUrlClassLoader {

    GlobalResourceLoader(final ModuleInfo.Mode mode, final String moduleName,
                         final Map<ResourceVersionInfo, URL> resources, final ClassLoader parent) {
        super(mode, moduleName, parent, AbstractClassLoaderHandler.fs_access_211(resources.values()));
    }

    @Override
    public String toString() {
        return "GlobalResourceLoader-" + getId() + '{' + getDebugInfo() + getURLs().length + " resources, parent=" + getParent() + '}';
    }
}
