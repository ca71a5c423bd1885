/*
 * Collects tracking hits on the server and routes them to the reporting manager. Hits arrive
 * through send or sendNonBlocking into a HitBufferImpl that is given this object as its
 * FlushBufferCallback. flush(Collection) forwards exception hits to ReportingManager.collect and
 * removes them, keeps the rest in _lastHits until getHits takes them, and requests a report while
 * _report is set. init must run before start or any send, because it stores the broker and creates
 * the buffer. Any reporting-manager failure clears the enabled flag, after which sends and flushes
 * are ignored.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class TrackingServiceImpl implements TrackingService, HitBuffer.FlushBufferCallback, Service<TrackingService>, TrackingManagerMBean {

    public static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=TrackingService";
    private static final Class<?> LOGGER = TrackingServiceImpl.class;
    private final AtomicBoolean _running = new AtomicBoolean(false);
    /**
     * Starts true; start replaces it with the reporting manager's setting, and failures in flush
     * set it to false.
     */
    private final AtomicBoolean _reportingEnabled = new AtomicBoolean(true);
    private SpecialistsBroker _specialistsBroker;
    private HitBufferImpl _hitBuffer;
    private boolean _mbeanRegistered;
    private String _mBeanObjectName;
    private boolean _report;
    /**
     * Non-exception hits waiting for getHits; starts as an immutable empty list and is replaced by
     * the next flushed collection that arrives while it is empty.
     */
    private Collection<Hit> _lastHits;

    public TrackingServiceImpl() {
        _lastHits = Collections.emptyList();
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
        _hitBuffer.flush();
    }

    @Override
    public String[] getHitInfos() {
        final List<String> result = new LinkedList<String>();
        for (final Hit hit : _hitBuffer.elements()) {
            result.add(hit.toString());
        }
        return result.toArray(new String[]{});
    }

    /**
     * Buffers on the caller's thread and returns what buffer(hits) returns; returns 0 without
     * touching the buffer when tracking is disabled.
     */
    public int send(final Collection<Hit> hits) {
        if (!isTrackingEnabled()) {
            return 0;
        }
        return _hitBuffer.buffer(hits);
    }

    @Override
    public void sendNonBlocking(final Collection<Hit> hits) {
        if (!isTrackingEnabled()) {
            return;
        }
        // Buffering runs as a task of the server's ExecutionManager, so this returns before the
        // hits are buffered and the collection is read later on that task's thread.
        final ExecutionManager executionManager =
                _specialistsBroker.requireSpecialist(ManagerBroker.TYPE)
                        .getManager(ExecutionManager.class);
        executionManager.execute(new Runnable() {
            @Override
            public void run() {
                _hitBuffer.buffer(hits);
            }
        }, "TrackingService#send to buffer");
    }

    public Collection<Hit> getHits() {
        // Copies, then clears, so each held hit is returned once; a second call with no flush in
        // between gets an empty collection. Because flush may keep the caller's collection itself
        // as _lastHits, clearing here empties that collection too.
        final Collection<Hit> hits = new ArrayList<Hit>(_lastHits);
        _lastHits.clear();
        return hits;
    }

    public void flush(final Collection<Hit> hits) {
        if (!isTrackingEnabled()) {
            return;
        }
        for (final Iterator<Hit> iterator = hits.iterator(); iterator.hasNext(); ) {
            final Hit hit = iterator.next();
            // Only EXCEPTION hits are forwarded; each is removed from hits after the attempt,
            // whether or not collect succeeded.
            if (hit.getType() == HitType.EXCEPTION) {
                final String exception = hit.data().get("_exception");
                final String timestamp = hit.data().get("_exceptionTimestamp");
                final String message = hit.data().get("_message");
                final String level = hit.data().get("_level");
                try {
                    // Long.parseLong also throws NumberFormatException for a null timestamp, so a
                    // hit without "_exceptionTimestamp" is logged and skipped.
                    final long exceptionTimestamp = Long.parseLong(timestamp);
                    final ReportingManager reportingManager = _specialistsBroker
                            .requireSpecialist(ManagerBroker.TYPE).getManager(ReportingManager.class);
                    reportingManager
                            .collect(exception, exceptionTimestamp, message, level);
                } catch (final NumberFormatException e) {
                    Logging.logWarning("Invalid exception timestamp; skipping exception hit", e, LOGGER);
                } catch (final Exception e) {
                    // Any other failure turns tracking off for good; no code here turns it back on.
                    _reportingEnabled.set(false);
                    Logging.logWarning("ReportingManger not available anymore; disabling tracking!", e, LOGGER);
                }
                iterator.remove();
            }
        }

        // While nothing is held, the incoming collection itself is kept instead of a copy, so
        // later flushes add into it; e.g. flushing [a] and then [b] leaves _lastHits as the first
        // collection, holding a and b.
        if (_lastHits.isEmpty()) {
            _lastHits = hits;
        } else {
            _lastHits.addAll(hits);
        }
        // A report is requested only when non-exception hits remain in this batch; init sets
        // _report to true and _report(boolean) changes it.
        if (_report && !hits.isEmpty()) {
            try {
                final ReportingManager reportingManager =
                        _specialistsBroker
                                .requireSpecialist(ManagerBroker.TYPE).getManager(ReportingManager.class);
                reportingManager.nonBlockingGenerateReport(true);
            } catch (final Exception e) {
                _reportingEnabled.set(false);
                Logging.logWarning("ReportingManger not available anymore; disabling tracking!", e, LOGGER);
            }
        }
    }

    @Override
    public boolean isTrackingEnabled() {
        return _reportingEnabled.get();
    }

    /**
     * Asks the reporting manager whether reporting is on; if it cannot be reached, tracking stays
     * disabled.
     */
    private void initTrackingEnabledFlags() {
        try {
            final ReportingManager reportingManager =
                    _specialistsBroker
                            .requireSpecialist(ManagerBroker.TYPE).getManager(ReportingManager.class);
            _reportingEnabled.set(reportingManager.isReportingEnabled());
        } catch (final Exception e) {
            _reportingEnabled.set(false);
        }
    }

    @Override
    public void _report(final boolean enable) {
        _report = enable;
    }

    @Override
    public void start() {
        // The enabled flag is settled first because it decides whether the MBean is registered
        // below.
        initTrackingEnabledFlags();
        Logging.logInfo("Tracking is " + (isTrackingEnabled() ? "enabled" : "disabled"), LOGGER);
        _running.set(true);
        if (shouldRegisterMbean()) {
            try {
                final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                _mBeanObjectName = JMX_NAME + ",name=TrackingServiceImpl";
                mBeanServer.registerMBean(new DocumentedMBean(this, TrackingManagerMBean.class), new ObjectName(_mBeanObjectName));
                _mbeanRegistered = true;
            } catch (final InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException
                    | MalformedObjectNameException | RuntimeException e) {
                // A failed registration is only logged and leaves _mbeanRegistered false, so stop
                // does not try to unregister.
                Logging.logWarning("Unable to register MBean - " + e, LOGGER);
            }
        }

        if (TsFeatures.CORE_12475.isEnabled()) {
            TrackingUtil.flush(this);
        }
    }

    private boolean shouldRegisterMbean() {
        return isTrackingEnabled();
    }

    @Override
    public void stop() {
        Logging.logInfo("stopping track", LOGGER);
        // Hands the buffer's current elements straight to flush(Collection), so pending exception
        // hits still reach the reporting manager before the service is marked stopped; nothing is
        // forwarded if tracking is disabled.
        flush(_hitBuffer.elements());
        _running.set(false);

        if (_mbeanRegistered) {
            try {
                final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                mBeanServer.unregisterMBean(new ObjectName(_mBeanObjectName));
                _mbeanRegistered = false;
            } catch (final Exception e) {
                Logging.logWarning("couldn't unregister mbean!", e, LOGGER);
            }
        }
    }

    @Override
    public boolean isRunning() {
        return _running.get();
    }

    @Override
    public Class<? extends TrackingService> getServiceInterface() {
        return TrackingService.class;
    }

    @Override
    public Class<? extends ServiceProxy<TrackingService>> getProxyClass() {
        return TrackingServiceProxy.class;
    }

    @Override
    public void init(final ServiceDescriptor descriptor, final ServerEnvironment env) {
        final Connection connection = env.getConnection();
        // Both null checks throw TrackingException before any field is set, so a failed init
        // leaves the broker and buffer unset.
        if (connection == null) {
            throw new TrackingException("Expected not null Connection");
        }
        final SpecialistsBroker specialistsBroker = env.getBroker();
        if (specialistsBroker == null) {
            throw new TrackingException("Expected not null SpecialistsBroker");
        }
        _specialistsBroker = specialistsBroker;
        // The buffer gets this object as its flush callback.
        _hitBuffer = new HitBufferImpl(this);
        _report = true;
    }

    @Override
    public void installed() {
    }

    @Override
    public void uninstalling() {
    }

    @Override
    public void updated(final String oldVersionString) {
    }
}
