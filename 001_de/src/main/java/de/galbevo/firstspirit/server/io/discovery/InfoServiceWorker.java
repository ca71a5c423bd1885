package de.galbevo.firstspirit.server.io.discovery;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.manager.CombinedServerInformation;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.ExtendedServerInformation;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Worker loading server information from InfoService servlets
 */
public class InfoServiceWorker implements Runnable {
    /**
     * The logger class of this class
     */
    private static final Class<?> LOGGER = InfoServiceWorker.class;

    /**
     * The JMX object name for this instance.
     */
    private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=" + LOGGER.getSimpleName();

    /**
     * Worker MBean Interface for this instance.
     */
    public interface WorkerMBean {
        /**
         * Every getter and operation below is exposed through JMX under the fixed name JMX_NAME,
         * so only one worker per JVM can be visible there.
         */
        @ApiDoc(comment = "Count of query URLs in queue", since = "5.2.404")
        int getQueryQueueSize();
        @ApiDoc(comment = "Queue of URLs to query", since = "5.2.404")
        String getQueryURLs();
        @ApiDoc(comment = "Last update time of URLs to query", since = "5.2.404")
        String getLastQueryURLsUpdate();
        @ApiDoc(comment = "Count of known server URLs", since = "5.2.404")
        int getCountOfKnownURLs();
        @ApiDoc(comment = "List of all known server URLs", since = "5.2.404")
        String getKnownURLs();
        @ApiDoc(comment = "Clear all queued query URLs", since = "5.2.404")
        void clearURLs();
        @ApiDoc(comment = "Update query URL queue and known server URLs", since = "5.2.404")
        void updateURLs();
        @ApiDoc(comment = "Last time a query URL was fetched from the queue", since = "5.2.404")
        String getLastQueryTime();
        @ApiDoc(comment = "Last successful queried server", since = "5.2.404")
        String getLastQueriedServer();
    }

    /**
     * Class implementing the {@link WorkerMBean} interface.
     */
    public class WorkerMBeanImpl implements WorkerMBean {
        @Override
        public void clearURLs() {
            // Clears the known URLs as well as the queue, so timestamps are lost and every server
            // is due again on the next update.
            reset();
        }

        @Override
        public int getQueryQueueSize() {
            return InfoServiceWorker.this.getQueryQueueSize();
        }

        @Override
        public String getQueryURLs() {
            StringBuilder sb = new StringBuilder();

            for(String url : _queryUrls) {
                if(sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(url);
            }

            return sb.toString();
        }

        @Override
        public String getLastQueryURLsUpdate() {
            String result = "";

            // Returns an empty string until updateQueryUrls has run once.
            if(_lastQueryUrlsUpdate != null) {
                result = new Date(_lastQueryUrlsUpdate).toString();
            }

            return result;
        }

        @Override
        public int getCountOfKnownURLs() {
            return _knownUrls.size();
        }

        @Override
        public String getKnownURLs() {
            StringBuilder sb = new StringBuilder();

            for(String url : _knownUrls.keySet()) {
                if(sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(url);
            }

            return sb.toString();
        }

        @Override
        public void updateURLs() {
            updateQueryUrls();
        }

        @Override
        public String getLastQueryTime() {
            String result = "";

            if(_lastQueryRun != null) {
                result = new Date(_lastQueryRun).toString();
            }

            return result;
        }

        @Override
        public String getLastQueriedServer() {
            return InfoServiceWorker.this.getLastQueriedServer();
        }
    }

    /**
     * The DiscoveryHost instance.
     */
    private final DiscoveryHost _discoveryHost;

    /**
     * InfoService host URLs the server is communicating with.
     */
    private final SortedMap<String, Long> _knownUrls;

    /**
     * Queue of host URls to look over periodically.
     */
    private final Deque<String> _queryUrls;

    /**
     * Time stamp for the last update of the query URLs.
     */
    private volatile Long _lastQueryUrlsUpdate;

    /**
     * Time stamp for the last worker run.
     */
    private volatile Long _lastQueryRun;

    /**
     * Last Server queried successfully for information.
     */
    private volatile ServerInformation _lastQueriedServer;

    /**
     * Constructor for this instance.
     *
     * @param discoveryHost The discovery host for this worker
     */
    public InfoServiceWorker( final DiscoveryHost discoveryHost) {
        _discoveryHost = discoveryHost;
        // MBean getters iterate these collections while run() and updateQueryUrls modify them from
        // other threads. The concurrent classes allow that without
        // ConcurrentModificationException. The skip-list also keeps known URLs sorted for
        // getKnownURLs.
        _knownUrls = new ConcurrentSkipListMap<>();
        _queryUrls = new ConcurrentLinkedDeque<>();
    }

    /**
     * Register a MBean for this instance.
     */
    public void registerMBean() {
        try {
            final ObjectName name = new ObjectName(JMX_NAME);
            final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // Only one MBean can hold JMX_NAME, so a second instance skips registration and the
            // first one stays visible.
            if (!mBeanServer.isRegistered(name)) {
                mBeanServer.registerMBean(new DocumentedMBean<WorkerMBean>(new WorkerMBeanImpl(), WorkerMBean.class), name);
            }
        } catch (final InstanceAlreadyExistsException e) {
            // Another thread can register the name between the check and the call.
            Logging.logWarning("MBean already registered: " + e.getMessage(), LOGGER);
        } catch (final Exception e) {
            Logging.logWarning("Couldn't register MBean!", e, LOGGER);
        }
    }

    /**
     * Unreregister the created MBean for this instance.
     */
    public void unRegisterMBean() {
        try {
            final ObjectName name = new ObjectName(JMX_NAME);
            final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // Removes whatever MBean holds JMX_NAME, even one registered by another instance.
            if(mBeanServer.isRegistered(name)) {
                mBeanServer.unregisterMBean(name);
            }
        } catch (final InstanceNotFoundException e) {
            // OK, already removed
        } catch (final Exception e) {
            Logging.logWarning("Couldn't unregister MBean!", e, LOGGER);
        }
    }

    /**
     * Reset this instance clearing all query urls and all know urls.
     */
    public void reset() {
        _queryUrls.clear();
        _knownUrls.clear();
    }

    /**
     * Fill the query URLs queue with all currently known server URLs.
     */
    public void updateQueryUrls() {
        // This value only feeds the JMX display. Due checks use the separate time read below.
        _lastQueryUrlsUpdate = System.currentTimeMillis();
        final long time = System.currentTimeMillis();

        // Add all known server URLs, from discovery database
        for (final ServerInformation server : this._discoveryHost.getServers()) {
            // Get the server URL
            final String url = server.getUrl();
            // Gives the stored last-query time, or 0 for a URL first seen here. A 0 makes the URL
            // due at once.
            final long last = addKnownUrl(url);

            // Check if we should query the URL
            if (queryTime(time, last)) {
                addQueryUrl(url);
            }
        }

        // Add all remaining URLs not already included in the list
        for (final Map.Entry<String, Long> entry : this._knownUrls.entrySet()) {
            // Also picks up URLs learned from referenced servers in run(). addQueryUrl ignores
            // those already queued by the loop above.
            if (queryTime(time, entry.getValue())) {
                addQueryUrl(entry.getKey());
            }
        }
    }

    /**
     * We repeat over the query urls and fill the _knownUrls with any new urls contained.
     *
     */
    @Override
    public void run() {
        // Set on every run, even when the queue is empty and nothing is queried.
        _lastQueryRun = System.currentTimeMillis();

        // Each run queries at most one URL. An empty queue makes the run a no-op.
        final String url = _queryUrls.poll();
        if (url != null) {
            try {
                // Stamped before the call, so a failed attempt also counts as a query. The URL is
                // not due again until SERVER_UPDATE_TIME has passed.
                _knownUrls.put(url, System.currentTimeMillis());

                try (final InfoServiceCaller caller = new InfoServiceCaller(url)) {
                    // Get Info from remote server
                    final CombinedServerInformation info = caller.getServerInfo();
                    _lastQueriedServer = info.getServerInfo();
                    // Add current server information
                    addServerInformation(info.getServerInfo(), info.getExtendedServerInfo(), info.getModulesInfo(), true);

                    // Add all referenced servers
                    for (final ServerInformation server : caller.getServerList()) {
                        // Referenced servers are stored without touching their update time. Their
                        // URLs become known with time 0, so the next updateQueryUrls queues them.
                        addServerInformation(server, null, null, false);
                    }
                }
            } catch (RuntimeException | IOException e) {
                // Ignore any errors, wait for next run
                if (Logging.isTraceEnabled(LOGGER)) {
                    Logging.logTrace("Unable to contact InfoService on URL '" + url + "' - " + e, LOGGER);
                }
            }
        }
    }

    /**
     * Returns the current query queue size
     *
     * @return The queue size
     */
    public int getQueryQueueSize() {
        return _queryUrls.size();
    }

    /**
     * Returns a string description of the last queried server running on the URL.
     * @return A string representation of the last queried server.
     */
    public String getLastQueriedServer() {
        // Read the volatile once so all printed fields come from the same object.
        final ServerInformation info = _lastQueriedServer;
        String result = "";

        if(info != null) {
            result =  info.getHostname() + ' ' + info.getVersion() + ' ' + info.getLicenseType() +
                    ' ' + info.getUser() + ' ' + info.getUrl();
        }

        return result;
    }

    /**
     * Adds a URL to be analized on the next thread execution.
     *
     * @param url   Url to query information from
     * @param setToFront If true the url is set to the front of the query queue.
     */
    public void addUrl(final String url, final boolean setToFront) {
        // Keeps an existing timestamp. Only a new URL is stored with 0.
        addKnownUrl(url);
        if (setToFront) {
            // Moves an already queued URL to the front instead of leaving a second entry behind.
            _queryUrls.remove(url);
            _queryUrls.addFirst(url);
        } else {
            addQueryUrl(url);
        }
    }

    /**
     * Returns the map of known URLs.
     *
     * @return Map of know URLs
     */
    Map<String,Long> getKnownUrls() {
        // Returns the live map, not a copy. Changes by the caller affect the worker.
        return _knownUrls;
    }

    /**
     * Returns the queue of quer URLs.
     *
     * @return Queue of query URLs.
     */
    Queue<String> getQueryUrls() {
        // Returns the live queue, not a copy.
        return _queryUrls;
    }

    //
    // private methods
    //

    /**
     * Adds a URL to be analized on the next thread execution, if the URL is not already enqueued.
     *
     * @param url Url to query information from
     */
    void addQueryUrl(final String url) {
        if(url != null) {
            // Keeps the queue free of duplicates. contains scans the whole deque.
            if(!_queryUrls.contains(url)) {
                this._queryUrls.add(url);
            }
        }
    }

    /**
     * Adds a sever information to the discovery database.
     *
     * @param server       Server information
     * @param extendedInfo Extended Server information
     * @param modules      Module Information list
     * @param force        If set the last update time stamp is modified
     */
    private void addServerInformation(final ServerInformation server, final ExtendedServerInformation extendedInfo, final List<ModuleInformation> modules, final boolean force) {
        if(force) {
            // Only the server answering directly gets its update time refreshed.
            server.touch();
        }

        // Set remote state and own url for future reference
        server.setLocal(false);

        // Makes the server's own URL known. If it is new, it is stored with time 0.
        addKnownUrl(server.getUrl());

        // Add server to database
        _discoveryHost.addServerInformation(server, extendedInfo, modules, force);
    }

    /**
     * Adds an URL to the list of known URLs
     *
     * @param  url Url to add.
     * @return Last update time stamp
     */
    private long addKnownUrl(final String url) {
        Long last;
        // A null URL is not stored and yields 0.
        if(url != null) {
            last = _knownUrls.get(url);
            if(last != null) {
                return last;
            } else {
                _knownUrls.put(url, 0L);
            }
        }

        return 0;
    }

    /**
     * @param currentTime The currenttime
     * @param lastTime    The last query time, null if never queried.
     * @return True if enough time elapsed to query the next URL
     */
    private static boolean queryTime(final long currentTime, final Long lastTime) {
        // Due only when strictly more than SERVER_UPDATE_TIME has elapsed. A stored 0 is due
        // whenever currentTime exceeds SERVER_UPDATE_TIME.
        return lastTime == null || (currentTime - lastTime) > DiscoveryManager.SERVER_UPDATE_TIME;
    }
}
