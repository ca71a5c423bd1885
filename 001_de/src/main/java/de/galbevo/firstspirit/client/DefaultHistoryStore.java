/*
 * Keeps a most-recent-first list of up to 20 search strings in memory and mirrors it into a
 * java.util.prefs node named by the store identifier. The constructor reads the node once through
 * load, while add and clear change the list and then rewrite the whole node through save. Each
 * search string is stored as a preference key whose int value is its position in the list. When
 * the user preferences root cannot be reached, the node is null and the list lives only in memory.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.gui.HistoryStore;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

public class DefaultHistoryStore implements HistoryStore {

    /**
     * A history store containing the most recent search entries.
     */
    public static final DefaultHistoryStore RECENT_SEARCHES =
        new DefaultHistoryStore("fs.client.search.recent");


    private final static int MAX_ENTRIES = 20;

    private final List<String> _recentSearches = new ArrayList<String>();
    /**
     * Null when Preferences.userRoot threw AccessControlException; every save is skipped then.
     */
    private final Preferences _preferences;

    public DefaultHistoryStore(final String storeIdentifier) {
        Preferences rootPreferences = null;

        try {
            rootPreferences = Preferences.userRoot();
        } catch (final AccessControlException ignored) {
            Logging.logWarning("Cannot access preferences. persistency disabled.", DefaultHistoryStore.class);
        }

        _preferences = rootPreferences != null ? rootPreferences.node(storeIdentifier) : null;

        if (_preferences != null) {
            final List<String> strings = load(_preferences);
            _recentSearches.addAll(strings);
        }
    }

    private static List<String> load(final Preferences preferences) {
        try {
            // Each key holds its list position, so the array is filled by index; example: keys
            // bar=0 and foo=1 give [bar, foo]. An index of -1, or one at or beyond the key count,
            // throws, and the catch below turns that into an empty history.
            final String[] recent = new String[preferences.keys().length];
            for (final String key : preferences.keys()) {
                recent[preferences.getInt(key, -1)] = key;
            }
            return Arrays.asList(recent);
        } catch (final Exception e) {
            Logging.logWarning("Could not load recent searches from " + preferences.absolutePath() +
                " storeIdentifier=" + preferences.name(), e, DefaultHistoryStore.class);
            return Collections.emptyList();
        }
    }

    private void save(final Preferences preferences) {
        try {
            // The node is cleared first, so entries dropped from the list do not linger as keys.
            preferences.clear();
            int i = 0;
            for (final String search : _recentSearches) {
                // Keys longer than Preferences.MAX_KEY_LENGTH are cut to that length.
                preferences.putInt(fitKey(search), i++);
            }
        } catch (final Exception e) {
            Logging.logWarning("Could not save recent searches to " + preferences.absolutePath() +
                " storeIdentifier=" + preferences.name(), e, DefaultHistoryStore.class);
        }
    }

    private static String fitKey(final String search) {
        if (search.length() > Preferences.MAX_KEY_LENGTH) {
            return search.substring(0, Preferences.MAX_KEY_LENGTH);
        }
        return search;
    }

    @Override
    public List<String> get() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(_recentSearches);
    }

    /**
     * Adds a search string to the history.
     *
     * @param searchString the search string that is used for searching
     */
    @Override
    public void add(final String searchString) {
        if (searchString.trim().isEmpty()) {
            return;
        }
        // A repeated search is moved to the front rather than stored twice; indexOf matches by
        // equals, so case and whitespace must match exactly.
        final int lastIndex = _recentSearches.indexOf(searchString);
        if (lastIndex != -1) {
            _recentSearches.remove(lastIndex);
        }

        _recentSearches.add(0, searchString);

        // Only store up to MAX_ENTRIES
        if (_recentSearches.size() > MAX_ENTRIES) {
            // At most one entry can be over the limit, since each add inserts one; example: 20
            // entries plus a new one gives 21, and the oldest at index 20 is dropped.
            _recentSearches.remove(_recentSearches.size() - 1);
        }

        if (_preferences != null) {
            save(_preferences);
        }
    }

    /**
     * Clear the history, reset it to an empty state.
     */
    @Override
    public void clear() {
        _recentSearches.clear();
        if (_preferences != null) {
            save(_preferences);
        }
    }
}
