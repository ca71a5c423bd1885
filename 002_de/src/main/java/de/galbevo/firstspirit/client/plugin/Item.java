/*
 * Visibility and enabled checks that a plug-in item answers for each context.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

public interface Item<C extends BaseContext> {

  boolean isVisible(C context);

  boolean isEnabled(C context);

}
