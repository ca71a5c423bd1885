/*
 * Type token capturing action type A; it is passed as the scope argument to
 * ClientPlugin.getActions.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.common.lang.TypeToken;

public abstract class ClientPluginScope<A extends ClientPluginAction<?>> extends TypeToken<A> {}
