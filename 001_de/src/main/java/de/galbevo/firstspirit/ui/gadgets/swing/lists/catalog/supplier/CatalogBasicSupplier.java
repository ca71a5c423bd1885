/*
 * Common base for suppliers that build transfer data from the catalog's snippet grid. It holds the
 * grid, whose selection the subclasses read, along with the grid model and the catalog gadget.
 * Subclasses implement supply to turn each selected card into one transfer value.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.supplier;

import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSwingGadget;

public abstract class CatalogBasicSupplier<T> implements SupplierHost.Supplier<T>
{
	private final CatalogSnippetGridModel _model;
	private final SnippetGrid<CatalogImpl.IdentifiedCard> _snippetGrid;
	private final CatalogSwingGadget _catalogSwingGadget;

	/**
	 * Package-private constructor. The gadget may be null, which is what CatalogTextSupplier
	 * passes.
	 */
	CatalogBasicSupplier(final CatalogSnippetGridModel model, final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid,
	                     final CatalogSwingGadget catalogSwingGadget)
	{
		_model = model;
		_snippetGrid = snippetGrid;
		_catalogSwingGadget = catalogSwingGadget;
	}

	public CatalogSnippetGridModel getModel()
	{
		return _model;
	}

	public SnippetGrid<CatalogImpl.IdentifiedCard> getSnippetGrid()
	{
		return _snippetGrid;
	}

	/**
	 * Package-private, unlike the other getters, so only suppliers in this package can reach the
	 * gadget.
	 */
	CatalogSwingGadget getCatalogSwingGadget()
	{
		return _catalogSwingGadget;
	}
}
