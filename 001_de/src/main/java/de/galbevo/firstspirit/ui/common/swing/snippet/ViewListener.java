/*
 * Callback contract a snippet view uses to report selection changes and requests to show, remove
 * or open a context menu for items.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import java.util.List;

public interface ViewListener<T> {
	void onSelectionChanged(List<T> selection);

	void onShowRequested(T item);

	void onRemoveRequested(T item);

	void onContextMenuRequested(ExecutionContext context, List<T> items);

	/**
	 * Every callback is an empty no-op, so a listener subclasses this and overrides only the
	 * events it handles.
	 */
	class Adapter<T> implements ViewListener<T> {
		@Override
		public void onSelectionChanged(final List<T> selection) {
		}

		@Override
		public void onShowRequested(final T item) {
		}

		@Override
		public void onRemoveRequested(final T item) {
		}

		@Override
		public void onContextMenuRequested(final ExecutionContext context, final List<T> items) {
		}
	}
}
