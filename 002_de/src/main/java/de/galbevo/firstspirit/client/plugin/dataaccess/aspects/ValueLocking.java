package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.common.HideJavaDoc;

/**
 * (Optional) Allows to lock data items causing them to become editable.
 *
 * <p>
 * This default implementation of ValueLocking persists lock command to certain definitions. These definitions should
 * ensure to react accordingly. In some cases (e.g. composites, links) these requests are simply NOT handled silently.
 * </p>
 * <p>
 * Simply override ValueLock to provide your own implementation.
 * </p>
 *
 *
 * @param <D> type of data object
 */
public interface ValueLocking<D> {
  /**
   * Session aspect type reference to be used with {@link DataAccessSession#getAspect(SessionAspectType)}.
   */
  SessionAspectType<ValueLocking> TYPE = SessionAspectType.create(ValueLocking.class);

  /**
   * Determines if a value is locked
   *
   * @param value value to check
   * @return <code>true</code> if the value is locked
   */
  boolean isLocked(D value);

  /**
   * Sets the lock state
   *
   * @param value    value to (un)lock
   * @param lock      <code>true</code> if the value should be (un)locked
   * @throws ValueLockException is thrown if value can't be locked
   */
  void setLock(D value, boolean lock) throws ValueLockException;

  /**
   * Thrown if an item is open but should be locked for some reason.
   *
   <pre>
   *   try {
   *      iS.setLock(item, true);
   *   } catch (ValueLockException e) {
   *      message(TxtHelper.valueOf(e));
   *   }
   * </pre>
   */
  public class ValueLockException extends Exception {
    /**
     * Fixed serial version keeps serialized instances compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param cause or rather the reason why setLock fails.
     */
    @HideJavaDoc
    public ValueLockException(String cause) {
      // The string becomes the exception message, which callers show to the user, as in the
      // example above.
      super(cause);
    }
  }
}
