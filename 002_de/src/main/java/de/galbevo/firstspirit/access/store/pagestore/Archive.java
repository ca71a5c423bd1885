package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Archive of a page.
 */
public interface Archive extends StoreElement {
   /**
    * Gets the timestamp.
    *
    * @return The timestamp, when the page has been archived. It is a timestamp with millisecond
    * precision.
    */
   long getTime();

   /**
    * Sets the timestamp.
    *
    * @param time Timestamp in milliseconds
    */
   @SuppressWarnings ({"UnusedDeclaration"})
   void setTime(long time);

   /**
    * Gets the comment.
    *
    * @return The comment for the archived pages.
    */
   String getComment();

   /**
    * Sets the comment.
    *
    * @param comment The comment for the archivet page
    */
   void setComment(String comment);

   /**
    * Gets the archive version.
    *
    * @return The version name
    */
   String getArchiveVersion();

   /**
    * Sets the archive version name.
    *
    * @param archiveVersion The archive version
    */
   @SuppressWarnings ({"UnusedDeclaration"})
   void setArchiveVersion(String archiveVersion);

   /**
    * @return <tt>true</tt>, if this reflects the current state of the page, <tt>false</tt> otherwise
    */
   boolean isCurrent();
}
