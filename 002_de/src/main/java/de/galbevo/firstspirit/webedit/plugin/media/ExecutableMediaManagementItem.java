/*
 * Joins a media-management item with WebeditExecutablePluginItem over MediaManagementContext, so
 * enablement, visibility and execute each receive that context.
 */
package de.galbevo.firstspirit.webedit.plugin.media;

import de.galbevo.firstspirit.client.plugin.WebeditExecutablePluginItem;

public interface ExecutableMediaManagementItem extends MediaManagementItem, WebeditExecutablePluginItem<MediaManagementContext> {
	@Override
	boolean isEnabled( MediaManagementContext context );

	@Override
	boolean isVisible( MediaManagementContext context );

	@Override
	void execute( MediaManagementContext context );
}
