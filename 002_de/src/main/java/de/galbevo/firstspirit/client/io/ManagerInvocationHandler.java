package de.galbevo.firstspirit.client.io;

import de.galbevo.firstspirit.io.ManagerCaller;

/**
 * Invocation handler sending the calls of a manager proxy straight to the manager of the given name on the server.
 */
public class ManagerInvocationHandler extends RemoteManagerCaller {

  public ManagerInvocationHandler(final ManagerCaller caller, final String managerName) {
    // No call handler here, so every call goes straight through the manager caller.
    super(caller, managerName, null);
  }
}
