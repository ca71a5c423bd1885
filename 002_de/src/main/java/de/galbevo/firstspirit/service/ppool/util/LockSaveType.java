package de.galbevo.firstspirit.service.ppool.util;

/**
 * Defines how a (sub-)node of an operation needs to locked or saved.
 *
 *
 */
public enum LockSaveType
{
   /**
    * Locks/saves the parent node and all of its children
    */
   RECURSIVE,

   /**
    * Locks/saves only the parent node, but does not propagate to the children
    */
   NON_RECURSIVE
}
