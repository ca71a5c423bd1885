package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.event.SimpleValueChangeNotifier;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.util.ElementProvider;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

/**
 * A NavigatorHost manages the elements shown by several navigators. It loads the elements of its providers into a shared cache
 * (youngest element first), keeps the element selected in each slot and hands out views, which may filter the cached elements.
 */
public class NavigatorHost<S extends Enum<S>, E extends Comparable<? super E>> {

    private static final String CACHE_EVENT = "cache";

    private final Map<S, E> _elementsSlots;
    private Navigator.Selector<S, E> _selector;

    int _pageSize;

    /**
     * Providers the elements are loaded from.
     */
    final List<ElementProvider<E>> _elementProviders;

    /**
     * Cache of all elements loaded from the providers, each mapped to the providers that delivered it. The elements are kept in
     * reverse order (the first element is always the youngest) and can be accessed by index.
     */
    final OrderedMap<E, Set<ElementProvider<E>>> _cache;

    /**
     * The unfiltered base view.
     */
    final NavigatorHost<S, E>.View _base;

    private SimpleValueChangeNotifier _notifier;


    /**
     * Creates a new host for the given element providers.
     *
     * @param elementProviders the providers to share
     */
    public NavigatorHost(final ElementProvider<E>... elementProviders) {
        this(Arrays.asList(elementProviders));
    }

    /**
     * Creates a new host for the given list of element providers.
     *
     * @param elementProviders  the list of providers to share, must not be null
     */
    public NavigatorHost(final List<ElementProvider<E>> elementProviders) {
        // The list is copied, so later changes to the caller's list have no effect here.
        // addProviders appends to this copy.
        _elementProviders = new ArrayList<ElementProvider<E>>(elementProviders);
        // The reversed TreeMap keeps the youngest element at index 0 and the oldest at the end,
        // and the decorating map adds index access through keys(). Every "older/younger" test
        // below relies on this order.
        _cache = OrderDecoratingMap.on(new TreeMap<E, Set<ElementProvider<E>>>(Collections.reverseOrder()));
        _elementsSlots = new HashMap<S, E>();
        _pageSize = 15;
        // The base view registers itself as a listener of this host in its constructor. The
        // notifier must therefore be creatable at this point.
        _base = new View();
    }

    /**
     * Creates an independent view hooked to this host.
     *
     * @param filter  filter to start with, may be null
     *
     * @return a navigator to this host
     */
    public Navigator<S, E> getView(final Filter<E> filter) {

        return new FilteredView(filter);

    }

    /**
     * Adds providers to the host. Providers already known to the host are ignored. The elements of the new providers are loaded
     * for the range currently cached by the base view, after which a cache change is fired.
     *
     * @param providers a list of providers to add to the host.
     */
    public void addProviders(final List<ElementProvider<E>> providers) {

        // Only providers not yet known are loaded. This keeps an already cached range from being
        // requested twice from the same provider.
        final List<ElementProvider<E>> newbies = new ArrayList<ElementProvider<E>>();
        for (final ElementProvider<E> elementProvider : providers) {
            if (_elementProviders.contains(elementProvider)) {
                continue;
            }
            _elementProviders.add(elementProvider);
            newbies.add(elementProvider);
        }
        if (!newbies.isEmpty()) {
            // Only the range the base already holds is loaded from the new providers. If the base
            // is empty, both bounds are null.
            loadElements(_base.getYoungestElement(), _base.getOldestElement(), null, newbies);
            // A new value of true makes filtered views rebuild completely, because the new
            // elements may fall anywhere in the existing order.
            fireValueChanged(this, CACHE_EVENT, false, true);
        }

    }

    /**
     * Sets the selector shared by all views of this host.
     *
     * @param selector the selector
     */
    public void setSelector(final Navigator.Selector<S, E> selector) {
        _selector = selector;
    }

    /**
     * Sets the page size shared by all views of this host.
     *
     * @param pageSize  pagesize, must be greater than 0
     *
     * @throws IllegalArgumentException if the page size is not greater than 0
     *
     * @see Navigator#setPageSize(int)
     */
    public void setPageSize(final int pageSize) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException(getClass().getName() + ".setPageSize: Pagesize must be greater than 0!");
        }
        // Setting the current size again fires no event.
        if (_pageSize != pageSize) {
            final int oldSize = _pageSize;
            _pageSize = pageSize;
            fireValueChanged(this, "pagesize", oldSize, pageSize);
        }
    }

    /**
     * Gets the page size shared by all views of this host.
     *
     * @return the page size
     *
     * @see Navigator#getPageSize()
     */
    public int getPageSize() {
        return _pageSize;
    }

    /**
     * Gets the page number of an element within the given view, starting at 1.
     *
     * @param element the element to return the page number of, may be null
     * @param view the view to look the element up in
     *
     * @return the page number, 0 if the element is null or -1 if it was not found
     */
    int getPageNumber(final E element, final NavigatorHost<S, E>.View view) {
        // A null element means "no selection", reported as page 0 to tell it apart from -1 (not
        // found).
        if (element == null) {
            return 0;
        }
        final int ensuredIndex = ensureAvailable(element, view);
        if (ensuredIndex == -1) {
            return -1;
        }
        // Pages start at 1. For example, index 15 with page size 15 gives 15/15+1 = 2.
        return (ensuredIndex / _pageSize) + 1;
    }

    /**
     * Gets a page of the given view. Page numbers below 1 are treated as 1; if the number is beyond the last page, the last
     * page is returned.
     *
     * @param page  page number
     * @param view the view to get the page from
     *
     * @return the requested page
     */
    NavigatorHost<S, E>.PageView getPage(int page, final NavigatorHost<S, E>.View view) {
        if (page <= 0) {
            page = 1;
        }
        // Long arithmetic keeps page * pageSize from overflowing for huge page numbers.
        final long to = (((long) page) * _pageSize);
        // The view is asked for one index past the end of the page. An empty view yields -1 here,
        // which is raised to 0.
        final int max = Math.max(0, ensureAvailable(to + 1L, view));
        // For example, with page size 15 and page 2, to is 30. If the view holds 40 elements, max
        // is 31, so the page is not last and its number stays 2. If it holds 20 elements, max is
        // 19, so the page is last and its number is 1 + 19/15 = 2. If it is empty, the number is 1
        // + 0/15 = 1.
        final boolean last = max < to;

        // Clamp the page number to the last page that actually holds entries.
        return new PageView(view, 1 + (last ? max : (int) to - 1) / _pageSize, last);
    }

    /**
     * Gets the page number of the element stored in a slot, starting at 1.
     *
     * @param slot slot to use
     * @param view view for page size
     *
     * @return the page number, 0 if the slot is empty or -1 if the element was not found
     */
    int getPageNumber(final S slot, final NavigatorHost<S, E>.View view) {
        return getPageNumber(get(slot), view);
    }

    /**
     * Gets the page containing the element stored in a slot.
     *
     * @param slot slot to use
     * @param view view for page size
     *
     * @return the page
     */
    NavigatorHost<S, E>.PageView getPage(final S slot, final NavigatorHost<S, E>.View view) {
        return getPage(getPageNumber(slot, view), view);
    }

    /**
     * Gets the elements of the view around the given element: up to {@code leading} elements before it, the element itself
     * and up to {@code trailing} elements after it.
     *
     * @param origin  the element in the middle of the window
     * @param leading  number of elements before the origin
     * @param trailing  number of elements after the origin
     * @param view  view to take the elements from
     *
     * @return the elements of the window, empty if the origin was not found
     */
    List<E> getWindow(final E origin, final int leading, final int trailing, final NavigatorHost<S, E>.View view) {
        final ArrayList<E> window = new ArrayList<E>();
        // Resolving the origin first also loads everything up to it, so the index is valid in the
        // view's cache.
        final int ensuredIndex = ensureAvailable(origin, view);
        if (ensuredIndex != -1) {
            // The end is clamped to the last available index, so a trailing count past the end
            // gives a shorter window rather than an exception.
            final int last = ensureAvailable(ensuredIndex + trailing, view);
            // The start is clamped at 0, so the leading count may exceed the origin's index.
            for (int index = Math.max(0, ensuredIndex - leading); index <= last; index++) {
                window.add(view.getCache().get(index));
            }
        }
        return window;
    }

    /**
     * Gets the providers that delivered the given element.
     *
     * @param element the element
     *
     * @return an unmodifiable set of providers, empty if there are none
     *
     * @throws NoSuchElementException if the element does not exist
     */
    Set<ElementProvider<E>> getAssociates(E element) throws NoSuchElementException {
        // The element is looked up in the unfiltered base, so providers are found even for
        // elements a filter hides.
        if (ensureAvailable(element, _base) == -1) {
            throw new NoSuchElementException("The entry '" + element + "' does not exist!");
        }
        final Set<ElementProvider<E>> iassociates = _cache.get(element);
        return iassociates == null ? Collections.<ElementProvider<E>>emptySet() : Collections.unmodifiableSet(iassociates);
    }

    /**
     * Sets the element of a shared slot and fires an element change if it differs from the previous one.
     *
     * @param slot  the shared slot to set
     * @param element  the new element
     */
    public void set(final S slot, final E element) throws NoSuchElementException {
        // The element is stored before the comparison. A change is always fired when the slot was
        // empty before, even if the new value is null too.
        final E oldElement = _elementsSlots.put(slot, element);
        if (oldElement == null || !oldElement.equals(element)) {
            fireValueChanged(slot, "element", oldElement, element);
        }
    }

    /**
     * Gets the shared element from a slot of this navigator.
     *
     * @param slot  the shared slot
     *
     * @return the selected element or null
     */
    public E get(final S slot) {
        return _elementsSlots.get(slot);
    }

    /**
     * Selects an element. If a shared selector was set, it is asked for an element with the given owner and slot; a non-null
     * result is set to the slot like in {@link #set(Enum, Comparable)}.
     *
     * @param owner  the owner to hand to the selector
     * @param slot  the shared slot
     *
     * @return the element of the slot afterwards
     */
    public E select(final Object owner, final S slot) {
        if (_selector != null) {
            // A null result from the selector leaves the slot unchanged.
            final E selected = _selector.select(owner, slot);
            if (selected != null) {
                set(slot, selected);
            }
        }
        return get(slot);
    }

    E previous(final S slot, final ElementProvider<E> associate, final NavigatorHost<S, E>.View view) {
        return find(associate, slot, -1, view);
    }

    E next(final S slot, final ElementProvider<E> associate, final NavigatorHost<S, E>.View view) {
        return find(associate, slot, 1, view);
    }

    /**
     * Unlike the slot variants, these return the given element itself when no neighbour is found,
     * and no slot is changed.
     */
    E previous(final E current, final ElementProvider<E> associate, final NavigatorHost<S, E>.View view) {
        final E neighbour = find(associate, current, -1, view);
        return neighbour == null ? current : neighbour;
    }

    E next(final E current, final ElementProvider<E> associate, final NavigatorHost<S, E>.View view) {
        final E neighbour = find(associate, current, 1, view);
        return neighbour == null ? current : neighbour;
    }

    /**
     * Moves the slot to the nearest element in the given direction that is associated with the given provider.
     *
     * @param associate  the provider the element must be associated with, null for any element
     * @param slot  the slot to move
     * @param delta  the direction to move in
     * @param view  the view to move in
     *
     * @return the new element of the slot, or the current one if there is no such element
     */
    private E find(final ElementProvider<E> associate, final S slot, final int delta, final NavigatorHost<S, E>.View view) {
        final E current = get(slot);
        final E neighbour = find(associate, current, delta, view);
        if (neighbour == null) {
            return current;
        }
        set(slot, neighbour);
        return neighbour;

    }

    /**
     * Finds the nearest element in the given direction that is associated with the given provider (any element if null).
     *
     * @return the element found or null
     */
    private E find(final ElementProvider<E> associate, E current, final int delta, final NavigatorHost<S, E>.View view) {
        // Steps one element at a time through the view. Each candidate has its providers looked up
        // until one is associated with the given provider.
        E neighbour = move(current, delta, view);
        // The loop stops when move returns null or the same element. move clamps at the ends of
        // the view, so reaching an end returns the element itself.
        for (; neighbour != null && !neighbour.equals(current); current = neighbour, neighbour = move(current, delta, view)) {
            if (associate == null || getAssociates(neighbour).contains(associate)) {
                return neighbour;
            }
        }
        return null;
    }

    /**
     * Moves the slot to the previous element of the view.
     *
     * @param slot  the slot to move
     * @param view  the view to move in
     *
     * @return the new element of the slot
     */
    E previous(final S slot, final NavigatorHost<S, E>.View view) throws NoSuchElementException {
        return move(slot, -1, view);
    }

    /**
     * Determines whether the element of the slot has a previous element in the view.
     */
    boolean hasPrevious(final S slot, final NavigatorHost<S, E>.View view) {
        // The element is read directly from the slot map, and the slot is not moved.
        final E current = _elementsSlots.get(slot);
        try {
            final E previous = move(current, -1, view);

            // A null-tolerant comparison is used because move may return null. An element equal to
            // the current one means move was clamped at the start.
            return !de.galbevo.common.util.Objects.equal(current, previous);
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    /**
     * Moves the slot to the next element of the view.
     *
     * @param slot  the slot to move
     * @param view  the view to move in
     *
     * @return the new element of the slot
     */
    E next(final S slot, final NavigatorHost<S, E>.View view) throws NoSuchElementException {
        return move(slot, 1, view);
    }

    /**
     * Determines whether the element of the slot has a next element in the view.
     */
    boolean hasNext(final S slot, final NavigatorHost<S, E>.View view) {
        final E current = _elementsSlots.get(slot);
        try {
            final E next = move(current, 1, view);

            return !de.galbevo.common.util.Objects.equal(current, next);
        } catch (NoSuchElementException e) {
            return false;
        }
    }

    /**
     * Moves the slot by the given offset within the view.
     *
     * @param slot slot to move
     * @param offset number of elements to move by
     * @param view the view to move in
     *
     * @return the new element of the slot, or the current one if there is no element to move to
     */
    private E move(final S slot, final int offset, final NavigatorHost<S, E>.View view) throws NoSuchElementException {
        final E current = _elementsSlots.get(slot);

        final E relative = move(current, offset, view);

        if (relative == null) {
            return current;
        }

        set(slot, relative);
        return relative;

    }

    /**
     * Returns the element delta steps away from the given one in the view, clamped to the view's
     * ends. It returns null if the view has nothing to offer. Starting from null, the step from
     * "nothing" onto the first element counts as one. For example, delta 1 gives index 0 and delta
     * 3 gives index 2.
     */
    private E move(final E element, final int delta, final NavigatorHost<S, E>.View view) throws NoSuchElementException {
        final int direction = Integer.signum(delta);

        long index;
        if (element == null) {
            index = delta - direction;
        } else {
            // This loads the base far enough that the element's base index can be found below,
            // even if the filtered view does not contain it.
            ensureAvailable(element, _base);
            index = view.getCache().indexOf(element);
            if (index >= 0) {
                index += delta;
            } else {
                int baseIndex = _cache.indexOf(element);
                if (baseIndex < 0) {
                    throw new NoSuchElementException("The entry '" + element + "' does not exist!");
                }
                E next;
                while (index < 0) {
                    baseIndex += direction;
                    if (baseIndex < 0) {
                        return null;
                    }
                    // Loading may grow the base. A base index still beyond its size afterwards
                    // means the end has been reached.
                    ensureAvailable(baseIndex, _base);
                    if (baseIndex >= _cache.size()) {
                        return null;
                    }
                    next = _cache.keys().get(baseIndex);
                    index = view.getCache().indexOf(next);
                }
                // one step has already been taken by reaching the first element of the view
                index += delta - direction;
            }
        }

        // Moving back past the first element stays on the first element rather than failing.
        if (index < 0) {
            index = 0;
        }
        // Larger indexes are cut to the int range before the narrowing cast.
        if (index > Integer.MAX_VALUE) {
            index = Integer.MAX_VALUE;
        }
        final int ensuredIndex = ensureAvailable((int) index, view);
        if (ensuredIndex == -1) {
            return null;
        }

        return view.getCache().get(ensuredIndex);
    }

    /**
     * Ensures that the view holds elements up to the given index. If elements are missing, they are loaded up to the end of
     * the page containing the index.
     *
     * @param index the index that should be available
     * @param view the view to operate with; its page size is used
     *
     * @return the given index or, if the view holds fewer elements, its last index (-1 if it is empty)
     */
    private int ensureAvailable(final long index, final NavigatorHost<S, E>.View view) {
        // Negative indexes are rejected. Callers clamp or compute non-negative indexes before
        // calling.
        if (index < 0) {
            throw new IndexOutOfBoundsException("Index must not be less than 0!");
        }
        final int size = view.getCache() == null ? 0 : view.getCache().size();
        if (index < size) {
            return (int) index;
        }
        // index is beyond the cached elements:
        long upperBound = (((index / _pageSize) + 1) * _pageSize) - size + 1;
        // The bound is capped so it fits the int range expected by the filter.
        if (upperBound > Integer.MAX_VALUE) {
            upperBound = Integer.MAX_VALUE;
        }
        loadElements(view.getOldestElement(), null, upperBound, view.getFilter());
        // If the providers deliver fewer elements, the last index is returned instead, or -1 for
        // an empty view.
        return (int) Math.min(index, view.getCache().size() - 1);
    }

    /**
     * Ensures that the elements up to the given element are loaded into the cache.
     *
     * @param element the element to look for
     * @param view the view to operate with
     *
     * @return the index of the element in the view or -1 if it is not contained
     */
    private int ensureAvailable(final E element, final NavigatorHost<S, E>.View view) {

        final E oldest = view.getOldestElement();
        final E youngest = view.getYoungestElement();
        // An element older than the oldest cached one, or an empty cache, loads from the oldest
        // cached element down to the element. A null element therefore loads onward without a
        // lower limit.
        if (oldest == null || element == null || oldest.compareTo(element) > 0) {
            // unknown or older than the oldest cached element
            loadElements(oldest, element, -1, view.getFilter());
        } else if (youngest == null || youngest.compareTo(element) < 0) {
            // younger than the youngest cached element
            loadElements(element, youngest, -1, view.getFilter());
            fireValueChanged(this, CACHE_EVENT, false, true);
        }
        // An element between the youngest and oldest cached ones causes no load. If it is not
        // present, the result is -1.
        return view.getCache().indexOf(element);
    }

    private void loadElements(final E youngest, final E oldest, final long upperBound, final Filter<E> filter) {
        loadElements(youngest, oldest, new UpperBoundFilter<E>(filter, upperBound), _elementProviders);
        // Firing false lets filtered views only append base elements older than their current
        // oldest. That is enough after loading older elements.
        fireValueChanged(this, CACHE_EVENT, false, false);
    }

    /**
     * Loads the elements between youngest and oldest from the given providers into the cache and records each provider as
     * associate of the elements it delivered.
     *
     * @param youngest the youngest element to load from, may be null
     * @param oldest the oldest element to load to, may be null
     * @param filter the filter handed to each provider; cloned per provider if it is cloneable
     * @param providers all providers to load from
     */
    void loadElements(final E youngest, final E oldest, final Filter<E> filter, final List<ElementProvider<E>> providers) {
        boolean modified = false;
        for (final ElementProvider<E> elementProvider : providers) {
            final Filter<E> elementFilter;
            // A cloneable filter is copied for every provider, so each provider starts with a
            // fresh copy rather than the state left by the previous one.
            if (filter instanceof de.galbevo.common.Cloneable) {
                elementFilter = (Filter<E>) ((de.galbevo.common.Cloneable) filter).clone();
            } else {
                elementFilter = filter;
            }
            final List<E> elements = elementProvider.getElements(youngest, oldest, -1, elementFilter);
            for (final E element : elements) {
                Set<ElementProvider<E>> associates = _cache.get(element);
                // An element delivered by several providers is cached once. Only its provider set
                // grows. The cache counts as modified only when a new element appears.
                if (associates == null) {
                    associates = new HashSet<ElementProvider<E>>();
                    _cache.put(element, associates);
                    modified = true;
                }
                associates.add(elementProvider);
            }
        }
        if (modified) {
            // After new keys are added, the index view of the decorating map is reset so index
            // access reflects them.
            _cache.reset();
        }

    }

    SimpleValueChangeNotifier getNotifer() {
        // The notifier is created lazily. fireValueChanged does nothing until a listener has been
        // added.
        if (_notifier == null) {
            _notifier = new SimpleValueChangeNotifier(this);
        }
        return _notifier;
    }

    /**
     * Adds a listener to changes of this host.
     *
     * @param listener the listener
     */
    public void addChangeListener(final ValueChangeListener listener) {
        getNotifer().addChangeListener(listener);
    }

    /**
     * Removes a listener to changes of this host.
     *
     * @param listener the listener
     */
    public void removeChangeListener(final ValueChangeListener listener) {
        getNotifer().removeListener(listener);
    }

    /**
     * Events fired before any listener was added are dropped.
     */
    protected void fireValueChanged(final Object source, final Object feature, final Object oldValue, final Object newValue) {
        if (_notifier != null) {
            _notifier.notifyListeners(new ValueChangeEvent(source, feature, oldValue, newValue));
        }
    }

    /**
     * This class implements a page to be used in one of the views.
     */
    class PageView implements Navigator.Page<E> {

        private final int _number;
        private final NavigatorHost<S, E>.View _view;
        private int _from;
        private int _to;
        private final boolean _last;

        /**
         * Creates a new page for a view with the given number.
         *
         * @param view view the page belongs to
         * @param number number of the page, starting from 1
         * @param last whether this is the last page
         */
        PageView(final NavigatorHost<S, E>.View view, final int number, final boolean last) {
            _view = view;
            _number = number;
            _last = last;
            // The range is computed once, as indexes in the view's cache. For example, page 3 with
            // page size 15 starts at index 30.
            _from = (number - 1) * _pageSize;
            _to = Math.min(_from + _pageSize, _view.getCache().size());
        }

        @Override
        public List<E> entries() {
            // The cache may have shrunk since creation when a filtered view was rebuilt. The end
            // is clamped again so subList stays in range.
            if (_to > _view.getCache().size()) {
                _to = _view.getCache().size();
            }
            if (_from >= _to) {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(_view.getCache().subList(_from, _to));
        }

        @Override
        public int number() {
            return _number;
        }

        @Override
        public boolean isFirst() {
            return _number == 1;
        }

        @Override
        public boolean isLast() {
            return _last;
        }
    }

    /**
     * The unfiltered base view onto the cache of the host.
     */
    class View implements Navigator<S, E>, ValueChangeListener {

        /**
         * Pages are cached by their actual number. A request past the last page is stored under
         * the clamped number, not under the requested one.
         */
        private final Map<Integer, Page<E>> _pages = new HashMap<Integer, Page<E>>();
        private SimpleValueChangeNotifier _viewNotifier;

        /**
         * Creates a new view and registers for updates to the host.
         */
        View() {
            // Every view listens to the host. Host events other than cache changes are passed on
            // to the view's own listeners.
            NavigatorHost.this.addChangeListener(this);
        }

        @Override
        public void addProviders(final List<ElementProvider<E>> providers) {
            NavigatorHost.this.addProviders(providers);
        }


        /**
         * Gives the cache for this view. For the base view it is the cache of the host.
         *
         * @return the cache
         */
        protected List<E> getCache() {
            return _cache.keys();
        }

        protected void clearPages() {
            _pages.clear();
        }


        /**
         * The base does not filter.
         */
        protected Filter<E> getFilter() {
            return null;
        }

        /**
         * The base does not filter.
         *
         * @param filter filter
         *
         * @throws UnsupportedOperationException always
         */
        @Override
        public void setFilter(final Filter<E> filter) {
            throw new UnsupportedOperationException("Base does not support filtering!");
        }

        /**
         * Creates a new view of the host with the given filter.
         *
         * @param filter  filter used, may be null to unfilter
         */
        @Override
        public Navigator<S, E> getView(final Filter<E> filter) {
            return NavigatorHost.this.getView(filter);
        }

        /**
         * Gives the current oldest element in the cache of this view considering the current filter.
         *
         * @return the oldest element or null
         */
        public E getOldestElement() {
            // The oldest element is at the end because of the reverse ordering of the cache.
            if ((getCache() == null || getCache().isEmpty())) {
                return null;
            }
            return getCache().get(getCache().size() - 1);
        }

        /**
         * Gives the current youngest element in the cache of this view considering the current filter.
         *
         * @return the youngest element or null
         */
        public E getYoungestElement() {
            if ((getCache() == null || getCache().isEmpty())) {
                return null;
            }
            return getCache().get(0);
        }

        /**
         * Gets the neighbour of an element in the base view, ignoring any filter.
         *
         * @param element the element
         * @param next true for the next element, false for the previous one
         */
        @Override
        public E unfilteredNeighbour(E element, final boolean next) {
            // Navigation always happens on the base view, so filtered views can reach hidden
            // neighbours.
            return next ? _base.next(element, null) : _base.previous(element, null);
        }

        /**
         * Gets the providers that delivered the given element.
         *
         * @param element the element
         *
         * @throws NoSuchElementException if the element does not exist
         */
        @Override
        public Set<ElementProvider<E>> getAssociates(final E element) throws NoSuchElementException {
            return NavigatorHost.this.getAssociates(element);
        }

        /**
         * Get the page size for pages on this view. The host uses a common page size.
         *
         * @return the global page size
         */
        @Override
        public int getPageSize() {
            return NavigatorHost.this.getPageSize();
        }

        /**
         * Set a global page size, for all views.
         *
         * @param pageSize  pagesize, must be greater than 0
         */
        @Override
        public void setPageSize(final int pageSize) {
            NavigatorHost.this.setPageSize(pageSize);
        }

        @Override
        public E get(final S slot) {
            return NavigatorHost.this.get(slot);
        }

        @Override
        public void set(final S slot, final E element) throws NoSuchElementException {
            NavigatorHost.this.set(slot, element);
        }

        @Override
        public E select(final Object owner, final S slot) {
            return NavigatorHost.this.select(owner, slot);
        }

        @Override
        public void setSelector(final Selector<S, E> selector) {
            NavigatorHost.this.setSelector(selector);
        }

        @Override
        public Page<E> getPage(final int number) {
            Page<E> page = _pages.get(number);
            if (page == null) {
                page = NavigatorHost.this.getPage(number, this);
                // The page is stored under page.number(), which can differ from the requested
                // number when it was clamped.
                _pages.put(page.number(), page);
            }
            return page;
        }

        @Override
        public Page<E> getPage(final S slot) {
            return NavigatorHost.this.getPage(slot, this);
        }

        @Override
        public int getPageNumber(final E element) {
            return NavigatorHost.this.getPageNumber(element, this);
        }

        @Override
        public int getPageNumber(final S slot) {
            return NavigatorHost.this.getPageNumber(slot, this);
        }

        @Override
        public E next(final S slot) {
            return NavigatorHost.this.next(slot, this);
        }

        @Override
        public boolean hasNext(final S slot) {
            return NavigatorHost.this.hasNext(slot, this);
        }

        @Override
        public E next(final S slot, final ElementProvider<E> associate) {
            return NavigatorHost.this.next(slot, associate, this);
        }

        @Override
        public E next(final E current, final ElementProvider<E> associate) {
            return NavigatorHost.this.next(current, associate, this);
        }

        @Override
        public E previous(final S slot) {
            return NavigatorHost.this.previous(slot, this);
        }

        @Override
        public boolean hasPrevious(final S slot) {
            return NavigatorHost.this.hasPrevious(slot, this);
        }

        @Override
        public E previous(final S slot, final ElementProvider<E> associate) {
            return NavigatorHost.this.previous(slot, associate, this);
        }

        @Override
        public E previous(final E current, final ElementProvider<E> associate) {
            return NavigatorHost.this.previous(current, associate, this);
        }

        @Override
        public List<E> getWindow(final E origin, final int leading, final int trailing) {
            return NavigatorHost.this.getWindow(origin, leading, trailing, this);
        }

        SimpleValueChangeNotifier getNotifer() {
            if (_viewNotifier == null) {
                _viewNotifier = new SimpleValueChangeNotifier(this);
            }
            return _viewNotifier;
        }

        @Override
        public void addChangeListener(final ValueChangeListener listener) {
            getNotifer().addChangeListener(listener);
        }

        @Override
        public void removeChangeListener(final ValueChangeListener listener) {
            getNotifer().removeListener(listener);
        }

        protected void fireValueChanged(final ValueChangeEvent event) {
            if (_viewNotifier != null) {
                _viewNotifier.notifyListeners(event);
            }
        }

        @Override
        public void valueChanged(final ValueChangeEvent event) {
            // Cache changes are internal and are not passed on to the view's listeners. Filtered
            // views handle them themselves.
            if (CACHE_EVENT.equals(event.getFeature()) || "pagesize".equals(event.getFeature())) {
                clearPages();
            }
            if (!CACHE_EVENT.equals(event.getFeature())) {
                fireValueChanged(event);
            }
        }

    }

    /**
     * A view of the host that holds only the elements of the base view accepted by its filter.
     */
    class FilteredView extends NavigatorHost<S, E>.View {

        private List<E> _view;
        private Filter<E> _filter;

        /**
         * The constructor.
         *
         * @param filter filter to use
         */
        FilteredView(final Filter<E> filter) {
            _filter = filter;
        }

        @Override
        protected Filter<E> getFilter() {
            return _filter;
        }

        @Override
        protected List<E> getCache() {
            // Without a filter, the view uses the host's cache directly and keeps no list of its
            // own.
            return _filter == null ? super.getCache() : _view;
        }

        @Override
        public void setFilter(final Filter<E> filter) {
            // Setting an equal filter again is a no-op. Going from null to null still rebuilds and
            // fires.
            if (_filter != null && _filter.equals(filter)) {
                return;
            }
            final Filter<E> oldFilter = _filter;
            _filter = filter;
            // The filtered list is rebuilt before listeners hear of the change, so they already
            // see the new contents.
            updateView(true);
            fireValueChanged(new ValueChangeEvent(this, "filter", oldFilter, filter));
        }

        /*
         * Updates the filtered elements from the base view. If forced (or the view is empty), the view is rebuilt from all
         * base elements; otherwise only base elements older than the oldest visible element are added.
         *
         * @param force  rebuild the whole view
         */
        protected void updateView(final boolean force) {
            if (_filter == null) {
                return;
            }
            // Without forcing, only base elements from the current oldest visible element onward
            // are examined. This matches a load that only appended older elements.
            final E oldestVisibleElement = force ? null : getOldestElement();
            final List<E> elements;
            if (oldestVisibleElement == null) {
                elements = _base.getCache();
                _view = new ArrayList<E>();
                // The cached pages refer to the old list and are dropped together with it.
                clearPages();
            } else {
                final int oldest = _base.getCache().indexOf(oldestVisibleElement);
                elements = _base.getCache().subList(oldest, _base.getCache().size());
            }
            for (final E element : elements) {
                // The oldest visible element is already in the view. It is skipped so it is not
                // added twice.
                if (oldestVisibleElement != null && element.equals(oldestVisibleElement)) {
                    continue;
                }
                if (_filter.accept(element)) {
                    _view.add(element);
                }
            }
        }

        @Override
        public void valueChanged(final ValueChangeEvent event) {
            if (CACHE_EVENT.equals(event.getFeature())) {
                // The new value tells whether a full rebuild is needed. true is fired when
                // elements may have been added in front.
                updateView((Boolean) event.getNewValue());
                clearPages();
            } else {
                super.valueChanged(event);
            }
        }
    }

}
