/*
 * Per-connection proxy of the tracking service. Hits sent through it collect in a local buffer
 * whose callback is this proxy, and each flush forwards the batch to the real service's send. The
 * enabled flag is read once from the reporting manager at init, so later changes are not seen.
 * Under a dev key the proxy also registers its own MBean, named after its connection, and close
 * flushes and unregisters it.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.manager.ReportingManager;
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

/**
 * Proxy implementation of this module.
 */
public class TrackingServiceProxy implements ServiceProxy<TrackingService>, TrackingService, HitBuffer.FlushBufferCallback,
         TrackingManagerMBean, Closeable {

  // --- [FIELDS] ------------------------------------------------------------

  public static final Class<TrackingServiceProxy> LOGGER = TrackingServiceProxy.class;
  private HitBufferImpl _hitBuffer;
  private TrackingService _service;
  private Connection _connection;
  /**
   * Fixed at init; unlike the server's flag, a later reporting-manager failure does not change it.
   */
  private boolean _reportingEnabled;
  private boolean _mbeanRegistered;
  /**
   * Kept so close unregisters under the exact name built in init.
   */
  private String _mBeanObjectName;

  // --- [SERVICEPROXY-IMPLEMENTATION] ---------------------------------------

  @Override
  public void init(final TrackingService service, final Connection connection) {
    _service = service;
    _connection = connection;
    _hitBuffer = new HitBufferImpl(this);

    // Must come after _connection is set, since the lookup goes through the connection's broker.
    _reportingEnabled = initReportingEnabledFlag();


    // Register MBean if a dev key is set
    if (SystemSettings.getDevKey() != null) {
      try {
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        // Biuld object name using the identity hash code of the connection as identifier.
        _mBeanObjectName = TrackingServiceImpl.JMX_NAME +
                "," +
                "name=TrackingServiceProxy(" +
                (isWebedit(connection) ? "Webclient/" : "") +
                System.identityHashCode(connection) +
                ')';
        mBeanServer.registerMBean(
                new DocumentedMBean(this, TrackingManagerMBean.class),
                new ObjectName(_mBeanObjectName)
        );
        _mbeanRegistered = true;
      } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException | RuntimeException e) {
        // Ignore exception
      }
    }
  }

  private boolean isWebedit(final Connection connection) {
    // Decides only by the connection's class name.
    return connection.getClass().getName().contains("WebeditConnection");
  }

  @Override
  public int send(final Collection<Hit> hits) {
    if (!isTrackingEnabled()) {
      return 0;
    }
    return _hitBuffer.buffer(hits);
  }

  @Override
  public Collection<Hit> getHits() {
    // Returns hits still pending in this proxy's buffer, unlike the server service, which returns
    // its last flushed hits.
    return _hitBuffer.elements();
  }

  @Override
  public String[] getHitInfos() {
    final List<String> result = new LinkedList<String>();
    for (final Hit hit : _hitBuffer.elements()) {
      result.add(hit.toString());
    }
    return result.toArray(new String[0]);
  }

  @Override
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
  public void _report(final boolean enable) {
    // Forwards to the real service, so the flag changes report generation for every proxy of that
    // service.
    _service._report(enable);
  }

  @Override
  public void flush(final Collection<Hit> elements) {
    if (!isTrackingEnabled()) {
      return;
    }
    // The hits go into the real service's buffer; its return value, the server buffer count, is
    // ignored.
    _service.send(elements);
  }

  /**
   * Package-private access used by TrackingData to reach the real service behind the proxy.
   */
  TrackingService _getRealService() {
    return _service;
  }

  boolean isTrackingEnabled() {
    return _reportingEnabled;
  }

  private boolean initReportingEnabledFlag() {
    try {
      // check if the reporting manager is available (=already installed)
      final ReportingManager manager = _connection.getBroker().requireSpecialist(ManagerBroker.TYPE)
              .getManager(ReportingManager.class);
      return manager.isReportingEnabled();
    } catch (final Exception e) {
      return false;
    }
  }

  @Override
  public void close() throws IOException {
    // Pending hits are forwarded first, then the MBean is removed only if init registered it.
    flush();

    if (_mbeanRegistered) {
      try {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // Unregister the MBean
        final ObjectName name = new ObjectName(_mBeanObjectName);
        mbs.unregisterMBean(name);

        _mbeanRegistered = false;
      } catch (Exception e) {
        Logging.logWarning("couldn't unregister mbean!", e, LOGGER);
      }
    }
  }
}
