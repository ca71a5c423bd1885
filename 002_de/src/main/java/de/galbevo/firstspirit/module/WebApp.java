/*
 * Declares a webapp component that is initialized with its descriptor and web environment, and
 * that can build a WAR.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;

/**
 * Marks a class as a webapp.
 *
 */
public interface WebApp extends Component<WebAppDescriptor, WebEnvironment>
{
  void createWar();

  @Override
  void init(WebAppDescriptor descriptor, WebEnvironment webEnvironment);
}
