package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.client.access.editor.SimpleOptionFactory;

import java.util.Map;

/**
 * Base of the form elements offering a choice of entries (<code>ENTRIES</code>), given in place or
 * included by an include configuration.
 */
public abstract class AbstractGomSelect extends AbstractGomFormElement implements GomEntryProvider
{
	private static final long serialVersionUID = 1L;

	private GomEntries _entries;
	private SortOrder _sortOrder;

	/**
	 * @return the entries to choose from
	 */
	@Override
	@GomDoc ( description = "The entries to choose from." , since = "2.0" )
	public GomEntries getEntries ()
	{
		// Created on first use, so getEntries never returns null.
		if ( _entries == null )
			_entries = new GomEntries ();
		return _entries;
	}

	@GomDoc ( description = "Display the entries in the specified order." , since = "4.0.56" )
	@Default ( "KEEP_ORDER" )
	public SortOrder getSortOrder ()
	{
		return _sortOrder;
	}

	public void setSortOrder ( final SortOrder sortOrder )
	{
		_sortOrder = sortOrder;
	}

	public SortOrder sortOrder ()
	{
		// Null stands for the default KEEP_ORDER; use this instead of getSortOrder where a value
		// is needed.
		return ( getSortOrder () == null ) ? SortOrder.KEEP_ORDER : getSortOrder ();
	}

	/**
	 * @return the options of the include configuration of the entries, if any, else of the entries themselves
	 */
	@Override
	public OptionFactory getOptionFactory ()
	{
		final GomIncludeConfiguration configuration = getEntries ().getIncludeConfiguration ();
		// An include configuration that supplies options wins over the entries given in place.
		if ( configuration instanceof OptionFactoryProvider )
			return ( ( OptionFactoryProvider ) configuration ).getOptionFactory ();
		return SimpleOptionFactory.create ( getEntries () );
	}

	@Override
	public AbstractGomSelect clone ()
	{
		final AbstractGomSelect clone = ( AbstractGomSelect ) super.clone ();
		// Copies the entry list so that the clone's entries can change without touching the
		// original; the sort order is shared.
		if ( _entries != null )
			clone._entries = ( GomEntries ) _entries.clone ();
		return clone;
	}

	/**
	 * The list of entries (<code>ENTRY</code> tags).
	 */
	public static class GomEntries extends AbstractGomList<GomLabeledValueEntry>
	{
		private static final long serialVersionUID = 1L;

		public static final String TAG = "ENTRIES";

		@Override
		protected String getDefaultTag ()
		{
			return TAG;
		}

		@Override
		public Map<String, Class<? extends GomElement>> getGomElementMappings ()
		{
			final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings ();
			// Maps the ENTRY tag to its class so that parsing builds labeled value entries.
			mappings.put ( GomLabeledValueEntry.TAG, GomLabeledValueEntry.class );
			return mappings;
		}
	}
}
