/*
 * Serves the project's element history in batches, reading lazily from the history specialist's
 * iterator instead of copying the list up front. It reports -1 as its total because no count is
 * computed. It counts as running while the iterator has more elements.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ProjectHistoryAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class HomepageReportHistoryProvider implements HomepageReportProvider<IDProvider> {

    private Iterator<IDProvider> _iterator;

    @Override
    public void start(final BaseContext context) {
        // Each start takes a fresh iterator, so reading begins again from the first history entry.
        _iterator = context.requireSpecialist(ProjectHistoryAgent.TYPE).getElementHistory().iterator();
    }

    @Override
    public List<IDProvider> getNext(final int count) {
        // Returns an empty list, not null, before start, after close or at the end.
        final List<IDProvider> result = new ArrayList<IDProvider>();

        if (_iterator != null) {
            try {
                while (_iterator.hasNext() && result.size() < count) {
                    result.add(_iterator.next());
                }
            } catch (NoSuchElementException ignore) {
                // stop reading and return what was collected so far
            }
        }

        return result;
    }

    @Override
    public boolean isRunning() {
        return _iterator != null && _iterator.hasNext();
    }

    @Override
    public int getTotal() {
        return -1;
    }

    @Override
    public void close() {
        _iterator = null;
    }
}
