/*
 * Keeps a copy of the viewport list given to init and the current selection; setSelection stores
 * the value and calls every listener in registration order, even when the selection is unchanged.
 */
package de.galbevo.firstspirit.client.gui.applications.mpp;

import de.galbevo.firstspirit.access.project.PreviewViewport;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard viewport model implementation.
 */
class ViewportModelImpl implements ViewportModel {

	private final List<SelectionListener> _selectionListeners = new ArrayList<>();

	private List<PreviewViewport> _viewports;
	private PreviewViewport _selection;


	/**
	 * Must run before getViewports, which otherwise returns null; the list is copied, so later
	 * changes by the caller do not show here.
	 */
	public void init(final List<PreviewViewport> viewports) {
		_viewports = new ArrayList<PreviewViewport>(viewports);
	}


	@Override
	public List<PreviewViewport> getViewports() {
		return _viewports;
	}


	@Override
	public PreviewViewport getSelection() {
		return _selection;
	}


	@Override
	public void setSelection(final PreviewViewport selection) {
		_selection = selection;
		for (final SelectionListener listener : _selectionListeners) {
			listener.onSelect(_selection);
		}
	}


	@Override
	public void addSelectionListener(final SelectionListener listener) {
		_selectionListeners.add(listener);
	}

}
