/*
 * Server-side tracking service. Hits arrive through send into a buffer created with this object as
 * its flush callback, and flushed hits reach flush(Collection). That method hands each exception
 * hit to the reporting manager and removes it, keeps the remaining hits for getHits, and may
 * request a report. A shared enabled flag, read from the reporting manager at start and cleared on
 * any manager failure, gates both send and flush. init must run before any other call, because it
 * sets the broker and buffer that every other method dereferences.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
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

/**
 * Server side tracking service. Hits are buffered and flushed to the reporting manager; exception
 * hits are collected there and a report is generated for the flushed hits.
 */
public class TrackingServiceImpl implements TrackingService, HitBuffer.FlushBufferCallback, Service<TrackingService>,
        TrackingManagerMBean {

  // --- [FIELDS] ------------------------------------------------------------

  /**
   * Base object name for registration in JMX of TrackingService MBeans.
   */
  public static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=TrackingService";

  /**
   * Class passed to every log call so messages are attributed to this service.
   */
  private final static Class<?> LOGGER = TrackingServiceImpl.class;
  private SpecialistsBroker _specialistsBroker;
  private HitBufferImpl _hitBuffer;
  /**
   * Hits of the latest flush, minus exception hits; starts as an immutable empty list and is later
   * replaced by the flushed collection itself.
   */
  private Collection<Hit> _lastHits;

  /**
   * Whether a flush with hits asks the reporting manager for a report; false until init sets it to
   * true.
   */
  private boolean _report;
  private final AtomicBoolean _running = new AtomicBoolean(false);
  /**
   * Starts true but is overwritten by start and set to false for good on the first
   * reporting-manager failure; while false, send returns 0 and flush does nothing.
   */
  private final AtomicBoolean _reportingEnabled = new AtomicBoolean(true);
  /**
   * Set only after a successful registration, so stop unregisters only what start actually
   * registered.
   */
  private boolean _mbeanRegistered;

  // --- [CONSTRUCTOR] -------------------------------------------------------

  public TrackingServiceImpl() {
    _lastHits = Collections.emptyList();
  }

  // --- [INTERFACE METHODS] -------------------------------------------------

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
  public String[] getHitInfos() {
    final List<String> result = new LinkedList<String>();
    for (final Hit hit : _hitBuffer.elements()) {
      result.add(hit.toString());
    }
    return result.toArray(new String[0]);
  }

  @Override
  public int send(final Collection<Hit> hits) {
    // Disabled tracking drops the hits and reports zero buffered items.
    if (!isTrackingEnabled()) {
      return 0;
    }

    return _hitBuffer.buffer(hits);
  }

  @Override
  public Collection<Hit> getHits() {
    // The copy is taken before the clear, so the caller keeps the hits while the stored collection
    // empties; the collection must support clear.
    final Collection<Hit> hits = new ArrayList<Hit>(_lastHits);

    // reset the last sent hits
    _lastHits.clear();

    return hits;
  }

  // --- [INTERFACE METHODS] -------------------------------------------------

  @Override
  public void flush(final Collection<Hit> hits) {
    // The hits are dropped unprocessed, so _lastHits keeps its previous value.
    if (!isTrackingEnabled()) {
      return;
    }

    // apply further processing
    final Iterator<Hit> iterator = hits.iterator();
    while (iterator.hasNext()) {
      final Hit hit = iterator.next();

      // Only exception hits are consumed here; all other types pass through unchanged into
      // _lastHits.
      if (hit.getType() == HitType.EXCEPTION) {
        // store exception in reporting manager
        final String exception = hit.data().get("_exception");
        final String timestamp = hit.data().get("_exceptionTimestamp");
        final String message = hit.data().get("_message");
        final String level = hit.data().get("_level");

        // Example: a hit with "_exceptionTimestamp" = "1500" is collected at timestamp 1500, while
        // "abc" or a missing value only logs a warning and leaves tracking enabled.
        try {
          // A missing or non-numeric "_exceptionTimestamp" makes parseLong throw; only this hit
          // is skipped.
          final long exceptionTimestamp = Long.parseLong(timestamp);
          final ReportingManager reportingManager = _specialistsBroker.requireSpecialist(ManagerBroker.TYPE)
            .getManager(ReportingManager.class);

          // collect the exception
          reportingManager.collect(exception, exceptionTimestamp, message, level);
        } catch (final NumberFormatException e) {
          Logging.logWarning("Invalid exception timestamp; skipping exception hit", e, LOGGER);
        } catch (final Exception e) {
          // Any other failure, such as the manager being unavailable, disables tracking. The loop
          // still goes on, and later exception hits in the same batch still try the manager.
          _reportingEnabled.set(false);

          Logging.logWarning("ReportingManger not available anymore; disabling tracking!", e, LOGGER);
        }
        // Runs after success or either failure, so every exception hit leaves the collection; the
        // collection must support iterator removal. Example: [EVENT, EXCEPTION, STATS] becomes
        // [EVENT, STATS].
        iterator.remove();
      }
    }

    // the last sent hits are saved
    // in a member field for later processing.
    _lastHits = hits;

    // generate the report only, if the hits are available and
    // reporting is requested via _report(true)
    if (_report && !hits.isEmpty()) {
      // Reached only when _report is true and hits other than exceptions remain; a failure here
      // disables tracking exactly as in the loop.
      try {
        final ReportingManager reportingManager = _specialistsBroker.requireSpecialist(ManagerBroker.TYPE)
          .getManager(ReportingManager.class);
        reportingManager.generateReport(true);
      } catch (final Exception e) {
        _reportingEnabled.set(false);

        Logging.logWarning("ReportingManger not available anymore; disabling tracking!", e, LOGGER);
      }
    }
  }

  private boolean isTrackingEnabled() {
    return _reportingEnabled.get();
  }

  private void initTrackingEnabledFlags() {
    try {
      final ReportingManager reportingManager = _specialistsBroker.requireSpecialist(ManagerBroker.TYPE)
        .getManager(ReportingManager.class);
      // Tracking follows the reporting manager's own setting; any exception while looking it up
      // leaves tracking disabled.
      _reportingEnabled.set(reportingManager.isReportingEnabled());
    } catch (final Exception e) {
      _reportingEnabled.set(false);
    }
  }

  @Override
  public void _report(final boolean enable) {
    // Read by later flushes only; flushes already done are not affected.
    _report = enable;
  }

  // --- [INTERFACE METHODS] -------------------------------------------------

  /**
   * Starts the tracking: determines whether reporting is enabled and registers the MBean if a dev
   * key is set.
   *
   * @see Service#start()
   */
  @Override
  public void start() {
    // Needs the broker set by init; the log line below reports the flag this produced.
    initTrackingEnabledFlags();

    Logging.logInfo("Tracking is " + (isTrackingEnabled() ? "enabled" : "disabled"), LOGGER);
    _running.set(true);

    // Register MBean if a dev key is set
    if (SystemSettings.getDevKey() != null) {
      // The MBean is registered only when a dev key is set; registration errors are logged and
      // leave _mbeanRegistered false, so stop skips unregistering.
      try {
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        mBeanServer.registerMBean(
          new DocumentedMBean(this, TrackingManagerMBean.class),
          new ObjectName(JMX_NAME + ",name=TrackingServiceImpl")
        );
        _mbeanRegistered = true;
      } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException |
        MalformedObjectNameException | RuntimeException e) {
        Logging.logWarning("Unable to register MBean - " + e, LOGGER);
      }
    }
  }

  @Override
  public void stop() {
    Logging.logInfo("stopping track", LOGGER);

    // just flush the buffer
    flush(_hitBuffer.elements());
    // Set after the buffered elements have gone through flush(Collection), which is skipped if
    // tracking is disabled.
    _running.set(false);

    if (_mbeanRegistered) {
      try {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // Unregister the MBean
        final ObjectName name = new ObjectName(JMX_NAME + ",name=TrackingServiceImpl");
        // Uses the same name that start registered; on failure the flag stays true and a warning
        // is logged.
        mbs.unregisterMBean(name);

        _mbeanRegistered = false;
      } catch (Exception e) {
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
    // check connection
    final Connection connection = env.getConnection();
    // Both checks fail fast with a TrackingException before any field is set, so a failed init
    // leaves the service without buffer or broker.
    if (connection == null) {
      throw new TrackingException("Expected not null Connection");
    }

    // check broker
    final SpecialistsBroker specialistsBroker = env.getBroker();
    if (specialistsBroker == null) {
      throw new TrackingException("Expected not null SpecialistsBroker");
    }

    // initialize the tracking service
    _specialistsBroker = specialistsBroker;
    // Passing this makes the buffer's flushes come back into flush(Collection).
    _hitBuffer = new HitBufferImpl(this);
    // Report generation is on by default once initialized; _report(false) turns it off.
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
