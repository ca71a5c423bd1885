/*
 * Supplier that hands out the FormData item of each selected card and, as an erasure-supporting
 * supplier, can also remove those cards. supply and erase each read the grid's selection at the
 * moment they are called. If the selection changes in between, erase acts on different cards than
 * supply returned.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.supplier;

import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSwingGadget;

import java.util.ArrayList;
import java.util.List;

public class CatalogFormDataSupplier extends CatalogBasicSupplier<FormData>
		implements SupplierHost.ErasureSupportingSupplier<FormData>
{
	public CatalogFormDataSupplier(final CatalogSnippetGridModel model, final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid,
			final CatalogSwingGadget catalogSwingGadget)
	{
		super(model, snippetGrid, catalogSwingGadget);
	}

	@Override
	public List<FormData> supply()
	{
		final List<FormData> formDatas = new ArrayList<>();
		for (final CatalogImpl.IdentifiedCard card : getSnippetGrid().getSelection())
		{
			// Each card contributes its item directly, in selection order.
			formDatas.add(card.getItem());
		}

		return formDatas;
	}

	@Override
	public void erase()
	{
		// Removal is delegated to the gadget's confirmAndRemoveCards with the selection as it
		// stands now.
		getCatalogSwingGadget().confirmAndRemoveCards(getSnippetGrid().getSelection());
	}
}
