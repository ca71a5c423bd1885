package de.galbevo.common;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A {@link WeakReference} that additionally keeps a hard reference to its
 * referent, so it can be used wherever a reference object is expected
 * but the referent must not be collected.
 *
 * @param <T> The type of the Reference.
 */
public class HardReference<T> extends WeakReference<T> {

  /** Holds the hard reference. */
  private T _referent;

  public HardReference(final T referent) {
    // The referent stays strongly reachable through _referent for as long as this reference is, so
    // the collector never clears or enqueues it on its own.
    super(referent);
    _referent = referent;
  }

  public HardReference(final T referent, final ReferenceQueue<? super T> q) {
    super(referent, q);
    _referent = referent;
  }

  /**
   * Gets the hard reference.
   * @return the hard reference.
   */
  @Override
  public T get() {
    return _referent;
  }

  /**
   * Clears the reference.
   */
  @Override
  public void clear() {
    // Drops both the weak and the strong reference. Only after that can the referent be collected.
    super.clear();
    _referent = null;
  }
}
