package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.StoreElementFolder;

import java.util.Map;

/**
 * A MediaFolder. This holds a set of {@link Media}s and/or a set of other MediaFolders
 */
public interface MediaFolder extends Referenceable, StoreElementFolder {

   /**
    * The {@link de.galbevo.firstspirit.access.store.IDProvider.UidType UidType} of the {@link de.galbevo.firstspirit.access.store.IDProvider#getUidType()} method.
    */
   IDProvider.UidType UID_TYPE = IDProvider.UidType.MEDIASTORE_FOLDER;

   /**
    * Creates a new MediaFolder below this StoreElement.
    *
    * @param name The name of the folder.
    * @return the created folder.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link
    *                                 de.galbevo.firstspirit.access.store.StoreElement#unlock()}. An "instance released"
    *                                 error can be nonintuitive, because the user cannot know when a
    *                                 store generation instance has been release. The purpose of
    *                                 this exception is to produce a more understandable message
    *                                 than "object reference not set to an instance of an object".
    * @throws LockException           Thrown, if the target folder could not be locked.
    */
   MediaFolder createMediaFolder(String name) throws LockException, ElementDeletedException;

   /**
    * Creates a new MediaFolder below this MediaFolder.
    *
    * @param name              The name of the folder.
    * @param languageDependent true to create a language dependent folder else false.
    * @return the created folder.
    * @throws DuplicateReferenceNameException Thrown, if a folder with that name already exists.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link #unlock()}. An
    *                                 "instance released" error can be nonintuitive, because the
    *                                 user cannot know when a media store generation instance has
    *                                 been release. The purpose of this exception is to produce a
    *                                 more understandable message than "object reference not set to
    *                                 an instance of an object".
    * @throws LockException           Thrown, if the target folder could not be locked.
    */
   MediaFolder createMediaFolder(String name, boolean languageDependent)
         throws LockException, DuplicateReferenceNameException, ElementDeletedException;

   /**
    * Creates a new MediaFolder below this MediaFolder.
    *
    * @param name              The name of the folder.
    * @param localizedNames    the localized names.
    * @param languageDependent true to create a language dependent folder else false.
    * @return the created folder.
    * @throws DuplicateReferenceNameException Thrown, if a folder with that name already exists.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link #unlock()}. An
    *                                 "instance released" error can be nonintuitive, because the
    *                                 user cannot know when a media store generation instance has
    *                                 been release. The purpose of this exception is to produce a
    *                                 more understandable message than "object reference not set to
    *                                 an instance of an object".
    * @throws LockException           Thrown, if the target folder could not be locked.
    */
   MediaFolder createMediaFolder(String name, Map<Language, String> localizedNames,
                                 boolean languageDependent)
         throws LockException, DuplicateReferenceNameException, ElementDeletedException;

   /**
    * Creates a new media object in this folder instance.
    *
    * @param name The name of the media
    * @param type the type of the media object
    * @return the created media object
    * @throws DuplicateReferenceNameException {@link de.galbevo.firstspirit.access.DuplicateReferenceNameException}
    * @throws LockException {@link de.galbevo.firstspirit.access.store.LockException}
    * @throws ElementDeletedException Thrown, if an attempt is made to call the object's
    *                                 {@link #getName()} method on an instance that has been released
    *                                 by {@link #unlock()}. An "instance released" error can be
    *                                 nonintuitive, because the user cannot know when a media
    *                                 store generation instance has been release. The purpose of
    *                                 this exception is to produce a more understandable message
    *                                 than "object reference not set to an instance of an object".
    */
   Media createMedia(String name, String filename, int type, boolean parseFile)
         throws DuplicateReferenceNameException, LockException, ElementDeletedException;

   /**
    * Creates a new media object in this folder instance.
    *
    * @param name The name of the media
    * @param type the type of the media object
    * @return the created media object
    * @throws DuplicateReferenceNameException {@link de.galbevo.firstspirit.access.DuplicateReferenceNameException}
    * @throws LockException                   {@link de.galbevo.firstspirit.access.store.LockException}
    * @throws ElementDeletedException Thrown, if an attempt is made to call the object's
    *                                 {@link #getName()} method on an instance that has been released
    *                                 by {@link #unlock()}. An "instance released" error can be
    *                                 nonintuitive, because the user cannot know when a media
    *                                 store generation instance has been release. The purpose of
    *                                 this exception is to produce a more understandable message
    *                                 than "object reference not set to an instance of an object".
    */
   Media createMedia(String name, String filename, int type, boolean parseFile, boolean languageDependent)
         throws LockException, DuplicateReferenceNameException, ElementDeletedException;

   /**
    * Creates a new media object in this folder instance.
    *
    * @param name The name of the media
    * @param type the type of the media object
    * @return the created media object
    * @throws LockException                   {@link de.galbevo.firstspirit.access.store.LockException}
    * @throws DuplicateReferenceNameException {@link de.galbevo.firstspirit.access.DuplicateReferenceNameException}
    * @throws ElementDeletedException Thrown, if an attempt is made to call the object's
    *                                 {@link #getName()} method on an instance that has been released
    *                                 by {@link #unlock()}. An "instance released" error can be
    *                                 nonintuitive, because the user cannot know when a media
    *                                 store generation instance has been release. The purpose of
    *                                 this exception is to produce a more understandable message
    *                                 than "object reference not set to an instance of an object".
    */
   Media createMedia(String name, String filename, int type, boolean parseFile,
                     Map<Language, String> localizedNames, boolean languageDependent)
         throws LockException, DuplicateReferenceNameException, ElementDeletedException;

   /**
    * Gets the name of the folder. <br><b>Note:</b> The name returned by this method is not the full
    * media path to this folder, but only the folder's own name. To get the full path of the folder
    * use {@link #getStoreElementPath()} instead.
    *
    * @return The name of the folder.
    * @see de.galbevo.firstspirit.access.store.StoreElement#getStoreElementPath()
    * @deprecated use {@link #getStoreElementPath()}
    */
   @Override
   @Deprecated
   String getName();

   /**
    * Builds a complete path to the stored data of this media folder.
    *
    * @param language   the language variant or null if data are language independent.
    * @return the built path
    */
   String getStoredUrl(Language language);
}
