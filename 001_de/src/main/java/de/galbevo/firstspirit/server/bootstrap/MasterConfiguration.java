package de.galbevo.firstspirit.server.bootstrap;

import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.ApplicationException;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class reads the configuration from the master server that is needed at runtime on the slave server.
 * Most of the information is about clustering node names etc.
 *
 */
public class MasterConfiguration {
    private static final Class<?> LOGGER = MasterConfiguration.class;
    private final Properties _serverConf;
    private final String _masterHostname;
    private final int _masterSocketPort;
    /**
     * Zero means "not yet resolved"; getSlavePort fills it lazily on first call, so a configured
     * port of 0 is looked up again on every call.
     */
    private final AtomicInteger _slavePort = new AtomicInteger(0);
    private final Path _masterBaseDir;
    private final Path _slaveBaseDir;
    private String _nodeName;
    private String _hostName;

    /**
     * read the configuration from the master server.
     * @throws ApplicationException if something went wrong (no access to config files etc.)
     */
    MasterConfiguration(final Path masterBaseDir, final Path slaveBaseDir) {
        _masterBaseDir = masterBaseDir;
        _slaveBaseDir = slaveBaseDir;
        // read master configuration
        _serverConf = new Properties();
        Logging.logInfo("reading master config at " + masterBaseDir, LOGGER);
        // The master's config is expected at <masterBaseDir>/conf/fs-server.conf; any read failure
        // aborts construction with an ApplicationException.
        final Path confFile = masterBaseDir.resolve("conf").resolve("fs-server.conf");
        try (final InputStream in = Files.newInputStream(confFile)) {
            _serverConf.load(in);
        } catch (IOException e) {
            throw new ApplicationException("cannot read fs-server.conf at " + confFile);
        }

        // Passing null as default makes both host and socket port mandatory: a missing key throws
        // IllegalStateException here.
        _masterHostname = getProperty(ServerManager.PROP_HOST, null);
        // A non-numeric port value throws NumberFormatException; surrounding whitespace is
        // tolerated by trim().
        _masterSocketPort = Integer.parseInt(getProperty(ServerManager.PROP_SOCKET_PORT, null).trim());
    }

    public Path getMasterBaseDir() {
        return _masterBaseDir;
    }

    public Path getSlaveBaseDir() {
        return _slaveBaseDir;
    }

    /**
     * get the clustering node name.
     */
    public String getNodeName() {
        // Resolved once and cached; the "node" system property wins over the local host name.
        if (_nodeName == null) {
            // try system property first
            _nodeName = System.getProperty("node");
            if (_nodeName == null) {
                // fallback
                _nodeName = getHostName();
            }
        }
        return _nodeName;
    }

    public String getMasterHostname() {
        return _masterHostname;
    }

    public int getMasterPort() {
        return _masterSocketPort;
    }

    public int getSlavePort() {
        if (_slavePort.get() == 0) {
            // try cluster.NODENAME.socketPort first
            String property = getProperty("cluster." + getNodeName() + '.' + ServerManager.PROP_SOCKET_PORT, "");
            if (property.isEmpty()) {
                // try initialPort second
                property = System.getProperty("initialPort");
            }
            // Null here means neither the node entry nor the "initialPort" system property was
            // set.
            if (property != null) {
                _slavePort.set(Integer.parseInt(property.trim()));
            } else {
                // default
                _slavePort.set(_masterSocketPort + 1000);
            }
        }
        return _slavePort.get();
    }

    /**
     * Returns the value of a parameter either set explicitly as system property
     * or implicitly in cluster.NODENAME section of the master configuration.
     * If the parameter is not given and there is no default value this method throws an exception.
     */
    String getNodeProperty(String parameterName, String defaultValue) {
        // server configuration have the first priority
        String value = _serverConf.getProperty("cluster." + getNodeName() + '.' + parameterName);
        if (value != null) {
            return value;
        }
        value = _serverConf.getProperty("cluster." + parameterName);
        if (value != null) {
            return value;
        }
        // hand over system property if available
        value = System.getProperty(parameterName);
        if (value != null) {
            return value;
        }
        if (defaultValue == null) {
            throw new IllegalStateException("parameter '" + parameterName + "' not set in " + "fs-server.conf");
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the value of a parameter set in the master configuration.
     * If the parameter is not given and there is no default value this method throws an exception.
     */
    public String getProperty(String parameterName, String defaultValue) {
        String value = _serverConf.getProperty(parameterName);
        if (value != null) {
            return value;
        }
        if (defaultValue == null) {
            throw new IllegalStateException("parameter '" + parameterName + "' not set in fs-server.conf");
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns all SSL settings
     */
    Map<String, String> getSslProperties() {
        // Later puts override earlier ones, so precedence runs from system properties, up to
        // cluster-wide entries, up to node-specific entries.
        Map<String, String> properties = new HashMap<>();

        // hand over all system properties that starts with fs.ssl
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            final String name = entry.getKey().toString();
            if (name.startsWith("fs.ssl.")) {
                properties.put(name, System.getProperty(name));
            }
        }

        // search first all fs.ssl properties in cluster block
        String prefix = "cluster.fs.ssl.";

        for (Map.Entry<Object, Object> entry : _serverConf.entrySet()) {
            final String name = entry.getKey().toString();
            if (name.startsWith(prefix)) {
                // Strips "cluster." so "cluster.fs.ssl.x" is stored as "fs.ssl.x", the same key a
                // system property would use.
                properties.put(name.substring("cluster.".length()), entry.getValue().toString());
            }
        }

        // now override by slave server specific parameters
        prefix = "cluster." + _nodeName + "." + "fs.ssl.";

        for (Map.Entry<Object, Object> entry : _serverConf.entrySet()) {
            final String name = entry.getKey().toString();
            if (name.startsWith(prefix)) {
                // Keeps the "fs.ssl." part: "cluster.n1.fs.ssl.x" becomes "fs.ssl.x" and overrides
                // the cluster-wide value.
                properties.put(name.substring(prefix.length() - "fs.ssl.".length()), entry.getValue().toString());
            }
        }

        return properties;
    }

    /**
     * get the internet hostname of this machine
     */
    public String getHostName() {
        if (_hostName == null) {
            try {
                // Cached after the first successful lookup; an unresolvable local host surfaces as
                // IllegalStateException.
                _hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }
        return _hostName;
    }

    public Properties getProperties() {
        // Returns the live Properties object, so changes by callers are seen by all later lookups.
        return _serverConf;
    }
}
