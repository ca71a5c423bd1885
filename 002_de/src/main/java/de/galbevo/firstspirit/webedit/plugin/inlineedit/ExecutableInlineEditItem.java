/*
 * Joins an inline-edit item with WebeditExecutablePluginItem, fixing the context to
 * InlineEditContext so that label, icon path and execute each receive it.
 */
package de.galbevo.firstspirit.webedit.plugin.inlineedit;

import de.galbevo.firstspirit.client.plugin.WebeditExecutablePluginItem;

public interface ExecutableInlineEditItem extends InlineEditItem, WebeditExecutablePluginItem<InlineEditContext> {
	@Override
	String getLabel( InlineEditContext context );

	@Override
	String getIconPath( InlineEditContext context );

	@Override
	void execute( InlineEditContext context );
}
