/*
 * Class loader over a module's local resources, built from the values of the given map passed
 * through AbstractClassLoaderHandler.fs_access_211. It is labelled with mode and module, for
 * example "mode=X, module=foo". toString reports id, debug info, URL count and parent.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;

import java.net.URL;
import java.util.Map;

public class LocalResourceLoader extends ExtendedUrlClassLoader {

    LocalResourceLoader(final ModuleInfo.Mode mode, final String moduleName,
                        final Map<AbstractDescriptor.ResourceDescriptor, URL> resources, final ClassLoader parent) {
        super("mode=" + mode + ", " + "module=" + moduleName, parent, AbstractClassLoaderHandler.fs_access_211(resources.values()), null);
    }

    @Override
    public String toString() {
        return "LocalResourceLoader-" + getId() + '{' + getDebugInfo() + getURLs().length + " resources, parent=" + getParent() + '}';
    }
}
