package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.templatestore.Template;

import java.util.Map;

/**
 * A PageFolder is the receptacle for Pages and/or sub folders. Attention: A Pagefolder can store a set of normal Pages <b>OR</b>
 * the same bunch of archive (pages) below a page, <b>NOT both!</b>
 */
public interface PageFolder extends IDProvider, StoreElementFolder {

   /**
    * The {@link de.galbevo.firstspirit.access.store.IDProvider.UidType UidType} of the {@link de.galbevo.firstspirit.access.store.IDProvider#getUidType()} method.
    */
   IDProvider.UidType UID_TYPE = IDProvider.UidType.PAGESTORE;

   /**
    * Creates a new page folder within this folder.
    *
    * @param name Name of the new page folder.
    * @return the new page folder.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link
    *                                 de.galbevo.firstspirit.access.store.StoreElement#unlock()}. An
    *                                 "instance released" error can be nonintuitive, because the
    *                                 user cannot know when a store generation instance has been
    *                                 release. The purpose of this exception is to produce a more
    *                                 understandable message than "object reference not set to an
    *                                 instance of an object".
    * @throws IllegalArgumentException If <tt>name</tt> is null.
    */
   PageFolder createPageFolder(String name) throws ElementDeletedException, LockException;

   /**
    * Creates a new page folder within this folder.
    *
    * @param name              Name of the new page folder.
    * @param languageDependent true, if this page is supposed to be language-dependent.
    * @return the new page folder.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link #unlock()}.
    *                                 An "instance released" error can be nonintuitive, because
    *                                 the user cannot know when a store generation instance has
    *                                 been release. The purpose of this exception is to produce
    *                                 a more understandable message than "object reference not set
    *                                 to an instance of an object".
    */
   PageFolder createPageFolder(String name, boolean languageDependent) throws ElementDeletedException, LockException, DuplicateReferenceNameException;

   /**
    * Creates a new page folder within this folder.
    *
    * @param name              Name of the new page folder.
    * @param localizedNames    the localized names.
    * @param languageDependent true, if this pagefolder is supposed to be language-dependent.
    * @return the new page folder.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link #unlock()}.
    *                                 An "instance released" error can be nonintuitive, because
    *                                 the user cannot know when a store generation instance has
    *                                 been release. The purpose of this exception is to produce
    *                                 a more understandable message than "object reference not set
    *                                 to an instance of an object".
    */
   PageFolder createPageFolder(String name, Map<Language, String> localizedNames, boolean languageDependent) throws ElementDeletedException, LockException, DuplicateReferenceNameException;

   /**
    * Creates a page below this folder.<br/> <b>Note:</b> If the template is not language
    * independent a new page is assigned to every language of the project.
    *
    * @param name            Name of the new page.
    * @param pageTemplate the template to use.
    * @return The new page.
    * @throws IllegalArgumentException if <tt>pageTemplate</tt> (or <tt>name</tt>) is <code>null</code>.
    * @throws ElementDeletedException         Thrown, if an attempt is made to call the object's
    *                                         {@link #getName()} method on an instance that has been
    *                                         released by {@link #unlock()}. An "instance released"
    *                                         error can be nonintuitive, because the user cannot
    *                                         know when a page store generation instance has been
    *                                         release. The purpose of this exception is to produce
    *                                         a more understandable message than "object reference
    *                                         not set to an instance of an object".
    */
   Page createPage(String name, Template pageTemplate) throws ElementDeletedException, LockException;

   /**
    * Creates a page or an archive page below this folder.<br/> <b>Note:</b> If the template is not
    * language independent a new page is assigned to every language of the project.
    *
    * @param name             Name of the new page.
    * @param pageTemplate the template to use.
    * @param archive    Should the new page represent an archived version or not.
    * @return The new page or archive page.
    * @throws IllegalArgumentException        if <tt>pageTemplate</tt> (or <tt>name</tt>) is <code>null</code>.
    * @throws ElementDeletedException         Thrown, if an attempt is made to call the object's
    *                                         {@link #getName()} method on an instance that has been
    *                                         released by {@link #unlock()}. An "instance released"
    *                                         error can be nonintuitive, because the user cannot
    *                                         know when a page store generation instance has been
    *                                         release. The purpose of this exception is to produce
    *                                         a more understandable message than "object reference
    *                                         not set to an instance of an object".
    */
   Page createPage(String name, Template pageTemplate, boolean archive) throws ElementDeletedException, LockException;

   /**
    * Creates a page or an archive page below this folder.<br/> <b>Note:</b> If the template is not
    * language independent a new page is assigned to every language of the project.
    *
    * @param name             Name of the new page.
    * @param pageTemplate the template to use.
    * @param archive    Should the new page represent an archived version or not.
    * @param localizedNames   the localized names.
    * @return The new page or archive page.
    * @throws IllegalArgumentException        if <tt>pageTemplate</tt> (or <tt>name</tt>) is <code>null</code>.
    * @throws ElementDeletedException         Thrown, if an attempt is made to call the object's
    *                                         {@link #getName()} method on an instance that has been
    *                                         released by {@link #unlock()}. An "instance released"
    *                                         error can be nonintuitive, because the user cannot
    *                                         know when a page store generation instance has been
    *                                         release. The purpose of this exception is to produce
    *                                         a more understandable message than "object reference
    *                                         not set to an instance of an object".
    */
   Page createPage(String name, Template pageTemplate, boolean archive, Map<Language, String> localizedNames) throws ElementDeletedException, LockException;

   /**
    * Gets the name of the folder. <br><b>Note:</b> The name returned by this method is not the full
    * page path to this folder, but only the folder's own name. To get the full path of the folder
    * use {@link #getStoreElementPath()} instead.
    *
    * @return The name of the folder.
    * @deprecated use {@link #getStoreElementPath()}
    */
   @Override
   @Deprecated
   String getName();

}
