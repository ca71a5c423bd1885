/*
 * Holds the GUI state shared by facets: the wrapped Facet, the broker used for localized titles
 * and sorting, a set of selection callbacks, and the showing and active flags. Subclasses report a
 * changed selection through notifySelectionCallbacks. It updates the active flag first and then
 * calls every registered callback with the old and new value. Equality and hash come from the
 * wrapped facet alone, while ordering uses the localized title. show only acts after a parent
 * panel has been set through setParentComponent.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;

import java.util.Comparator;
import java.util.MissingResourceException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Abstrakte Klasse für alle Facets.
 *
 */
public abstract class AbstractGuiFacet implements GuiFacets.GuiFacet {
    protected final static Border EMPTY_BORDER = BorderFactory.createEmptyBorder(8, 8, 8, 8);

    /**
     * Null until getComparator is first called, which builds and caches it.
     */
    protected DefaultGuiFacetComparator _comparator;

    protected final Facet _facet;
    protected final SpecialistsBroker _broker;
    /**
     * Being a Set, it keeps a callback added twice only once, so notifySelectionCallbacks calls it
     * once.
     */
    protected final Set<GuiFacets.GuiFacetSelectionCallback> _selectionCallbacks;

    /**
     * Backs isShowing and setShowing.
     */
    private boolean _selected;
    private boolean _active;

    private FacetPanel _parent;

    public AbstractGuiFacet(Facet facet, SpecialistsBroker broker) {
        this._facet = facet;
        this._broker = broker;
        this._selectionCallbacks = new ConcurrentHashSet<GuiFacets.GuiFacetSelectionCallback>();
    }

    public Facet getFacet() {
        return _facet;
    }

    /**
     * This is the runtime class of the wrapped facet, so a Facet subclass reports its own class.
     */
    public Class<? extends Facet> getFacetType() {
        return _facet.getClass();
    }

    public boolean isDefault() {
        return false;
    }

    protected SpecialistsBroker getBroker() {
        return _broker;
    }

    public void addSelectionCallback(GuiFacets.GuiFacetSelectionCallback selectionCallback) {
        _selectionCallbacks.add(selectionCallback);
    }

    public void removeSelectionCallback(GuiFacets.GuiFacetSelectionCallback selectionCallback) {
        _selectionCallbacks.remove(selectionCallback);
    }

    public void clearSelectionCallbacks() {
        _selectionCallbacks.clear();
    }

    public void setShowing(boolean b) {
        _selected = b;
    }

    public boolean isShowing() {
        return _selected;
    }

    public void setActive(boolean b) {
        this._active = b;
    }

    public boolean isActive() {
        return _active;
    }

    /**
     * Returns whether this facet is single lined.
     * @return single line
     */
    public boolean isSingleLined() {
        return false;
    }

    /**
     * Looks up a localized title under a fixed prefix followed by the facet name; for a facet
     * named "type" the key ends in "GuiFacet_Title_type". If the lookup throws
     * MissingResourceException or IllegalStateException, the bare facet name becomes the title.
     */
    public String getTitle() {
        String message;
        try {
            message = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
                    "fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_" + _facet.getName()
            );
        } catch (MissingResourceException ignore) {
            message = _facet.getName();
        } catch (IllegalStateException ignore) {
            message = _facet.getName();
        }
        return message;
    }

    /**
     * Updates the active state and notifies all selection callbacks.
     *
     * @param oldSelection previously selected
     * @param newSelection newly selected
     */
    protected void notifySelectionCallbacks(GuiFacets.GuiFacetValue oldSelection, GuiFacets.GuiFacetValue newSelection) {
        // Set before the loop so callbacks that query isActive already see the new state; a null
        // newSelection, meaning a cleared selection, makes the facet inactive.
        setActive(newSelection != null);
        for (final GuiFacets.GuiFacetSelectionCallback selectionCallback : _selectionCallbacks) {
            selectionCallback.onFacetSelection(oldSelection, newSelection);
        }
    }

    /**
     * Only the wrapped facet counts, so two instances around equal facets are equal whatever their
     * showing, active or selection state; a null facet equals only another null facet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractGuiFacet)) {
            return false;
        }
        final AbstractGuiFacet that = (AbstractGuiFacet) o;
        if (_facet != null ? !_facet.equals(that._facet) : that._facet != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return _facet != null ? _facet.hashCode() : 0;
    }

    /**
     * Orders by localized titles through String.compareTo, so the order is case-sensitive and can
     * differ between locales.
     */
    public int compareTo(GuiFacets.GuiFacet o) {
        return getTitle().compareTo(o.getTitle());
    }

    public Comparator<ResultEntryWrapper> getComparator(boolean ascending) {
        if (_comparator == null || _comparator.isAscending() != ascending) {
            // Der Comparator wird neu erzeugt, wenn sich die Sortierrichtung ändert.
            _comparator = new DefaultGuiFacetComparator(ascending, _broker, _facet);
        }
        // The same instance is returned for later calls that pass the same value of ascending.
        return _comparator;
    }

    public void setParentComponent(FacetPanel facetPanel) {
        this._parent = facetPanel;
    }

    /**
     * Expands the parent panel first so the facet's component is shown, then asks the parent to
     * scroll that component's bounds into view; with no parent set, nothing happens.
     */
    public void show() {
        if (_parent != null) {
            _parent.setExpanded(true);
            _parent.scrollRectToVisible(getComponent().getBounds());
        }
    }

    /**
     * Returns a string representation for the given data value
     * 
     * @param data the given data value
     * @return String representation for the given data value
     */
    public String getDisplayName(Object data) {
        // Null gives an empty string; anything else goes through String.valueOf, e.g. Integer 42
        // gives "42".
        return data == null ? "" : String.valueOf(data);
    }

    @Override
    public String toString() {
        return "AbstractGuiFacet{" +
                "_facet=" + _facet.getName() +
                ",_comparator=" + _comparator +
                ", _broker=" + _broker +
                ", _selectionCallbacks=" + _selectionCallbacks +
                ", _selected=" + _selected +
                '}';
    }
}
