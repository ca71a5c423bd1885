/*
 * Declares the list element written under the TABLEVIEWS tag, whose entries are table views read
 * from VIEW child elements. It registers the VIEW-to-class mapping on top of the inherited
 * mappings. Its verify pass rejects the list when the same view appears twice.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class GomTableViews
	extends AbstractGomList<GomTableView>
{

	public static final String TAG = "TABLEVIEWS";
	public static final String ENTRY_TAG = "VIEW";
	private static final long serialVersionUID = 1L;

	@Override
  protected String getDefaultTag()
	{
		return TAG;
	}

	@Override
  public GomTableView get( final int pIndex )
	{
		return super.get( pIndex );
	}

	@Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings()
	{
		final Map<String, Class<? extends GomElement>> map = super.getGomElementMappings();
		map.put( ENTRY_TAG, GomTableView.class );
		return map;
	}

	@Override
  public void verify() throws IllegalStateException
	{
		final HashSet<GomTableView> copy = new HashSet<GomTableView>();
		for ( GomTableView view : this )
		{
			// HashSet.add returns false for an entry equal to one already seen, so duplicates are
			// judged by GomTableView's equals and hashCode. The message names the offending view
			// by its key. The first duplicate found stops the check.
			if ( ! copy.add( view ) )
			{
				throw new IllegalStateException( "Must define one view per foreign key only! Duplicate definition for '"
					+ view.getKey() + "'.");
			}
		}
	}
}
