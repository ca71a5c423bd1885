package de.galbevo.firstspirit.access.store.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Referenceable;

/**
 * Basis-Interface for binary data (files, pictures, etc.). A Media instance can hold multiple files
 * (localized). A file can have a different MIME type (depending on the localization). All files
 * share the same media name (even if different filenames will be used) and the same MIME type
 * category.
 */
public interface Media extends Referenceable, PackagePoolItem {
   /**
    * Constant for a {@link File}.
    */
   int FILE = 0;

   /**
    * Constant for a {@link Picture}.
    */
   int PICTURE = 1;

   /**
    * The {@link de.galbevo.firstspirit.access.store.IDProvider.UidType UidType} of the {@link de.galbevo.firstspirit.access.store.IDProvider#getUidType()} method.
    */
   IDProvider.UidType UID_TYPE = IDProvider.UidType.MEDIASTORE_LEAF;

   /**
    * Gets the type of the referenced media data. It can be a {@link #FILE} or a {@link #PICTURE}.
    *
    * @return The type of the referenced media data
    */
   int getType();

   /**
    * Gets the media name of the media.<br> Note: The <tt>name</tt> is furthermore equivalent to the
    * complete media path.
    *
    * @return An string with the media name
    * @deprecated use {@link #getStoreElementPath()}
    */
   @Override
   @Deprecated
   String getName();

   /**
    * Gets the language dependency status. <b>This method is not approved for
    * performance sensitive use cases.</b>
    *
    * @return true, if the media is language dependent
    */
   boolean isLanguageDependent();

   /**
    * Sets the language independency of the current media object.
    * <p/>
    * Note, that all previous created multiple or single media datas will be dissociated!
    */
   void makeLanguageIndependent(Language language);

   /**
    * Assigns the object to the given languages if it is language independent.
    * If no languages are given, nothing happens.
    *
    * @param languages languages the object should be assigned to
    */
   void makeLanguageDependent(Language... languages);

   /**
    * Gets name of the file object. This is the name which has been assigned at
    * creation. The filename is not automatically identical to the {@link #getName()} of the media.
    *
    * @return The filename
    */
   String getFilename();

   /**
    * Sets a new filename of the file object.
    * <p/>
    * Note that the file object should be locked.
    *
    * @param filename A valid filename (incl. extension)
    */
   @SuppressWarnings ({"UnusedDeclaration"})
   void setFilename(String filename);

   /**
    * Tests whether a file should be interpreted as a parsable file. Binary files or pictures will
    * not be parsed in any case.
    * <p/>
    * <b>Returns <tt>false</tt> for every media element with a subtype of "picture".</b>
    *
    * @return <code>true</code> for a parsable file
    * @see #setParseFile
    */
   boolean getParseFile();

   /**
    * Sets a parsing flag for the media. This flag simulates, that a file can be parsed like a
    * <code>TemplateDocument</code>. This means, that control tags such as <code>$IMPORT(...)$</code>
    * etc. can be used in this binary, and will be processed accordingly.
    * <p/>
    * Note, that once the control tags has been parsed, they will no longer be accessible in the
    * file object. The tags have to be placed back if the object should be {@link #getParseFile()}
    * again.<br/> This method <b>does nothing</b> if {@link #getMediaContent(Language)} does not
    * return a valid {@link File} or {@link Picture} object, which means that no file for the given
    * <code>language</code> is associated with this media element.
    *
    * @param parse <tt>true</tt> to parse as a template file, <tt>false</tt> to not parse
    * @see #getParseFile()
    */
   void setParseFile(boolean parse);

   /**
    * Returns a {@link File} or a {@link Picture} in the desired <code>language</code>.
    * <p/>
    * This method may return <tt>null</tt> depending on the type of the given media element: <ul>
    * <li>For a {@link #getParseFile() parsable} media element a <tt>null</tt> is returned, as it
    * does not support multiple files.</li> <li>If the given media element is <b>language
    * independent</b>, <tt>null</tt> is returned, as the file can be accessed using
    * {@link #getType()}.</li> </ul>
    *
    * @param language The requested language
    * @return A {@link Media#getType() media type}
    */
   Object getMediaContent(Language language);

   /**
    * Returns a {@link Picture} in the desired <code>language</code>.
    *
    * @param language The requested language
    * @return A {@link Picture}
    */
   Picture getPicture(Language language);

   /**
    * Return a {@link File} in the desired <code>language</code>.
    *
    * @param language The requested language
    * @return A {@link File}
    */
   File getFile(Language language);

   /**
    * Saves the current object with all currently changes in the store, without unlocking it
    *
    * @see #unlock()
    */
   @Override
   void save();

   /**
    * Returns the UID type of this media element; the shown constant UID_TYPE for media is
    * MEDIASTORE_LEAF, while media folders use MEDIASTORE_FOLDER, so callers resolving elements by
    * UID must pass the matching type for the element kind.
    */
   @Override
   IDProvider.UidType getUidType();

   /**
    * Builds a complete path to the stored data of this media element (e.g. http://localhost:8000/download/mediastore/folder1/folder2/image.jpg).
    * <p>
    * <b>Example:</b>
    * <code>
    *     <pre>
    *     // how the filename is stored in the media store, including the path and everything
    *     // example:
    *     // elementMedia.getStoreElementPath() = "/media/folder1/folder2"
    *     // elementMedia.getFilename() = "image.jpg"
    *     public String get_storedUrl(ScriptableElement elementMedia, Language lang, Resolution resolution){
    *         return elementMedia.getStoredUrl(lang, resolution); // download/media/folder1/folder2/image.jpg
    *     }
    *
    *     // how the filename has to be stored in the database in order to retrieve the name again and therefore the file from the filesystem
    *     // example:
    *     // elementMedia.getStoreElementPath() = "/media/file1"
    *     // elementMedia.getFilename() = "image.jpg"
    *     public String get_databaseUrl(ScriptableElement elementMedia, Language lang, Resolution resolution){
    *         // elementMedia.getStoredUrl(...)                                   -> download/media/file1/image.jpg
    *         // (elementMedia.getStoredUrl(...).split("/download"))              -> ["", "/media/file1/image.jpg"]
    *         // (elementMedia.getStoredUrl(...).split("/download"))[1]           -> "/media/file1/image.jpg"
    *         // (elementMedia.getStoredUrl(...).split("/download"))[1].replace(elementMedia.getFilename(),"").substring(1) -> "media/file1" <- this is what has to be store in the database
    *         return(elementMedia.getStoredUrl(lang, resolution).split("/download"))[1].replace(elementMedia.getFilename(),"").substring(1);
    *     }
    *     </pre>
    * </code>
    * </p>
    * <p>
    *    <b>Caution:</b> the filename is not the complete path! If media element is not stored in base folder you miss
    *    the rest of the path! use {@link #getStoredUrl(Language, Resolution)} to retrieve the complete url!
    * </p>
    *
    * @param language   the language variant or null if data are language independent. (Collects the file of the given language)
    * @param resolution the picture resolution or null if data are not a picture. (Collects the image of the given resolution)
    * @return the built path
    * @throws IllegalStateException if resolution isn't defined but access is picture
    * @throws IllegalArgumentException if given language or resolution has not been found
    */
   String getStoredUrl(Language language, Resolution resolution);
}
