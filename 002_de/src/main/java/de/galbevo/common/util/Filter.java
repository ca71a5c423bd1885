package de.galbevo.common.util;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.StringUtil;

import java.io.Serializable;
import java.util.Collection;

/**
 * This interface can be used by components as callback to filter casually.
 *
 */
public interface Filter<T> extends Serializable {

  /**
   * This method will be called by the component to determine whether the given element should be accepted or not.
   *
   * @param element The element to be evaluated.
   * @return Returns <code>true</code> to accept the given element for further processing, <code>false</code> otherwise.
   */
  boolean accept(T element);

  /**
   * A utility class providing a collection of filters.
   */
  final class Util {
    /**
     * Holds only static factory methods and is never instantiated.
     */
    private Util() {
    }

    /**
     * Creates a compound {@link Filter} that only accepts elements if all provided components do.
     * <br>The filters are processed <em>sequentially</em> in the given order.
     * <br>If the <code>filter</code> parameter is empty the created filter accepts every element.
     *
     * @param f A list of filter to combine.
     * @param <T> The type of elements the created filter <em>should</em> filter.
     *
     * @return Returns the newly created filter.
     */
    public static <T> Filter<T> and(Filter<T>... f) {
      // The varargs array is stored as passed, not copied, so later writes to that array change
      // the created filter.
      return new AndFilter<T>(f);
    }

    /**
     * Creates a compound {@link Filter} that only accepts elements if all provided components do.
     * <br>The filters are processed <em>sequentially</em> in iteration order.
     * <br>If the <code>filter</code> parameter is empty the created filter accepts every element.
     *
     * @param f A collection of filters to combine.
     * @param <T> The type of elements the created filter <em>should</em> filter.
     *
     * @return Returns the newly created filter.
     */
    public static <T> Filter<T> and(Collection<Filter<T>> f) {
      // The collection is copied into an array at creation, so later changes to the collection do
      // not affect the filter.
      return new AndFilter<T>(f);
    }

    /**
     * Creates a compound {@link Filter} that accepts an element if at least one of the given filters accepts it.
     * <br>The filters are processed <em>sequentially</em> in the given order until one of them accepts.
     * <br>If the <code>filter</code> parameter is empty the created filter declines every element.
     *
     * @param f The filter to combine.
     * @param <T> The type of elements the created filter <em>should</em> filter.
     *
     * @return Returns the newly created filter.
     */
    public static <T> Filter<T> or(Filter<T>... f) {
      return new OrFilter<T>(f);
    }

    /**
     * Creates a compound {@link Filter} that accepts an element if at least one of the given filters accepts it.
     * <br>The filters are processed <em>sequentially</em> in iteration order until one of them accepts.
     * <br>If the <code>filter</code> parameter is empty the created filter declines every element.
     *
     * @param f The filters to combine.
     * @param <T> The type of elements the created filter <em>should</em> filter.
     *
     * @return Returns the newly created filter.
     */
    public static <T> Filter<T> or(Collection<Filter<T>> f) {
      return new OrFilter<T>(f);
    }

    /**
     * Creates a new {@link Filter} that is the logical inverse result of a given one.
     * <br>If a call to {@link Filter#accept(Object)} of the inverting filter yielded <code>true</code> a call to the
     * inverted filter would return <code>false</code>.
     *
     * @param f The filter to invert.
     * @param <T> The type of elements the created filter <em>should</em> filter.
     *
     * @return Returns the newly created filter.
     */
    public static <T> Filter<T> not(Filter<T> f) {
      return new NotFilter<T>(f);
    }

    /**
     * Creates a new {@link Filter} that is the logical result of a material conditional filter.
     * <br>Always accepts elements unless the <code>condition</code> accepts <strong>and</strong> the <code>implication</code> declines an element.
     *
     * @param condition The condition filter.
     * @param implication The implying filter.
     * @param <T> The type of elements the created filter <em>should</em> filter.
     *
     * @return Returns the newly created filter.
     */
    public static <T> Filter<T> implies(Filter<T> condition, Filter<T> implication) {
      // The implication is evaluated only for elements the condition accepts.
      return new ImpliesFilter<T>(condition, implication);
    }

    /**
     * Fills <code>target</code> with all elements of <code>source</code> that are accepted by the given <code>filter</code>.
     *
     * @param source The collection filter.
     * @param filter The filter to be applied.
     * @param target The collection to be filled.
     * @param <T> The type of elements.
     * @param <C> The type of the target collection.
     *
     * @return Returns <code>target</code> for chaining calls.
     */
    public static <T, C extends Collection<T>> C doFilter(Collection<T> source, Filter<T> filter, C target) {
      // Accepted elements are added in the iteration order of source, and target must support add.
      for (T t : source) {
        if (filter.accept(t)) {
          target.add(t);
        }
      }

      return target;
    }

    /**
     * Creates and returns a filter that accepts only the given value.
     * <br>If the <code>value</code> is <code>null</code> the returned filter accepts only <code>null</code>.
     *
     * @param value The one and only value get accepted.
     * @param <T> The type of the elements to be filtered.
     *
     * @return Returns the filter to accept the given value as {@link NullFilter} or any other {@link Filter}.
     */
    public static <T> Filter<T> equal(T value) {
      // Null goes to NullFilter because EqualFilter calls equals on the stored value, which
      // therefore must never be null.
      if (value == null) {
        // The unchecked cast holds because the shared instance's accept works on any Object.
        return (Filter<T>)NullFilter.INSTANCE;
      }

      return new EqualFilter<T>(value);
    }

    /**
     * Returns a filter accepting any input.
     *
     * @param <T> The type of the filtered elements.
     *
     * @return Returns a filter instance.
     */
    public static <T> Filter<T> acceptAll() {
      return (Filter<T>)AllFilter.INSTANCE;
    }

    /**
     * Returns a filter declining all elements.
     *
     * @param <T> The type of the filtered elements.
     *
     * @return Returns a filter instance.
     */
    public static <T> Filter<T> acceptNothing() {
      return (Filter<T>)NoneFilter.INSTANCE;
    }

    /**
     * Returns a filter accepting non-<code>null</code> values.
     *
     * @param <T> The type of the filtered elements.
     *
     * @return Returns a filter instance.
     */
    public static <T> Filter<T> notNull() {
      return (Filter<T>)NotNullFilter.INSTANCE;
    }

    /**
     * Stateless single instance. readResolve returns INSTANCE, so deserialization never yields a
     * second object.
     */
    private static final class AllFilter implements Filter<Object> {
      private static final long serialVersionUID = 0L;

      static final Filter<Object> INSTANCE = new AllFilter();

      @Override
      public boolean accept(Object element) {
        return true;
      }

      private Object readResolve() {
        return INSTANCE;
      }
    }

    private static final class NoneFilter implements Filter<Object> {
      private static final long serialVersionUID = 0L;

      static final Filter<Object> INSTANCE = new NoneFilter();

      @Override
      public boolean accept(Object element) {
        return false;
      }

      private Object readResolve() {
        return INSTANCE;
      }
    }

    private static final class NotNullFilter implements Filter<Object> {
      private static final long serialVersionUID = 0L;

      static final Filter<Object> INSTANCE = new NotNullFilter();

      @Override
      public boolean accept(Object element) {
        return element != null;
      }

      private Object readResolve() {
        return INSTANCE;
      }
    }

    private static final class NullFilter implements Filter<Object> {
      private static final long serialVersionUID = 0L;

      static final Filter<Object> INSTANCE = new NullFilter();

      @Override
      public boolean accept(Object element) {
        return element == null;
      }

      private Object readResolve() {
        return INSTANCE;
      }
    }
  }

  /**
   * Base class of filters combining a list of filters.
   *
   * @param <T> The type of elements the created filter <em>should</em> filter.
   */
  static abstract class CombinedFilter<T> implements Filter<T> {
    private static final long serialVersionUID = 0L;
    @HideJavaDoc
    final Filter<T>[] _filter;

    /**
     * The array is kept by reference, as handed over by the varargs factories.
     */
    CombinedFilter(Filter<T>[] filter) {
      this._filter = filter;
    }

    @SuppressWarnings("unchecked")
    CombinedFilter(Collection<Filter<T>> filter) {
      // A copy is made here. The cast is unchecked because a generic array cannot be created
      // directly.
      this(filter.toArray(new Filter[filter.size()]));
    }
  }

  final class AndFilter<T> extends CombinedFilter<T> {
    private static final long serialVersionUID = 0L;

    AndFilter(Filter<T>[] filter) {
      super(filter);
    }

    AndFilter(Collection<Filter<T>> filter) {
      super(filter);
    }

    @Override
    public boolean accept(T element) {
      // Stops at the first declining filter, so later filters are not evaluated. An empty array
      // accepts every element.
      for (Filter<T> filter : _filter) {
        if (!filter.accept(element)) {
          return false;
        }
      }

      return true;
    }

    /**
     * @return Returns the string representation of this filter in format <code>"(filters[0] AND filters[1...])"</code>.
     */
    @Override
    public String toString() {
      // Example: filters a, b and c give "(a AND b AND c)".
      return '(' + StringUtil.toStringWithDelimiter(" AND ", _filter) + ')';
    }
  }

  final class OrFilter<T> extends CombinedFilter<T> {
    private static final long serialVersionUID = 0L;

    OrFilter(Filter<T>[] filter) {
      super(filter);
    }

    OrFilter(Collection<Filter<T>> filter) {
      super(filter);
    }

    @Override
    public boolean accept(T element) {
      // Stops at the first accepting filter. An empty array declines every element.
      for (Filter<T> filter : _filter) {
        if (filter.accept(element)) {
          return true;
        }
      }

      return false;
    }

    /**
     * @return Returns the string representation of this filter in format <code>"(filters[0] OR filters[1...])"</code>.
     */
    @Override
    public String toString() {
      return '(' + StringUtil.toStringWithDelimiter(" OR ", _filter) + ')';
    }
  }

  final class NotFilter<T> implements Filter<T> {
    private static final long serialVersionUID = 0L;
    private final Filter<T> _filter;

    NotFilter(Filter<T> filter) {
      this._filter = filter;
    }

    @Override
    public boolean accept(T element) {
      return !_filter.accept(element);
    }

    /**
     * @return Returns the string representation of this filter in format <code>"NOT filter"</code>.
     */
    @Override
    public String toString() {
      // Nested filters keep their own parentheses, e.g. "NOT (a OR b)".
      return "NOT " + _filter;
    }
  }

  /**
   * This filter implements a material conditional operator.<br>
   * <table cellpadding="1" cellspacing="1">
   * <tr><td colspan="2" align="center" bgcolor="lightgrey">Material Conditional</td><tr>
   * <tr bgcolor="lightgrey"><td><i>condition</i></td><td><i>implication</i></td><td>result</td</tr>
   * <tr><td>false</td><td>false</td><td>true</td></tr>
   * <tr><td>false</td><td>true</td><td>true</td></tr>
   * <tr><td>true</td><td>false</td><td>false</td></tr>
   * <tr><td>true</td><td>true</td><td>true</td></tr>
   * </table>
   *
   * @param <T> The type of elements the created filter <em>should</em> filter.
   */
  final class ImpliesFilter<T> implements Filter<T> {
    private static final long serialVersionUID = 0L;
    private final Filter<T> _condition, _implication;

    ImpliesFilter(Filter<T> condition, Filter<T> implication) {
      this._condition = condition;
      this._implication = implication;
    }

    @Override
    public boolean accept(T element) {
      // Short-circuits, so the implication is never called when the condition declines.
      return !_condition.accept(element) || _implication.accept(element);
    }
  }

  final class EqualFilter<T> implements Filter<T> {
    private static final long serialVersionUID = 0L;
    private final T _compareValue;

    EqualFilter(T compareValue) {
      this._compareValue = compareValue;
    }

    @Override
    public boolean accept(T element) {
      // The stored value's equals decides the result, not the element's. Because the stored value
      // is never null, a null element is simply declined.
      return _compareValue.equals(element);
    }
  }

  /**
   * This interface extends {@link Filter}with the ability to return the used filter type.<br>
   * Usually a {@link TypedFilter} is assigned to a given data type. Hence it is capable of returning this type.<br>
   * Furthermore it is eligible to fix "raw" to "typed" data.
   *
   * @param <T> The type of values.
   *
   * @see Filter
   */
  interface TypedFilter<T> extends Filter<T> {
    /**
     * Returns the class object of the type of element this filter is applied to.
     *
     * @return Returns the class object of the type of element this filter is applied to.
     */
    Class<T> getType();

    /**
     * Checks the given <code>value</code> for type correctness and returns the fixed value as <code>T</code>.
     *
     * @param value The value to be checked.
     *
     * @return Returns the typed value.
     *
     * @throws IllegalArgumentException Is thrown on incompatible data types of <code>value</code>.
     * @throws NullPointerException Is thrown on <code>null</code> values (the <code>value</code> parameter itself).
     */
    T filter(Object value);
  }
}
