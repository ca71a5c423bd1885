/*
 * Wraps another ComparisonHost and forwards every method of the interface to it unchanged,
 * returning the wrapped host's results as they are. The class adds no state or behaviour of its
 * own, so listeners, navigator, languages, modes and gadget operations all belong to the wrapped
 * host. Because the class is public and not final, a subclass can override single methods and keep
 * the forwarding for the rest.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.Navigator;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.awt.Rectangle;
import java.util.Map;

public class DelegatingComparisonHost implements ComparisonHost {
    /**
     * Target of every forwarded call; set once and never replaced.
     */
    private final ComparisonHost _delegate;

    /**
     * The delegate is not checked, so a null host only fails with a NullPointerException on the
     * first forwarded call.
     */
    public DelegatingComparisonHost(final ComparisonHost delegate) {
        _delegate = delegate;
    }

    /**
     * Exposes the wrapped host, so code holding this wrapper can reach the host underneath.
     */
    public ComparisonHost getDelegate() {
        return _delegate;
    }

    /**
     * Registration goes to the wrapped host, so the listener is notified by that host and must be
     * removed through it, directly or through this wrapper.
     */
    @Override
    public void addModificationListener(final ComparisonElement comparisonElement,
                                        final MultiSourceModificationListener multiSourceModificationListener) {
        _delegate.addModificationListener(comparisonElement, multiSourceModificationListener);
    }

    @Override
    public SpecialistsBroker getBroker() {
        return _delegate.getBroker();
    }

    @Override
    public ComparisonMode getMode() {
        return _delegate.getMode();
    }

    @Override
    public ComparisonMode getInitialMode() {
        return _delegate.getInitialMode();
    }

    @Override
    public boolean isInEditingMode() {
        return _delegate.isInEditingMode();
    }

    /**
     * Revisions read through this navigator are those of the wrapped host; changing them here
     * changes them for every user of that host.
     */
    @Override
    public Navigator<Aspect, Revision> getNavigator() {
        return _delegate.getNavigator();
    }

    @Override
    public void onModification(final ComparisonModificationAware comparisonModificationAware) {
        _delegate.onModification(comparisonModificationAware);
    }

    @Override
    public void removeModificationListener(final ComparisonElement comparisonElement,
                                           final MultiSourceModificationListener multiSourceModificationListener) {
        _delegate.removeModificationListener(comparisonElement, multiSourceModificationListener);
    }

    @Override
    public boolean isLocked() {
        return _delegate.isLocked();
    }

    @Override
    public void visualize(final GadgetIdentifier gadgetIdentifier) {
        _delegate.visualize(gadgetIdentifier);
    }

    @Override
    public void assimilateValue(final GadgetIdentifier gadgetIdentifier) {
        _delegate.assimilateValue(gadgetIdentifier);
    }

    @Override
    public Rectangle getBounds(final GadgetIdentifier gadgetIdentifier) {
        return _delegate.getBounds(gadgetIdentifier);
    }

    @Override
    public Map<Language, ValueHoldingGadgetChangeSet> getChangeSets(ComparisonElement comparisonElement) {
        return _delegate.getChangeSets(comparisonElement);
    }

    @Override
    public Language getSelectedLanguage(Aspect aspect) {
        return _delegate.getSelectedLanguage(aspect);
    }

    @Override
    public Language getDisplayLanguage() {
        return _delegate.getDisplayLanguage();
    }
}
