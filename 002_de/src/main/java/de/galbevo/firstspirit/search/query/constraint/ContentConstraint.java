package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.or.query.Select;

/**
 * Provides constraints on content table.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related factories to get instances.
 */
public interface ContentConstraint extends CommonStoreConstraint {

    /**
     * The select narrows the content table rows; it may stay null.
     */
    void setSelect(Select select);

    void setReleaseFlag(boolean releaseFlag);
}
