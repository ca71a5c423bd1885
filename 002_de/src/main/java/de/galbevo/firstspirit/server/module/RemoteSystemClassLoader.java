/*
 * Loads classes and resources from bytes returned by a provider function that maps a resource path
 * to its content. When the function returns null, lookup falls back to the superclass behaviour.
 * Every class defined here gets this loader class's own CodeSource and a permission collection
 * holding AllPermission. Resources found through the provider are exposed as URLs whose stream
 * handler serves the bytes from memory. Instances are created through the factory, which runs the
 * constructor inside doPrivileged.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.SecureClassLoader;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Classloader that loads classes and resources supplied by the server.
 */
final class RemoteSystemClassLoader extends SecureClassLoader {

    private static final Class<?> LOGGER = RemoteSystemClassLoader.class;

    /**
     * One shared collection holding AllPermission, filled in the static block below and returned
     * by getPermissions for every code source.
     */
    private static final PermissionCollection ALL_PERMISSIONS; // initialized below

    static {
        final AllPermission permission = new AllPermission();
        ALL_PERMISSIONS = permission.newPermissionCollection();
        ALL_PERMISSIONS.add(permission);
    }

    private final UnaryFunction<byte[], String> _rescourceProvider;
    private final CodeSource _codeSource;

    /**
     * Creates a new remote system classloader  with given parent classloader.
     *
     * @param parent The parent classloader used to resolve all classes which this classloader can not resolve.
     * @param rescourceProvider UnaryFunction which provides the resources from the remote side.
     * @return RemoteSystemClassLoader with the given properties.
     */
    static RemoteSystemClassLoader createRemoteSystemClassLoader(
            final ClassLoader parent, final UnaryFunction<byte[], String> rescourceProvider) {
        // Creating a classloader is a permission-checked action when a SecurityManager is
        // installed; doPrivileged makes the check use this code's permissions rather than the
        // caller's.
        return AccessController.doPrivileged((PrivilegedAction<RemoteSystemClassLoader>) () ->
                new RemoteSystemClassLoader(parent, rescourceProvider));
    }

    private RemoteSystemClassLoader(final ClassLoader parent,
                                    final UnaryFunction<byte[], String> rescourceProvider) {

        super(parent);

        _rescourceProvider = rescourceProvider;
        // Every class this loader defines is attributed to the code source that this loader class
        // itself was loaded from.
        _codeSource = RemoteSystemClassLoader.class.getProtectionDomain().getCodeSource();
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        // The provider is never asked for these names, and defineClass would refuse names starting
        // with "java." anyway.
        if (name.startsWith("java.")) {
            // java.* classes are never loaded remotely
            throw new ClassNotFoundException(name);
        }

        if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("try to find class " + name + " from server", LOGGER);
        }

        // For example, "a.b.C$D" becomes the resource path "a/b/C$D.class".
        final String resource = name.replace('.', '/') + ".class";
        final byte[] bytes = _rescourceProvider.invoke(resource);
        if (bytes == null) {
            // The inherited ClassLoader.findClass throws ClassNotFoundException, so a class the
            // provider does not know ends the lookup here.
            return super.findClass(name);
        }

        return defineClass(name, bytes, 0, bytes.length, _codeSource);
    }

    @Override
    public InputStream getResourceAsStream(final String name) {

        if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("try to load resource " + name + " from server", LOGGER);
        }

        // The provider is asked before anything else, so its bytes win over a resource of the same
        // name that the parent could supply.
        final byte[] bytes = _rescourceProvider.invoke(name);
        return bytes != null ? new ByteArrayInputStream(bytes) : super.getResourceAsStream(name);
    }

    @Override
    protected URL findResource(final String name) {
        final byte[] bytes = _rescourceProvider.invoke(name);
        if (bytes != null) {
            try {
                // The file part of the URL is the resource name, and the handler carries the
                // bytes, so opening the URL reads memory and not the network.
                return new URL("RemoteSystemClassLoader", "", -1, name, new RemoteUrlStreamHandler(bytes));
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(final String name) throws IOException {
        // At most one provider URL is returned; if it exists, no superclass results are added to
        // it.
        final URL resource = findResource(name);
        if (resource == null) {
            return super.findResources(name);
        }

        return Collections.enumeration(Collections.singleton(resource));
    }

    /**
     * The code source argument is ignored: every class defined here gets the same all-permissions
     * collection.
     */
    @Override
    protected PermissionCollection getPermissions(final CodeSource codeSource) {
        return ALL_PERMISSIONS;
    }

    private static class RemoteUrlStreamHandler extends URLStreamHandler {
        private final byte[] _content;

        RemoteUrlStreamHandler(final byte[] content) {
            _content = content;
        }

        @Override
        protected URLConnection openConnection(final URL u) {
            return new RemoteUrlConnection(u, _content);
        }
    }

    private static class RemoteUrlConnection extends URLConnection {
        private final byte[] _content;

        RemoteUrlConnection(final URL pURL, final byte[] content) {
            super(pURL);
            _content = content;
        }

        @Override
        public void connect() {} // content is already in memory

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call returns a new stream over the same shared byte array.
            return new ByteArrayInputStream(_content);
        }
    }

}
