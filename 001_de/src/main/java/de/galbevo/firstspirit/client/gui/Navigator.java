package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.event.ValueChangeNotifier;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Filter;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Provides the functionality to find an element above and below another element,
 * effectively allowing to switch to the previous and next elements in a current selection.
 * Additionally, it allows to navigate in a limited paged view on top of all elements.<br>
 * <br>
 * The providers added with the {@link #addProviders(List)}-method will be iterated
 * in ascending order, and merged into one super set. Elements stored in the navigator
 * will be sorted using the compareTo-method of {@link Comparable}. This will also set
 * the sort order of the returned values.<br>
 * <br>
 * User interface elements can use this to implement focus- and selection-logic using the
 * {@link Selector}-interface to define which item to return.<br>
 * Without parameters, {@link #next(Enum)} and {@link #previous(Enum)} can be used,
 * which will call the current {@link Selector} and use its result as parameter for the
 * respective overloads. This methods will return {@code null}, if there was no selector set.<br>
 * <br>
 * UI Components can listen to value changes to update themselves.
 */
@SuppressWarnings("UnusedDeclaration")
public interface Navigator<S extends Enum<S>, E extends Comparable<? super E>> extends ValueChangeNotifier {

    /** @see de.galbevo.common.event.ValueChangeNotifier */
    String PAGESIZE_EVENT = "pagesize";

    /** @see de.galbevo.common.event.ValueChangeNotifier */
    String ELEMENT_EVENT = "element";

    /** @see de.galbevo.common.event.ValueChangeNotifier */
    String FILTER_EVENT = "filter";

    /**
     * Returns a view on top of the navigator. The underlying data structure can only be
     * changed by calling {@link #addProviders(List)}, but other navigator operations will
     * delegate to the yielded view, until it is removed from stack.
     *
     * @param filter optional filter to match the elements
     * @return the view generated for the given filter
     */
    Navigator<S, E> getView(Filter<E> filter);

    /**
     * Sets a view-specific filter when acting as a (temporary) view.
     */
    void setFilter(Filter<E> filter);

    /**
     * Adds providers usually with earlier providers as more important elements,
     * as iterated in ascending order. If successful, a property change event
     * will be fired.
     *
     * @param providers list of providers delivering additional elements.
     */
    void addProviders(List<ElementProvider<E>> providers);

    /**
     * Gets the next or previous element in the global data set (all providers), ignoring
     * previously set {@link Filter}s, pages and view, but respecting the current sort order.
     * If neither the given element nor the next element have a provider
     * (respectively the filter does not match (if set)), the given element will
     * be returned. If element is null, an arbitrary member of the set will be returned.
     *
     * @param element for which the next matching element is to be found.
     * @param forward true for the next, false for the previous element.
     * @return the next matching element as seen by the given provider, or the element itself.
     */
    E unfilteredNeighbour(E element, boolean forward);

    /**
     * Sets a selector to the navigator. Must be set to use the non-parameterized forms of
     * {@link Navigator#next(Enum)} and {@link Navigator#previous(Enum)}.
     *
     * @param selector defining the method used to select the {@code source} and {@code target} objects,
     *                 used in a call to {@link Selector#select(Object, Enum)}. {@code null} is allowed to remove a selector.
     */
    void setSelector(Selector<S, E> selector);

    /**
     * Calls the {@link Selector} and sets the target and source objects according
     * to the result. Requires the selector to be set. In case the given element was {@code null}
     * or empty, an arbitrary head element of the selected type is used.
     *
     * @param type used by the selector to choose a control element.
     * @return the same value passed into target.
     */
    E select(Object target, S type);

    /**
     * Sets the page size and resets the page to 0. Must be at least 1.
     *
     * @param entries per page, must be positive.
     */
    void setPageSize(int entries);

    /**
     * Returns the active page size set with {@link #setPageSize(int)}. The method does not
     * respect the page manipulation done with calls to page access methods.
     *
     * @return a number indicating the page size or < 1 in case no size is set.
     */
    int getPageSize();

    /**
     * The current direction defines the direction of sorting used in the total view .
     *
     * @param number zero-based page number.
     * @return a page containing up to {@link #getPageSize()} elements from the view.
     */
    Page<E> getPage(int number);

    /**
     * Returns the first or last page according to the type given.
     *
     * @param type the control element used to determine the direction for retrieval of the page.
     */
    Page<E> getPage(S type);

    /**
     * Gets the number of the containing page, or -1 if element could not be found.
     *
     * @param element used as an identifier for the page.
     */
    int getPageNumber(E element);

    /**
     * Gets the number of the containing page, or -1 if there is no access point with this type.
     *
     * @param type of access point.
     */
    int getPageNumber(S type);

    /**
     * Gets the elements associated with elements with equal type. If the element has
     * no type defined or could not be found in any {@link ElementProvider},
     * {@link java.util.NoSuchElementException} will be thrown.
     *
     * @param element to get associates for. May not be null.
     * @return the providers associated with the given element.
     */
    Set<ElementProvider<E>> getAssociates(E element) throws NoSuchElementException;

    /**
     * Sets the control element to the given value, checking if the
     * element is known to the current view.
     *
     * @throws java.util.NoSuchElementException if the element does not exist in the
     *                                          current view or expectationType is {@code null}
     * @param expectationType to use for the check.
     * @param element         the new control element, must be part of the view.
     */
    void set(S expectationType, E element) throws NoSuchElementException;

    /**
     * Delegates request to current view. Returns the entry set by {@link #set(Enum, Comparable)}.
     * Returns the first object of the set/view if nothing is specified,
     * or the object given by {@link #set(Enum, Comparable)}.
     */
    E get(S expectationType);

    /**
     * Delegates to the current view. Gets the object before current object, selected
     * with {@link #set(Enum, Comparable)} with type {@code expectationType}. This is the default method to get the
     * object in the view according to the current expectation, as it calls {@link #get(Enum)}.
     *
     * @param expectationType to use for the internal {@link #get(Enum)} call.
     * @return null or the previous object of this type, as sorted for the current view.
     */
    E previous(S expectationType);

    /**
     * Delegates to the current view. Returns true, if there is a previous object,
     *
     * @param expectationType to use for the internal {@link #get(Enum)} call.
     * @return true if there is a previous object, false otherwise.
     * @see #previous(Enum)
     */
    boolean hasPrevious(S expectationType);

    /**
     * Delegates to the current view. Gets the object after the current object, selected
     * with {@link #set(Enum, Comparable)} with the expectedType.
     * This is the default method to get the object in the view according to the current expectation.
     *
     * @param expectationType to use for the internal {@link #get(Enum)} call.
     * @return null or the next object of this type, as sorted for the current view.
     */
    E next(S expectationType);

    /**
     * Delegates to the current view. Returns true, if there is a next object.
     *
     * @param expectationType to use for the internal {@link #get(Enum)} call.
     * @return true if there is a next object, false otherwise.
     * @see #next(Enum)
     */
    boolean hasNext(S expectationType);

    /**
     * Gets the previous element of the same type as the target, using the same sort order
     * as {@link #previous(Enum)} in the view, even if associates are set.
     * The provided caller must either be a {@link Navigator.Selector}, or need to be another object provider,
     * just like the target object.
     *
     * @param type   of neighbour to select.
     * @param caller to select the target's neighbour for.
     * @return the other object, same type as {@code target}, or {@code target} if no neighbour could be found.
     */
    E previous(final S type, final ElementProvider<E> caller);

    /**
     * Gets the next element of the same type as the target, using the same sort order
     * as {@link #next(Enum)} in the view, even if associates are set.
     *
     * @param type   of neighbour to select. If inside the view, the caller must be set as parameter, too.
     * @param caller to select the target's neighbour for.
     * @return the other object, same type as {@code target}, or {@code target} if no neighbour could be found.
     */
    E next(final S type, final ElementProvider<E> caller);

    /**
     * Gets the previous neighbour of the same type as the target, even if associates are set.
     * The provided caller must either be a {@link Navigator.Selector}, or need to be another object provider,
     * just like the target object.
     *
     * @param target for which the first other object providing an element will be found as source. Only used
     *               to determine the type, must not be {@code null}.
     * @param caller potentially having an association with other elements providing the target element.
     */
    E previous(E target, ElementProvider<E> caller);

    /**
     * Gets the next element of the same type as the target, even if associates are set.
     *
     * @param target  for which the first other object providing an element will be found as source. Only used
     *                to determine the type, must not be {@code null}.
     * @param current potentially having an association with other elements providing the target element.
     */
    E next(E target, ElementProvider<E> current);

    /**
     * Gets a portion of the logical "view" of the navigator. The view is the sequence defined
     * by the current sorting and the entries of the pages. The view
     * polls a given amount of preceding and proceeding items from the set.
     *
     * @param center element of the set to focus. If {@code null}, no {@link Selector} or empty data
     *               structure, the window centre is inferred from current sorting. The window centre
     *               is also part of the {@link java.util.List} entries.
     * @param before number of required elements before the window centre.
     * @param after  number of required elements after the window centre.
     * @return a view containing a maximum of {@code 1 + before + after} elements from the underlying set,
     * depending on its total size and window size.
     */
    List<E> getWindow(E center, int before, int after);

    /**
     * Interface declaring the policy of the {@link Navigator#select(Object,
     * Enum)}-method. The method gets the origin source object, and the expected
     * type of the control object, and is to return an object providing one -
     * effectively allowing to switch the current selection as defined.
     */
    interface Selector<S extends Enum<S>, E extends Comparable<? super E>> {

        /**
         * Get a control element to switch the current focus to. The method gets the origin
         * source object, and the expected type of the control object.
         *
         * @param target for the selection. Never {@code null}.
         * @param type   expected type of control element.
         * @return the control element to define the new focus.
         */
        E select(Object target, S type);
    }

    /**
     * @see #getPage(Enum)
     */
    interface Page<E> {

        /**
         * Returns the absolute page number, zero-based.
         */
        int number();

        /**
         * Returns the entries for this page. May
         * contain a maximum of {@link Navigator#getPageSize()}  entries. It is
         * legal for the returned list to not have elements, as it is possible that
         * associations created with {@link Navigator#addProviders(List)} occur above and below the
         * current page, but not on the current page itself.
         * Changes to the list will not affect the navigator.
         */
        List<E> entries();

        /**
         * Returns whether this is the first page of the result set.
         */
        boolean isFirst();

        /**
         * Returns whether this is the last page of the result set.
         */
        boolean isLast();

    }

}
