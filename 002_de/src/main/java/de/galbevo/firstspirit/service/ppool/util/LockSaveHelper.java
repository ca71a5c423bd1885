package de.galbevo.firstspirit.service.ppool.util;

/**
 * Helper class for checking if a node needs to be locked and/or saved prior to an operation.
 *
 *
 */
public class LockSaveHelper
{
   private final LockSaveType _needLock;
   private final LockSaveType _needSave;

   /**
    * Both values are stored as given; null is not checked.
    */
   public LockSaveHelper(final LockSaveType needLock, final LockSaveType needSave)
   {
      _needLock = needLock;
      _needSave = needSave;
   }

   /**
    * @return how a node needs to be locked prior to an operation
    */
   public LockSaveType needLock()
   {
      return _needLock;
   }

   /**
    * @return how a node needs to be saved during or at the end of an operation
    */
   public LockSaveType needSave()
   {
      return _needSave;
   }
}
