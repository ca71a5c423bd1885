/*
 * Deserializes a ValueMap from a deflate-compressed object stream and then gives it the registry
 * manager, stream manager and project id. Those fields are transient in ValueMap, so they are
 * empty after reading. Either constructor takes the class loader and managers from a server
 * connection or a manager host.
 */
package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.io.ClassLoaderObjectInputStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.server.ManagerHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Deserialisation stream for a ValueMap that initializes the read map with the registry and stream managers.
 */
public class ValueMapStream extends ClassLoaderObjectInputStream {

    private final RegistryManager _registryManager;
    private final StreamManager _streamManager;
    private final long _projectId;

    public ValueMapStream(final ServerConnection connection, final long projectId, final InputStream in) throws IOException {
        // The raw input must hold deflate-compressed serialized data, because it is read through
        // an InflaterInputStream.
        super(connection.getClassLoader(), new InflaterInputStream(in));
        this._registryManager = connection.getManager(RegistryManager.class);
        this._streamManager = connection.getManager(StreamManager.class);
        this._projectId = projectId;
    }

    public ValueMapStream(final ManagerHost host, final long handle, final InputStream in)
            throws IOException {
        super(host.getClassLoader(), new InflaterInputStream(in));
        this._registryManager = host.getManager(RegistryManager.class);
        this._streamManager = host.getManager(StreamManager.class);
        // The handle argument is used directly as the project id that is passed to the map.
        this._projectId = handle;
    }


    public final ValueMap<?> readValueMap() throws IOException {
        try {
            final ValueMap<?> map = (ValueMap<?>)this.readObject();
            if (map != null) {
                // Without init, BLOB reads such as get or getBlob would call methods on a null
                // registry manager.
                map.init(this._registryManager, this._streamManager, this._projectId);
            }
            return map;
        } catch (final ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an unchecked error.
            throw new IllegalStateException(e);
        }
    }
}
