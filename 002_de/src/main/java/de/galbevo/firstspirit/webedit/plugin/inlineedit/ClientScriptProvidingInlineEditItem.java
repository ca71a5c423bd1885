/*
 * Joins an inline-edit item with ClientScriptProvidingItem, fixing the context to
 * InlineEditContext so that label, icon path and script each receive that context.
 */
package de.galbevo.firstspirit.webedit.plugin.inlineedit;

import de.galbevo.firstspirit.webedit.plugin.ClientScriptProvidingItem;

public interface ClientScriptProvidingInlineEditItem extends InlineEditItem, ClientScriptProvidingItem<InlineEditContext> {
	@Override
	String getLabel( InlineEditContext context );

	@Override
	String getIconPath( InlineEditContext context );

	@Override
	String getScript( InlineEditContext context );
}
