/*
 * Items plugin whose getItems override narrows the returned collection to InlineEditItem subtypes,
 * adding no other members.
 */
package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.webedit.plugin.inlineedit.InlineEditItem;

import java.util.Collection;

public interface WebeditInlineEditItemsPlugin extends WebeditItemsPlugin<InlineEditItem> {
	@Override
	Collection<? extends InlineEditItem> getItems();
}
