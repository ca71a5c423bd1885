package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.access.Proxy;

import java.util.Map;

/**
 * A factory that creates clients used for messaging with the FirstSpirit Server instance.
 *
 * @see FSHttpClient
 */
public interface FSHttpClientFactory {

    /**
     * Creates a client used for messaging with the FirstSpirit Server instance.
     *
     * @param classloader The classloader used to load all instance-specific classes
     * @param scheme      The scheme of the HTTP connection, e.g. http
     * @param host        The hostname/IP of the FS server this instance will connect to
     * @param port        The port of the FS server this instance will connect to
     * @param servletZone Optional servlet zone, defaults to {@value FSHttpClient#DEFAULT_SERVLET_ZONE}
     * @param encryption  The encryption module to use
     * @param compression The compression module to use
     * @param proxy       Optional proxy to establish a HTTP connection, may be {@code null}
     * @param properties  Properties needed to initialize the connection
     * @return A new instance of {@link FSHttpClient} encapsulating the HTTP interface of FirstSpirit
     */
    FSHttpClient create(ClassLoader classloader, String host, String scheme, int port, String servletZone, byte encryption, byte compression, Proxy proxy, Map<String, String> properties);

}
