/*
 * Plug-in lifecycle: setUp receives a context, and tearDown releases the plug-in later.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Public;

public interface Plugin extends Public {

  void setUp(BaseContext context);

  void tearDown();

}
