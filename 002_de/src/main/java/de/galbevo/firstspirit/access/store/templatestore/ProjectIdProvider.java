package de.galbevo.firstspirit.access.store.templatestore;

/**
 * Provides the id of a FirstSpirit project and the name of the attribute which contains it.
 */
public interface ProjectIdProvider {

   /**
    * Returns the ID of the FirstSpirit project this provider belongs to.
    */
   long getProjectId();

   /**
    * Returns the name of the attribute which contains the ID of the
    * project this provider belongs to.
    */
   String getProjectIdAttributeName();

}
