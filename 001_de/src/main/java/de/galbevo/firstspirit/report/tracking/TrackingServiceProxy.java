/*
 * Buffers tracking hits on the client side of a connection and passes them to the tracking
 * service. init must run first: it stores the service and connection, creates a single-thread
 * executor and a HitBufferImpl with this object as its flush callback, reads the service's enabled
 * flag once, and registers a per-connection MBean when tracking is enabled. flush(Collection)
 * hands each batch to the service's sendNonBlocking. close flushes, then shuts down the executor
 * and unregisters the MBean.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.PausableExecutorService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.module.ServiceProxy;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class TrackingServiceProxy implements ServiceProxy<TrackingService>, TrackingService, HitBuffer.FlushBufferCallback, TrackingManagerMBean, Closeable {
    public static final Class<TrackingServiceProxy> LOGGER = TrackingServiceProxy.class;
    private HitBufferImpl _hitBuffer;
    private TrackingService _service;
    private Connection _connection;
    private boolean _reportingEnabled;
    private boolean _mbeanRegistered;
    private String _mBeanObjectName;
    private PausableExecutorService _executorService;

    @Override
    public void init(final TrackingService service, final Connection connection) {
        _service = service;
        _connection = connection;
        _executorService = PausableExecutorService.Executors.newSingleThreadExecutor();
        _hitBuffer = new HitBufferImpl(this);
        // Read once here and never refreshed, so send, sendNonBlocking and flush(Collection)
        // follow the value the service had at init.
        _reportingEnabled = service.isTrackingEnabled();
        if (shouldRegisterMbean()) {
            try {
                final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                // The connection's identity hash keeps names of several proxies apart, e.g.
                // "...,name=TrackingServiceProxy(Webclient/12345)" for a web-edit connection; if
                // registration fails, nothing is logged and _mbeanRegistered stays false.
                _mBeanObjectName = TrackingServiceImpl.JMX_NAME + ",name=TrackingServiceProxy("
                        + (isWebedit(connection) ? "Webclient/" : "") + System.identityHashCode(connection) + ")";
                mBeanServer.registerMBean(new DocumentedMBean(this, TrackingManagerMBean.class), new ObjectName(_mBeanObjectName));
                _mbeanRegistered = true;
            } catch (final InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException
                    | MalformedObjectNameException | RuntimeException ignored) {
            }
        }
    }

    private boolean shouldRegisterMbean() {
        return isTrackingEnabled();
    }

    private boolean isWebedit(final Connection connection) {
        return connection.getClass().getName().contains("WebeditConnection");
    }

    public int send(final Collection<Hit> hits) {
        if (!isTrackingEnabled()) {
            return 0;
        }
        // Buffers on the caller's thread; returns 0 when tracking was disabled at init.
        return _hitBuffer.buffer(hits);
    }

    @Override
    public void sendNonBlocking(final Collection<Hit> hits) {
        if (!isTrackingEnabled()) {
            return;
        }
        // Buffering runs on the single executor thread, so submitted batches are buffered one
        // after another in submission order, and hits is read later on that thread.
        _executorService.execute(new Runnable() {
            @Override
            public void run() {
                _hitBuffer.buffer(hits);
            }
        });
    }

    @Override
    public Collection<Hit> getHits() {
        // Reads this proxy's buffer only; nothing is fetched from the service.
        return _hitBuffer.elements();
    }

    @Override
    public String[] getHitInfos() {
        final List<String> result = new LinkedList<String>();
        for (final Hit hit : _hitBuffer.elements()) {
            result.add(hit.toString());
        }
        return result.toArray(new String[]{});
    }

    public HitBufferImpl internalBuffer() {
        return _hitBuffer;
    }

    @Override
    public int getHitBufferSize() {
        return _hitBuffer.size();
    }

    @Override
    public void flushHits() {
        flush();
    }

    @Override
    public void flush() {
        // Does nothing while disconnected. Local buffers reached through the connection's broker
        // are flushed via TrackingUtil before this proxy's own buffer.
        if (_connection.isConnected()) {
            TrackingUtil._flushLocalBuffers(_connection.getBroker());
            _hitBuffer.flush();
        }
    }

    @Override
    public void _report(final boolean enable) {
        // Passes the requested report setting on to the service.
        _service._report(enable);
    }

    public void flush(final Collection<Hit> elements) {
        if (!isTrackingEnabled()) {
            return;
        }
        // Uses sendNonBlocking, so the service buffers the batch later and this call does not wait
        // for it.
        _service.sendNonBlocking(elements);
    }

    TrackingService _getRealService() {
        return _service;
    }

    public boolean isTrackingEnabled() {
        return _reportingEnabled;
    }

    @Override
    public void close() throws IOException {
        // The finally block shuts down the executor and unregisters the MBean even if flush
        // throws.
        try {
            flush();
        } finally {
            _executorService.shutdown();
            if (_mbeanRegistered) {
                try {
                    final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                    final ObjectName name = new ObjectName(_mBeanObjectName);
                    mbs.unregisterMBean(name);
                    _mbeanRegistered = false;
                } catch (final Exception e) {
                    Logging.logWarning("couldn't unregister mbean '" + _mBeanObjectName + "' !", e, LOGGER);
                }
            }
        }
    }
}
