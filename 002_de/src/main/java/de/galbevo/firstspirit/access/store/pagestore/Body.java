package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.Template;

/**
 * Body is an abstract representation of sections.
 */
public interface Body extends IDProvider {
   /**
    * Returns the body name that is unique within its parent page; getBodyByName on the page
    * matches this name case-sensitively.
    */
   @Override
   String getName();

   /**
    * Sets the new name to the <code>Body</code> which has to be unique within its parent page.
    *
    * @param name The new name
    * @throws IllegalArgumentException If <code>null</code> or empty name is given.
    * @throws LockException Thrown, if the target object could not be locked.
    */
   @SuppressWarnings ({"UnusedDeclaration", "unused"})
   void setName(String name) throws LockException;

   /**
    * Checks if this body is hidden.
    *
    * @return If <code>true</code> this body should not be shown to the user.
    */
   @SuppressWarnings ({"UnusedDeclaration", "unused"})
   boolean isHidden();

   /**
    * Sets the hidden property.
    *
    * @param hidden If <code>true</code> this body is not shown to the user.
    * @throws LockException Thrown, if the target object could not be locked.
    */
   @SuppressWarnings ({"UnusedDeclaration", "unused"})
   void setHidden(boolean hidden) throws LockException;

   /**
    * Creates a new <code>Section</code> instance in this body.
    *
    * @param name     the name of the section.
    * @param template the template the section conforms to
    * @throws IllegalArgumentException    If the <code>name</code> or <code>template</code> is
    *                                     <code>null</code> or empty, or the <code>template</code>
    *                                     does not match with the container (e.g. a
    *                                     {@link de.galbevo.firstspirit.access.store.templatestore.TableTemplate} is
    *                                     given, but the section is created in a normal
    *                                     {@link Body}).
    * @throws LockException Thrown, if the target folder could not be locked.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link
    *                                 de.galbevo.firstspirit.access.store.StoreElement#unlock()}. An "instance released"
    *                                 error can be nonintuitive, because the user cannot know when a
    *                                 store generation instance has been release. The purpose of
    *                                 this exception is to produce a more understandable message
    *                                 than "object reference not set to an instance of an object".
    */
   Section createSection(String name, Template template)
         throws IllegalArgumentException, LockException, ElementDeletedException;

   /**
    * Creates a new reference section to the given section.
    *
    * @param name    The name of the new section
    * @param section A section to create a reference to
    * @throws LockException Thrown, if the target folder could not be locked.
    * @throws ElementDeletedException Thrown, if an attempt is made to call this method on an
    *                                 instance that has been release by {@link
    *                                 de.galbevo.firstspirit.access.store.StoreElement#unlock()}. An "instance released"
    *                                 error can be nonintuitive, because the user cannot know when a
    *                                 store generation instance has been release. The purpose of
    *                                 this exception is to produce a more understandable message
    *                                 than "object reference not set to an instance of an object".
    */
   SectionReference createSectionReference(String name, Section section) throws LockException, ElementDeletedException;
}
