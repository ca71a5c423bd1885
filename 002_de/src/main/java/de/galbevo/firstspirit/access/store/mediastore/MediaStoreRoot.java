package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.access.store.Store;

/**
 * Root element of the MediaStore
 */
public interface MediaStoreRoot extends Store, MediaFolder {
   /**
    * Returns the Media with the given UID. If no such Media exists, <tt>null</tt> is returned.
    *
    * @param uid the UID to retrieve the media element for.
    * @return the {@link Media} containing the media element with the given UID, or <tt>null</tt> if
    * no such object exists.
    */
   Media getMediaByUid(String uid);
}
