package de.galbevo.firstspirit.access.search;

import de.galbevo.firstspirit.access.Public;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.manager.SearchSettings;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A filter that provides its own segments and names the UI class that edits them. The UI is
 * created from getUIClass() and works through a SegmentProvider, never on the model directly.
 */
public interface SearchFilter extends SegmentProvider, Public {
	interface SystemSearchFilter extends SearchFilter {
	}

	/**
	 * Pre-filters are Serializable, so any state they hold must be serializable as well.
	 */
	interface SearchPreFilter extends SearchFilter, Serializable {
		/**
		 * Returns an iterator of ID providers for given parameters.
		 *
		 * @param project Project instance to operate on
		 * @param user    User instance
		 * @param rules   a <code>Set</code> of strings with abbreviations for the rules
		 * @param params  Optional parameters
		 */
		Iterator<IDProvider> getElements(Project project, User user, Set<String> rules, Map<String, String> params);
	}

	/**
	 * Call-back interface for custom settings of the search config on demand.
	 */
	interface SearchConfigCallback {
		/**
		 * Called with the settings object so a filter can adjust the configuration just before it
		 * is used.
		 */
		void config(SearchSettings config);
	}

	/**
	 * The UI must not access the model directly. A new UI is created by calling {@link #getUIClass()}. The UI must follow
	 * the following condition:
	 * - empty constructor without arguments
	 * - {@link SegmentProvider} function of the search filter is represented by the UI including all necessary values
	 *
	 * @param <T> type of the selectable elements
	 */
	interface SearchFilterUI<T> {
		/**
		 * Callback the UI uses to push selection changes back to whoever hosts it.
		 */
		interface SearchFilterNotificationHost {
			void clearSelection();

			void select(Object object, boolean record);
		}

		/**
		 * The broker is passed in on each call, so the UI needs no reference of its own to obtain
		 * services.
		 */
		JComponent getComponent(SpecialistsBroker specbrk);

		/**
		 * Pre-determined filter title matching this filter.
		 *
		 * @return The title string.
		 */
		String getTitle();

		/**
		 * Pre-determined filter icon matching this filter.
		 *
		 * @return The icon.
		 */
		Icon getIcon();

		/**
		 * Must be set before the UI can report selection changes to its host.
		 */
		void setNotificationHost(SearchFilterNotificationHost searchFilterNotificationHost);

		void clearSelection();

		void selectAll();

		// select the given object (type depends on the filter type) in the ui
		void select(T object);

		/**
		 * Text shown to the user for the current selection.
		 */
		String getSelectionDisplayString();

		/**
		 * Current selection as list of elements.
		 *
		 * @return List of elements.
		 */
		List<T> getSelection();

		/**
		 * The current segment provider depending on the current user input. The segment provider can't depend on any knowledge
		 * about the UI but depends fully only on the model.
		 *
		 * @return segment provider as current selection
		 */
		SegmentProvider getSegmentProvider();
	}

	/**
	 * Return the class of UI for this search filter.
	 *
	 * @return UI class
	 */
	Class<? extends SearchFilterUI<?>> getUIClass();

	/**
	 * Set segment provider in "this" filter. This can be the class itself or the class which represent the filter model.
	 *
	 * @param segmentProvider the segment provider to use
	 */
	void setSegmentProvider(SegmentProvider segmentProvider);
}
