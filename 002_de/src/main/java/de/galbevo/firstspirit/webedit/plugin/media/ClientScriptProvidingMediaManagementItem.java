/*
 * Joins a media-management item with ClientScriptProvidingItem over MediaManagementContext, so
 * enablement, visibility and the script each receive that context.
 */
package de.galbevo.firstspirit.webedit.plugin.media;

import de.galbevo.firstspirit.webedit.plugin.ClientScriptProvidingItem;

public interface ClientScriptProvidingMediaManagementItem extends MediaManagementItem, ClientScriptProvidingItem<MediaManagementContext> {
	@Override
	boolean isEnabled( MediaManagementContext context );

	@Override
	boolean isVisible( MediaManagementContext context );

	@Override
	String getScript( MediaManagementContext context );
}
