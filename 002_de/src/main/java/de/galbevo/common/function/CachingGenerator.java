package de.galbevo.common.function;

import de.galbevo.common.util.CacheType;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Generator that asks its delegate once and then keeps handing out the same value.
 * With a weak or soft {@link CacheType} the value may be dropped and is then asked for again;
 * {@link CacheType#BYPASS} asks the delegate every time.
 *
 * @param <R> result type
 */
public final class CachingGenerator<R> implements Generator<R> {

  private final Generator<R> _delegate;
  private final CacheType _cacheType;
  /**
   * Volatile and written after _value, so a thread that reads true also sees the value.
   */
  private volatile boolean _generated;
  /**
   * In HARD mode a null from the delegate is cached like any other value.
   */
  private R _value;
  private volatile Reference<R> _reference;

  private CachingGenerator(final Generator<R> delegate) {
    this(delegate, CacheType.HARD);
  }

  private CachingGenerator(final Generator<R> delegate, final CacheType cacheType) {
    _delegate = delegate;
    _cacheType = cacheType;
  }

  @Override
  public R invoke() {
    // Any other type, HARD included, falls through to the cache-once path.
    switch (_cacheType) {
      case BYPASS:
        return _delegate.invoke();
      case WEAK:
      case SOFT:
        return invokeReferenced();
      default:
        break;
    }
    // Checked again under the lock so concurrent callers ask the delegate only once.
    if (!_generated) {
      synchronized (this) {
        if (!_generated) {
          _value = _delegate.invoke();
          _generated = true;
        }
      }
    }
    return _value;
  }

  private R invokeReferenced() {
    // Read once into a local, so a concurrent replacement of _reference cannot change what is
    // checked.
    Reference<R> reference = _reference;
    // Holding the value in a local keeps it reachable until it is returned, even if the reference
    // is cleared.
    R value = reference != null ? reference.get() : null;
    // A null result is never cached here, so a delegate returning null is asked on every call.
    if (value == null) {
      synchronized (this) {
        reference = _reference;
        value = reference != null ? reference.get() : null;
        if (value == null) {
          value = _delegate.invoke();
          _reference = _cacheType == CacheType.WEAK ? new WeakReference<R>(value) : new SoftReference<R>(value);
        }
      }
    }
    return value;
  }

  public static final class Factory {

    private Factory() {
    }

    public static <R> Generator<R> create(final Generator<R> delegate) {
      return new CachingGenerator<R>(delegate);
    }

    public static <R> Generator<R> create(final Generator<R> delegate, final CacheType cacheType) {
      return new CachingGenerator<R>(delegate, cacheType);
    }
  }
}
