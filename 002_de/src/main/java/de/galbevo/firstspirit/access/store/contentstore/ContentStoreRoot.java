package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.store.Store;

/**
 * This interface represents a root node of the {@link ContentStore}.
 */
public interface ContentStoreRoot extends Store, ContentFolder {

    /**
     * Returns the Content2 with the specified uid string. If there is a table with such a uid.
     *
     * @param uid the uid string of the template
     * @return the Content2 with the specified uid string or {@code null} if it does not exist.
     */
    Content2 getContent2ByName(String uid);

}
