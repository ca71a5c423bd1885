package de.galbevo.firstspirit.ui.common;

/**
 * The lock mediator interface implements a mediator between more than one lockable objects.
 * <p>
 * Usage: LockableObjects can be locked eg during a period where some unstored modifying work is done without
 * allowing another task to modify the object. 
 */
public interface LockMediator {
	
	/**
	 * Returns, whether the resource(s) are locked.
	 * 
	 * @return whether the resource(s) are locked.
	 */
	boolean isLocked();
	
	/**
	 * Locks or unlocks the object(s) this mediator is responsible for.
	 * 
	 * @param lock lock or unlock the object.
	 * @throws LockException throws an exception if an error occurs while locking or unlocking the objects.
	 */
	void setLock(boolean lock) throws LockException;
	
	/**
	 * An exception occurs if a problems happens during locking or unlocking of the objects.
	 */
	public static class LockException extends Exception {
		
		/**
		 * The exception is Serializable through Throwable, so it declares a fixed serial version.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Exception constructor
		 * @param cause underlying exception.
		 */
		public LockException(Throwable cause) {
			super(cause);
		}
	};
	
}
