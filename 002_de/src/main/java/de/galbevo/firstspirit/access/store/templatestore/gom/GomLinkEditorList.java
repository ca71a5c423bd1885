/*
 * Holds the LINKEDITORS list of LINKEDITOR named entries that name the link templates allowed for
 * a link, and reports LinkTemplate.UID_TYPE as the UID type of those names. Nested LINKEDITOR
 * elements are read as GomNamedEntry through the added mapping.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;

import java.util.Map;
import java.util.Set;

public class GomLinkEditorList extends AbstractGomList<GomNamedEntry> implements GomUidTypeProviding {
    public static final String TAG = "LINKEDITORS";
    public static final String ENTRY_TAG = "LINKEDITOR";
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public GomNamedEntry get( final int index ) {
        return super.get( index );
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
        mappings.put( ENTRY_TAG, GomNamedEntry.class );
        return mappings;
    }

    @Override
    public IDProvider.UidType getUidType() {
        return LinkTemplate.UID_TYPE;
    }

    public Set<String> asNameSet() {
        // Builds a new set from the entries' names in iteration order on each call, so changing
        // the returned set leaves the list untouched.
        final Set<String> set = new OrderDecoratingSet<String>();
        for( final GomNamedEntry entry : this ) {
            set.add( entry.getName() );
        }
        return set;
    }

}
