/*
 * Holds one module service with its descriptor and exposes start, stop and uninstall, while also
 * acting as a CMSManager and ServerEnvironment.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.ServerEnvironment;
import de.galbevo.firstspirit.module.Service;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.server.CMSManager;

public interface ServiceWrapper<S> extends CMSManager, ServerEnvironment {
  Service<S> getService();
  ServiceDescriptor getDescriptor();
  void start();
  void stop();
  void uninstall();
}
