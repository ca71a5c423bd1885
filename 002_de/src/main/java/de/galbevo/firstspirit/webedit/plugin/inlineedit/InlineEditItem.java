/*
 * Fixes Item's context type to InlineEditContext, so the visibility and enablement checks both
 * receive that context.
 */
package de.galbevo.firstspirit.webedit.plugin.inlineedit;

import de.galbevo.firstspirit.client.plugin.Item;

public interface InlineEditItem extends Item<InlineEditContext> {
	@Override
	boolean isVisible( InlineEditContext context );

	@Override
	boolean isEnabled( InlineEditContext context );
}
