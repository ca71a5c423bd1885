/*
 * List-backed DumpGroup whose locked, waiting and undefined views are computed together on the
 * first request and then cached. Membership is decided by comparing a candidate with the first
 * element only.
 */
package de.galbevo.tda;

import java.util.ArrayList;
import java.util.List;

public class DumpGroupImpl<E extends DumpElement> implements DumpGroup<E> {

    private List<E> _elements = new ArrayList<E>();
    private List<E> _locked;
    private List<E> _waiting;
    private List<E> _undefined;
    private boolean _filtered = false;

    @Override
    public List<E> getAllChildren() {
        return _elements;
    }

    @Override
    public List<E> getLockedChildren() {
        if (!_filtered) {
            filterChildren();
        }
        return _locked;
    }

    @Override
    public List<E> getWaitingChildren() {
        if (!_filtered) {
            filterChildren();
        }
        return _waiting;
    }

    @Override
    public List<E> getUndefinedChildren() {
        if (!_filtered) {
            filterChildren();
        }
        return _undefined;
    }

    private void filterChildren() {
        _locked = new ArrayList<E>();
        _waiting = new ArrayList<E>();
        _undefined = new ArrayList<E>();
        for (final E element : _elements) {
            // Elements that are not Threads land in none of the three lists, and a thread holding
            // any lock counts as locked even if it also waits.
            if (element instanceof Thread) {
                final Thread thread = (Thread)element;
                if (thread.isLocked()) {
                    _locked.add(element);
                }
                else if (thread.isWaiting()) {
                    _waiting.add(element);
                }
                else {
                    _undefined.add(element);
                }
            }
        }
        _filtered = true;
    }

    @Override
    public boolean isElementFitting(E e, Grouper<? super E> grouper) {
        // An empty group accepts anything. Otherwise the candidate is compared only with element
        // 0: with TopLineGrouper(2), for example, it fits when its top two lines equal those of
        // element 0.
        return _elements.size() == 0 || grouper.sameGroup(e, _elements.get(0));
    }
}
