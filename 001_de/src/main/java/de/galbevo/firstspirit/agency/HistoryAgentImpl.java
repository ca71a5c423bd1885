package de.galbevo.firstspirit.agency;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An implementation of the {@link de.galbevo.firstspirit.agency.HistoryAgent} interface.
 */
public enum HistoryAgentImpl implements HistoryAgent {

    INSTANCE;

    /**
     * Upper bound on the history; once it is passed, the oldest entry is dropped.
     */
    private static final int MAX_COUNT = 25;

    private transient final List<IDProvider> _history;
    private final Cache<SignalListener, Object> _listeners;
    private transient IDProvider _historyJumped;
    /**
     * -1 means no selection; otherwise it is an index into _history.
     */
    private int _currentPosition = -1;

    HistoryAgentImpl() {
        _history = new CopyOnWriteArrayList<IDProvider>();
        _listeners = CacheBuilder.newBuilder().weakKeys().build();
    }

    public void reset() {
        _history.clear();
        _historyJumped = null;
        _currentPosition = -1;
    }

    @Override
    public List<IDProvider> getHistory() {
        return Collections.unmodifiableList(_history);
    }

    @Override
    public IDProvider getSelection() {
        if (_currentPosition > -1 && _currentPosition < _history.size()) {
            return _history.get(_currentPosition);
        }
        return null;
    }

    @Override
    public void add(final IDProvider idProvider) {
        // An add that echoes the element just reached through select is consumed once and does not
        // change the history.
        if (_historyJumped != null && Objects.equal(_historyJumped, idProvider)) {
            // do not store history jumps twice
            _historyJumped = null;
        } else {
            // not history jumped
            if (Objects.equal(getSelection(), idProvider)) {
                // do not store the selection twice
                return;
            }
            // always clear the next history
            // if nodes were added as next history entries
            // (normal add will remove forward history, just like a web browsing history behaves)
            for (int i = _history.size() - 1; i > _currentPosition; i--) {
                _history.remove(i);
            }
            _history.add(idProvider);

            // remove oldest element if max number of elements in history is reached
            if (_history.size() > MAX_COUNT) {
                _history.remove(0);
            }

            // current position is the position of the selected element in the history
            // store current position if element was just added
            _currentPosition = _history.size() - 1;

            notifyListeners();
        }
    }

    @Override
    public void back(final boolean newTab, final boolean invert) {
        select(_currentPosition - 1, newTab, invert);
    }


    @Override
    public void forward(final boolean newTab, final boolean invert) {
        select(_currentPosition + 1, newTab, invert);
    }

    @Override
    public void addWeakListener(final SignalListener listener) {
        // Keys are weak, so a listener stays registered only while it is referenced elsewhere; the
        // value is unused.
        _listeners.put(listener, this);
    }

    private void notifyListeners() {
        final Set<SignalListener> listeners = _listeners.asMap().keySet();
        for (final SignalListener listener : listeners) {
            listener.onEvent();
        }
    }

    private void select(final int historyPosition, final boolean newTab, final boolean invert) {
        // Out-of-range positions, such as going back at the start, are ignored.
        if (historyPosition < 0 || historyPosition > _history.size() - 1) return;
        final IDProvider idProvider = _history.get(historyPosition);
        _historyJumped = idProvider;
        _currentPosition = historyPosition;
        ClientUtil.show(idProvider)
            .forceNewTab(newTab)
            .invertOpenInBackground(invert)
            .execute();
        notifyListeners();
    }

    @Override
    public void select(final IDProvider idProvider, final boolean newTab, final boolean invert) {
        // Elements not in the history are ignored, and the position moves to their first
        // occurrence.
        select(_history.indexOf(idProvider), newTab, invert);
    }

}
