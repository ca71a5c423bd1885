package de.galbevo.firstspirit.access.store;

import de.galbevo.common.util.Filter;

/**
 * Abstract class for filters that operate on {@link StoreElement}s.
 */
public abstract class StoreElementFilter implements Filter.TypedFilter<StoreElement> {
  private static final long serialVersionUID = -33468475019278L;

  /**
   * Impl always passes StoreElement.class here, so narrowing to a subtype happens in accept, not
   * in filter.
   */
  private final Class<StoreElement> _type;

  /**
   * Creates a filter for {@link StoreElement}s.
   */
  public StoreElementFilter() {
    this(StoreElement.class);
  }

  /**
   * Creates a filter for the given type.
   * @param type try to accept no other types than this (at least)
   */
  public StoreElementFilter(final Class<StoreElement> type) {
    // Checked only when assertions are enabled; otherwise a null type surfaces later as a
    // NullPointerException in filter.
    assert type != null : "Must provide a valid type!";
    _type = type;
  }

  /**
   * Returns null both for elements of the wrong type and for rejected ones. Callers cannot tell
   * these cases apart.
   */
  @Override
  public StoreElement filter(final Object element) {
    if (_type.isInstance(element)) {
      final StoreElement t = _type.cast(element);
      if (accept(t)) {
        return t;
      }
    }
    return null;
  }

  /**
   * For Impl instances this is StoreElement.class even when created for a subtype such as
   * create(Page.class).
   */
  @Override
  public Class<StoreElement> getType() {
    return _type;
  }

  /**
   * An {@link StoreElementFilter} that does not filter.
   */
  public static final StoreElementFilter ACCEPT_ALL = new StoreElementFilterImpl(Filter.Util.acceptAll(),StoreElement.class);

  /**
   * Creates a new filter for a specific type of {@link StoreElement}.
   * <br>Note: Returns {@link #ACCEPT_ALL} if type is {@link StoreElement}.class
   *
   * @param <T>   the expected type
   * @param type  the expected type's class
   * @return      the filter
   */
  @SuppressWarnings("unchecked")
  public static <T extends StoreElement> StoreElementFilter create(final Class<T> type) {
    // Reuses the shared instance; any other type gets a new filter each call.
    if( type == StoreElement.class ) {
      return ACCEPT_ALL;
    }
    return new StoreElementFilterImpl(Filter.Util.acceptAll(),type);
  }

  /**
   * Create a new filter for a specific type of {@link StoreElement} and with a specific {@link Filter}.
   *
   * @param type      the expected type's class
   * @param delegate  the filter
   * @param <T>       the expected type
   * @return          the filter
   */
  @SuppressWarnings("unchecked")
  public static <T extends StoreElement> StoreElementFilter create(final Class<T> type, final Filter<StoreElement> delegate) {
    return new StoreElementFilterImpl(delegate,type);
  }

  /**
   * Creates a new filter with a specific {@link Filter}.
   *
   * @return the filter
   * @param delegate filter
   */
  public static StoreElementFilter create(final Filter<StoreElement> delegate) {
    return new StoreElementFilterImpl(delegate,StoreElement.class);
  }


  /**
   * Accepts an element that is an instance of any listed type. Passing no types yields a filter
   * that accepts nothing.
   */
  public static StoreElementFilter on(final Class<? extends StoreElement>... types) {
    return new StoreElementFilterImpl(Filter.Util.acceptAll(),types);
  }

  public static <T> Filter.TypedFilter<T> createIncludeFilter(final Class<T> type, final Class<? extends T>... includes) {
    return de.galbevo.common.TypedFilter.createIncludeFilter(type,includes);
  }

  private static class StoreElementFilterImpl extends StoreElementFilter {
    private static final long serialVersionUID = 0x01L;

    private final Filter<StoreElement> _filter;
    private final Class<? extends StoreElement>[] _types;

    StoreElementFilterImpl(final Filter<StoreElement> delegate, final Class<? extends StoreElement>... types) {
      super(StoreElement.class);
      _filter = delegate;
      _types = types;
    }

    @Override
    public boolean accept(final StoreElement element) {
      // Each type is checked together with the delegate. The delegate runs at most once per
      // matching type, and the loop stops at the first success.
      for (final Class<? extends StoreElement> clazz : _types) {
        if (clazz.isInstance(element) && _filter.accept(element)) {
          return true;
        }
      }
      return false;

    }
  }

}
