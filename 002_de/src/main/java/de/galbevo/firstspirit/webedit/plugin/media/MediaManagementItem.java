/*
 * Fixes Item's context type to MediaManagementContext, so the enablement and visibility checks
 * both receive that context.
 */
package de.galbevo.firstspirit.webedit.plugin.media;

import de.galbevo.firstspirit.client.plugin.Item;

public interface MediaManagementItem extends Item<MediaManagementContext> {
	@Override
	boolean isEnabled( MediaManagementContext context );

	@Override
	boolean isVisible( MediaManagementContext context );
}
