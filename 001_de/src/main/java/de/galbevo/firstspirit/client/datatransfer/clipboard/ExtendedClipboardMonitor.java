/*
 * Creates the clipboard monitor for a project by instantiating, through reflection, each public
 * ClipboardMonitor class the modules offer for the project's connection. The last one that can be
 * built is kept. Classes that fail to instantiate are skipped, with their failures logged at trace
 * level.
 */
package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.clipboard.ClipboardMonitor;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

class ExtendedClipboardMonitor {

  public static final Class<?> LOGGER = ExtendedClipboardMonitor.class;

  private ExtendedClipboardMonitor() {
  }

  static ClipboardMonitor createMonitor(final SpecialistsBroker broker) {
    ClipboardMonitor monitor = null;

    // The broker's project specialist is cast to ProjectAgentImpl to reach the user service's
    // connection.
    final ProjectAgentImpl projectAgent = (ProjectAgentImpl) broker.requireSpecialist(ProjectAgent.TYPE);
    final Connection connection = projectAgent.getProject().getUserService().getConnection();
    final Collection<Class<? extends ClipboardMonitor>> publicClasses = ModuleUtil.getPublicClasses(connection, ClipboardMonitor.class);

    for (final Class<? extends ClipboardMonitor> publicClass : publicClasses) {
      final ClipboardMonitor newInstance = newInstance(publicClass);
      if (newInstance != null) {
        // the last successfully created monitor is used
        monitor = newInstance;
      }
    }
    if (monitor != null) {
      Logging.logDebug("Using clipboard-monitor=" + monitor.getClass().getSimpleName(), LOGGER);
    }
    // Null when no class is offered or none could be built.
    return monitor;
  }

  /**
   * Returns null on any failure instead of throwing, so one class that cannot be built does not
   * stop the search.
   */
  private static <T> T newInstance(final Class<T> cls) {
    try {
      return ReflectionUtil.newInstance(cls);
    } catch (InstantiationException e) {
      /*
       * "Wrong OS-Type" marks a monitor that is not available on this platform and is not logged.
       */
      if (!"Wrong OS-Type".equals(e.getMessage())) {
        Logging.logTrace("Public class instantiation failed for type=" + cls, e, LOGGER);
      }
    } catch (InvocationTargetException e) {
      // Logs the exception thrown by the constructor itself, not the reflective wrapper around it.
      Logging.logTrace("Public class instantiation failed for type=" + cls, e.getTargetException(), LOGGER);
    } catch (Exception e) {
      Logging.logTrace("Public class instantiation failed for type=" + cls, e, LOGGER);
    }
    return null;
  }
}
