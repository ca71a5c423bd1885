/*
 * Lists template references under a SOURCES element, each entry read from a TEMPLATE child. It can
 * collapse the entries into a plain set of their name strings.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public class GomTemplateReferenceList
	extends AbstractGomList<GomTemplateReferenceEntry>
{

	public static final String TAG = "SOURCES";
	/**
	 * Reuses the entry class's own tag, so the mapping registered below always matches the tag the
	 * entries write.
	 */
	public static final String ENTRY_TAG = GomTemplateReferenceEntry.TAG;
	private static final long serialVersionUID = 1L;

	@Override
  protected String getDefaultTag()
	{
		return TAG;
	}

	@Override
  public GomTemplateReferenceEntry get( final int pIndex )
	{
		return super.get( pIndex );
	}

	@Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings()
	{
		final Map<String, Class<? extends GomElement>> map = super.getGomElementMappings();
		map.put( ENTRY_TAG, GomTemplateReferenceEntry.class );
		return map;
	}

	/**
	 * Builds a new HashSet on each call. Entries with the same name collapse to one string, and
	 * list order is not kept.
	 */
	public Set<String> asNameSet()
	{
		Set<String> set = new HashSet<String>();
		for ( GomTemplateReferenceEntry entry : this )
		{
			set.add( entry.name() );
		}
		return set;
	}
}
