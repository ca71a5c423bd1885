/*
 * Supplier that turns each selected card into its header text from the grid model. The text is
 * returned as is or, for plain text, with HTML stripped through StringUtil.stripHtml.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.supplier;

import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CatalogSnippetGridModel;

import java.util.ArrayList;
import java.util.List;

public class CatalogTextSupplier extends CatalogBasicSupplier<String>
{

	private final boolean _isPlainText;

	public CatalogTextSupplier(final CatalogSnippetGridModel model, final SnippetGrid<CatalogImpl.IdentifiedCard> snippetGrid,
	                           final boolean plainText)
	{
		// No gadget is passed, so getCatalogSwingGadget returns null here; supply never uses it.
		super(model, snippetGrid, null);
		_isPlainText = plainText;
	}

	@Override
	public List<String> supply()
	{
		final List<String> strings = new ArrayList<>();
		for (final CatalogImpl.IdentifiedCard card : getSnippetGrid().getSelection())
		{
			final String header = getModel().getHeader(card);
			// The flag is fixed per instance, so a single supplier returns either all stripped
			// headers or all raw headers, never a mix.
			if (_isPlainText)
			{
				strings.add(StringUtil.stripHtml(header));
			}
			else
			{
				strings.add(header);
			}
		}

		return strings;
	}
}
