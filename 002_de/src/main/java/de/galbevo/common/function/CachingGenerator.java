package de.galbevo.common.function;

/**
 * Generator that asks its delegate once and then keeps handing out the same value.
 *
 * @param <R> result type
 */
public final class CachingGenerator<R> implements Generator<R> {

  private final Generator<R> _delegate;
  private volatile boolean _generated;
  private R _value;

  private CachingGenerator(final Generator<R> delegate) {
    _delegate = delegate;
  }

  @Override
  public R invoke() {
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

  public static final class Factory {

    private Factory() {
    }

    public static <R> Generator<R> create(final Generator<R> delegate) {
      return new CachingGenerator<R>(delegate);
    }
  }
}
