/*
 * Adapts a DataProvider to the snippet preview's data-provider interface. It forwards requests for
 * form data, store and metadata to the provider and decides the release flag through
 * AccessImplUtil. Instances are created only through on.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

/**
 * Wraps a {@link DataProvider} for the use inside of {@link SnippetPreviewable}
 */
public class DataProviderWrappingSnippetDataProvider implements SnippetPreviewable.SnippetDataProvider
{
	private final DataProvider _dataProvider;

	private DataProviderWrappingSnippetDataProvider(final DataProvider dataProvider)
	{
		_dataProvider = dataProvider;
	}


	public static DataProviderWrappingSnippetDataProvider on(final DataProvider dataProvider)
	{
		// A null input yields null rather than a wrapper, so callers must check the result.
		return dataProvider == null ? null : new DataProviderWrappingSnippetDataProvider(dataProvider);
	}


	@Override
	public FormData getFormData()
	{
		return _dataProvider.getFormData();
	}

	@Override
	public FormData getMetaData()
	{
		// Returns null when the provider reports no meta data, without asking it for meta form
		// data.
		return _dataProvider.hasMeta() ? _dataProvider.getMetaFormData() : null;
	}

	@Override
	public Store getStore()
	{
		return _dataProvider.getStore();
	}

	@Override
	public boolean isRelease()
	{
		return AccessImplUtil.isFromReleaseStore(_dataProvider);
	}
}
