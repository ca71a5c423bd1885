package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.Method;

/**
 * Client handler for the ScheduleManager which calls the manager with the
 * module manager's unified class loader instead of the given one.
 */
public class ScheduleManagerProxy extends DefaultClientHandler {

  /**
   * The class loader passed in is ignored; the module manager's unified loader is used so that
   * argument and result types from modules can be resolved.
   */
  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args, final ClassLoader placeholderCl, final CallContext context) throws Throwable {
    return super.callManager(managerName, method, args, getModuleManager().getUnifiedClassLoader(), context);
  }
}
