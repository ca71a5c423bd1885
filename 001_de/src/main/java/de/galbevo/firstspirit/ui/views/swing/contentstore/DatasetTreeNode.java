/*
 * Tree leaf that holds only an Integer index into a shared dataset list as its user object. It
 * resolves and caches the dataset on first access. Text, icon, header, extract and thumbnail all
 * derive from that dataset. Header, extract and thumbnail come from a snippet provider that the
 * snippet agent supplies anew on each call, with a fallback that extracts nothing. The icon gets a
 * temporal overlay when the dataset's session is a release session, and every node reports the
 * same content store colour.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.StoreTypeTreeColorProvider;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.ui.ColorProviding;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

import java.awt.Color;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Contains information on a dataset.
 */
public class DatasetTreeNode extends DefaultMutableTreeNode implements ColorProviding
{

	private final SpecialistsBroker _broker;
	/**
	 * List of datasets that this node's index points into.
	 */
	private final List<Dataset> _datasets;
	/**
	 * Cache for getDataset; null until the first lookup.
	 */
	private Dataset _dataset;

	public DatasetTreeNode( final SpecialistsBroker broker , final List<Dataset> datasets, final int index )
	{
		// The index becomes the boxed user object, and false makes the node refuse children.
		super( index, false );
		_broker = broker;
		_datasets = datasets;
	}

	public Dataset getDataset()
	{
		// The first lookup casts the user object to Integer and reads the list. Later changes to
		// the list or the user object are not seen, because the cached dataset is returned from
		// then on.
		if ( _dataset == null )
		{
			final Integer index = (Integer) getUserObject();
			_dataset = _datasets.get( index );
		}
		return _dataset;
	}

	public String getText()
	{
		return IDProviderControls.getDisplayName( getDataset(), _broker );
	}

	public Icon getIcon()
	{
		final Icon icon = StoreElementIcons.getSimpleIcon( getDataset().getClass() );
		if ( isRelease() )
		{
			return IconLibrary.getCachedOverlay( icon, IconLibrary.tabTemporal );
		}
		return icon;
	}

	private boolean isRelease()
	{
		// The release flag comes from the session of the dataset's entity.
		return getDataset().getEntity().getSession().isRelease();
	}

	public Image<?> getThumb( final Language language )
	{
		return getSnippetProvider().getThumbnail( language );
	}

	public String getHeader( final Language language )
	{
		return getSnippetProvider().getHeader( language );
	}

	public String getExtract( final Language language )
	{
		return getSnippetProvider().getExtract( language );
	}

	protected SnippetProvider getSnippetProvider()
	{
		// No provider is kept: each call of getThumb, getHeader or getExtract requests a new one
		// for the current dataset.
		final SnippetAgent snippet = _broker.requireSpecialist( SnippetAgent.TYPE );
		final SnippetProvider provider = snippet.getSnippetProvider( getDataset(), snippet.fallback().extractNone() );
		return provider;
	}

	@Override
	public Color getColor()
	{
		// Depends only on the store type, so every dataset node reports the same colour.
		return StoreTypeTreeColorProvider.INSTANCE.getColor( Store.Type.CONTENTSTORE );
	}

}
