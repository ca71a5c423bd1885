package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.common.number.PositiveInteger;

/**
 * Editor for defining a list of arbitrary type and number of links.
 * Is no longer supported!
 *
 * @deprecated the link list by {@link #TAG} no longer supported!
 */

@GomDoc(description = "Editor for defining a list of arbitrary type and number of links.", since = "2.0")
@Deprecated
public class GomLinkList extends GomLink {
    private static final long serialVersionUID = 1L;

    /**
     * The default xml tag name.
     */
    public static final String TAG = "CMS_INPUT_LINKLIST";

    private PositiveInteger _maxEntries;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDefaultTag() {
        return TAG;
    }


    /**
     * Returns the maximum number of link entries.
     *
     * @return the maximum number of link entries
     */
    @GomDoc(description = "Maximum number of link entries.", since = "4.0.57")
    public PositiveInteger getMaxEntries() {
        return _maxEntries;
    }


    /**
     * Sets the maximum number of link entries.
     *
     * @param maxEntries the maximum number of link entries
     */
    public void setMaxEntries( final PositiveInteger maxEntries ) {
        this._maxEntries = maxEntries;
    }

    public int maxEntries( final int fallback ) {
        if( getMaxEntries() == null ) {
            // The fallback is used only when no maximum is set.
            return fallback;
        }
        // PositiveInteger is expected to keep this value positive.
        return getMaxEntries().intValue();
    }

}
