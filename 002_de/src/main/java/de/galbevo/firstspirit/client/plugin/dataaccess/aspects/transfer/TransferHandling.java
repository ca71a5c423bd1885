package de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;

/**
 * This {@link SessionAspectType} allows to register handlers with a {@link HandlerHost}.
 *
 * @param <D> origin data to be associated with the HandlerHost.
 */
@SuppressWarnings("unused")
public interface TransferHandling<D> {

	/**
	 * The SessionAspectType to grant access to the HandlerHost, use with {@link de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectSource}
	 */
	SessionAspectType<TransferHandling> TYPE = SessionAspectType.create(TransferHandling.class);

	/**
	 * This method is called to enable the plugin to register handlers later used for transitions between drag&drop data
	 * flavors. This method is called with a UI-Thread.
	 *
	 * @param host The HandlerHost to register the handlers with.
	 */
	void registerHandlers(HandlerHost<D> host);
}
