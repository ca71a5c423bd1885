/*
 * Publishes a QueueWorker's statistics on the platform MBean server while holding them only
 * through a weak reference, so registration does not keep the stats alive. The register method
 * derives the ObjectName from a fixed prefix plus the cleaned worker description and wraps the
 * bean in DocumentedMBean. Once the stats are collected, the next attribute read unregisters the
 * bean itself and returns 0. JMX and runtime failures are logged as warnings and never thrown.
 */
package de.galbevo.firstspirit.client.nio;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.function.Function;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.OperationsException;

/**
 * MBean implementation for QueueWorker statistics.
 *
 */
public class QueueWorkerMBeanImpl extends WeakReference<QueueWorkerStats> implements QueueWorkerMBean {

    /**
     * The description is appended after the trailing comma, so it must supply the remaining
     * key=value pairs; for example "NAME=foo" gives
     * "de.galbevo.firstspirit:type=QueueWorker,NAME=foo".
     */
    private static final String JMX_NAME = "de.galbevo.firstspirit:type=QueueWorker,";
    private static final Class<?> LOGGER = QueueWorkerMBean.class;
    private final ObjectName _name;

    /**
     * Only register creates instances, so the stored name is always the one this bean was
     * registered under, and a collected referent can remove exactly that entry.
     */
    private QueueWorkerMBeanImpl(final QueueWorkerStats stats, final ObjectName name) {
        super(stats);
        _name = name;
    }

    @Override
    public long getBacklog() {
        return get(QueueWorkerStats::getBacklog, 0);
    }

    @Override
    public long getAddRate() {
        return get(QueueWorkerStats::getAddRate, 0);
    }

    @Override
    public long getProcessRate() {
        return get(QueueWorkerStats::getProcessRate, 0);
    }

    @Override
    public long getProcessTime() {
        return get(QueueWorkerStats::getProcessTime, 0);
    }

    @Override
    public long getProcessCounter() {
        return get(QueueWorkerStats::getProcessCounter, 0);
    }

    /**
     * When get() returns null, the stats object is gone, so the bean unregisters its own name and
     * reports defaultValue, which every caller passes as 0.
     */
    private long get(final Function<QueueWorkerStats, Long> function, final long defaultValue) {
        final QueueWorkerStats stats = get();
        if (stats != null) {
            return function.apply(stats);
        } else {
            unregister(_name);
            return defaultValue;
        }
    }

    public static void register(final QueueWorker<?> worker) {
        try {
            final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            final ObjectName name = new ObjectName(JMX_NAME + cleanUpName(worker.getDescription()));
            // When two workers clean up to the same name, the first registered bean stays and the
            // second is skipped silently.
            if (!server.isRegistered(name)) {
                server.registerMBean(new DocumentedMBean(new QueueWorkerMBeanImpl(worker.getStats(), name), QueueWorkerMBean.class), name);
            }
        } catch (final RuntimeException | OperationsException | MBeanException e) {
            Logging.logWarning("Unable to register worker MBean '" + worker.getDescription() + "' - " + e, e, LOGGER);
        }
    }

    public static void unregister(final QueueWorker<?> worker) {
        try {
            unregister(new ObjectName(JMX_NAME + cleanUpName(worker.getDescription())));
        } catch (final RuntimeException | OperationsException e) {
            Logging.logWarning("Unable to unregister worker MBean '" + worker.getDescription() + "' - " + e, e, LOGGER);
        }
    }

    private static void unregister(final ObjectName name) {
        try {
            final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        } catch (final RuntimeException | OperationsException | MBeanException e) {
            Logging.logWarning("Unable to unregister worker MBean '" + name + "' - " + e, e, LOGGER);
        }
    }

    /**
     * ObjectName uses ':' to separate domain from properties, so colons become dashes, for example
     * "NAME=a:b" becomes "NAME=a-b".
     */
    private static String cleanUpName(String name) {
        name = name.replace(':', '-');
        name = name.replace('\n', ' ');
        return name;
    }
}
