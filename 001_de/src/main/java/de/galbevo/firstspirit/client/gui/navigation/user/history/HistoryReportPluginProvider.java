/*
 * Pages through the project's element history for the report. start fetches the history from
 * ProjectHistoryAgent and keeps an iterator over it; getNext takes up to count elements per call,
 * isRunning reports whether any remain, and close drops the iterator. serialize and deserialize
 * both return null.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.history;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ProjectHistoryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.plugin.report.DataProvider;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the data provider interface required by the report infrastructure.
 */
public class HistoryReportPluginProvider implements DataProvider<IDProvider> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(final SpecialistsBroker broker, final ParameterMap parameter) {
		final ProjectHistoryAgent historyAgent = broker.requireSpecialist(ProjectHistoryAgent.TYPE);
		_iterator = historyAgent.getElementHistory().iterator();
	}

	private Iterator<IDProvider> _iterator;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IDProvider> getNext(final int count) {
		// Before start or after close there is no iterator, and null is returned instead of an
		// empty list.
		if (_iterator != null) {
			final List<IDProvider> next = new ArrayList<IDProvider>();
			// Stops at count or at the end of the history: with 7 entries left and count 5, calls
			// return 5, then 2, then an empty list.
			for (int i = 0; i < count && _iterator.hasNext(); i++) {
				next.add(_iterator.next());
			}
			return next;
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRunning() {
		return _iterator != null && _iterator.hasNext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getTotal() {
		// -1 is returned because the size is never computed; the history is only walked on demand
		// through the iterator.
		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		_iterator = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String serialize(final IDProvider object) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDProvider deserialize(final String string) {
		return null;
	}
}
