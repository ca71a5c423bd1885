/*
 * Supplier that turns the grid's current selection into CardReference objects, one per selected
 * card in selection order. Each reference points back at the gadget, the grid model and the card.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.supplier;

import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CardReference;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSwingGadget;

import java.util.ArrayList;
import java.util.List;

public class CatalogCardReferenceSupplier extends CatalogBasicSupplier<CardReference>
{
	public CatalogCardReferenceSupplier(final CatalogSnippetGridModel model, final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid,
			final CatalogSwingGadget catalogSwingGadget)
	{
		super(model, snippetGrid, catalogSwingGadget);
	}

	@Override
	public List<CardReference> supply()
	{
		final List<CardReference> transferables = new ArrayList<>();
		// A new list is built on every call, and an empty selection yields an empty list rather
		// than null.
		for (final CatalogImpl.IdentifiedCard card : getSnippetGrid().getSelection())
		{
			transferables.add(new CardReference(getCatalogSwingGadget(), getModel(), card));
		}

		return transferables;
	}
}
