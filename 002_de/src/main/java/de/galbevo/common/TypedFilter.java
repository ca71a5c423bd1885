package de.galbevo.common;

import de.galbevo.common.util.Filter;

/**
 * Accepts only instances of the given type for which accept also returns true; anything else maps
 * to null.
 */
public abstract class TypedFilter<T> implements Filter.TypedFilter<T>
{
  private static final long serialVersionUID = 1875019827409123127L;

  private final Class<T> _type;

  
  public TypedFilter(final Class<T> type)
  {
    // The check runs only when assertions are on; create() rejects null with an exception instead.
    assert (type != null) : "Must provide a valid type!";
    _type = type;
  }
  

  @Override
  public T filter(Object element)
  {
    // isInstance is false for null, so accept is never called with null and subclasses may
    // dereference the element.
    if (_type.isInstance(element))
    {
      final T t = _type.cast(element);
      if (accept(t))
      {
        return t;
      }
    }
    
    return null;
  }
  
  
  @Override
  public final Class<T> getType()
  {
    return _type;
  }


  public static <T> TypedFilter<T> create(Class<T> type)
  {
    if (type == null)
    {
      throw new IllegalArgumentException("Type must not be null!");
    }
    
    return new DefaultFilter<T>(type);
  }
  
  
  public static <T> TypedFilter<T> create(Class<T> type, final Filter<? super T> filter)
  {
    // The type is not checked for null here, unlike create(Class).
    return new CompoundFilter<T>(type, filter);
  }
  

  public static <T> TypedFilter<T> createExcludeFilter(Class<T> type, final Class<? extends T>... excludes)
  {
    return new ExcludeFilter<T>(type, excludes);
  }
  
  
  /**
   * Without any include types nothing is accepted.
   */
  public static <T> TypedFilter<T> createIncludeFilter(Class<T> type, final Class<? extends T>... includes)
  {
    // An empty or null include list returns the shared accept-nothing filter instead of an
    // IncludeFilter.
    if ((includes == null) || (includes.length == 0))
    {
      return (TypedFilter<T>) Filter.Util.acceptNothing();
    }

    return new IncludeFilter<T>(type, includes);
  }


  
  /**
   * Accepts elements assignable to one of the include types.
   */
  private static class IncludeFilter<T> extends de.galbevo.common.TypedFilter<T>
  {
    private static final long serialVersionUID = 0L;

    private final Class<? extends T>[] _includes;

    
    IncludeFilter(Class<T> type, final Class<? extends T>... includes)
    {
      super(type);
      // The array is kept as passed, not copied, so later changes by the caller affect the filter.
      _includes = includes;
    }


    @Override
    public boolean accept(T element)
    {
      for (Class<? extends T> include : _includes)
      {
        // Null entries are skipped; the match uses the element's runtime class, so subclasses of
        // an include type are accepted too.
        if ((include != null) && include.isAssignableFrom(element.getClass()))
        {
          return true;
        }
      }

      return false;
    }
  }


  /**
   * Rejects elements assignable to one of the exclude types.
   */
  private static class ExcludeFilter<T> extends de.galbevo.common.TypedFilter<T>
  {
    private static final long serialVersionUID = 0L;

    private final Class<? extends T>[] _exludes;

    
    ExcludeFilter(Class<T> type, final Class<? extends T>... exludes)
    {
      super(type);
      _exludes = exludes;
    }
    
    
    @Override
    public boolean accept(T element)
    {
      for (Class<? extends T> exclude : _exludes)
      {
        // Subclasses of an exclude type are rejected as well; an empty list accepts every element
        // of the type.
        if ((exclude != null) && exclude.isAssignableFrom(element.getClass()))
        {
          return false;
        }
      }
  
      return true;
    }

  }


  /**
   * Filter implementation with compound {@link #accept} 
   * implementation using another {@link Filter}.
   * 
   *
   * @param <T> the type parameter
   */
  private static class CompoundFilter<T> extends de.galbevo.common.TypedFilter<T> {
		
        /** Global statically defined serial version unique id. */
      private static final long serialVersionUID = 2083516360898907793L;
		/**
       * Compound <code>Filter</code> instance to do the work for us. 
       */
      private final Filter<? super T> _filter;
		
		/**
		 * Constructs a new instance.
		 * 
		 * @param filter the compound <code>Filter</code> instance to do 
		 *        the work for us.
		 */
		CompoundFilter(Class<T> type, Filter<? super T> filter) {
			super(type);
			_filter = filter;
		}
		
		/**
		 * Delegates filtering to the compound <code>Filter</code>.
		 * 
		 * @param t the current element instance, must not be null
		 * 
		 * @return whether the compound <code>Filter</code> accepts the element.
		 */
		public boolean accept(final T t) {
			return _filter.accept(t);
		}

	}
  
  
  /**
   * Filter implementation accepting every element of the type.
   * 
   *
   * @param <T> the type parameter
   */
  private static class DefaultFilter<T> extends de.galbevo.common.TypedFilter<T> {
		
        /** Global statically defined serial version unique id. */
      private static final long serialVersionUID = 0L;
		
		/**
		 * Constructs a new instance.
		 * 
		 * @param type the type of accepted elements.
		 */
		DefaultFilter(Class<T> type) {
			super(type);
		}
		
		/**
		 * Accepts every element.
		 * 
		 * @param t the current element instance, must not be null
		 * 
		 * @return always <code>true</code>.
		 */
		public boolean accept(final T t) {
			return true;
		}

	}
  
}
