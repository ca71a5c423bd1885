/*
 * Holds the media folder view's in-memory settings and turns them into a filter and a comparator
 * for IDProvider elements. The settings are the sort key and order, which item kinds to show,
 * whether folder contents are shown, the language and the view mode. Each setter stores a value
 * only when it differs from the current one, then calls the matching notify method, which reaches
 * the weakly held listeners. The view mode is read from the user's stored bindings at construction
 * and written back through an action event when it changes. The language is fetched lazily from
 * LanguageAgent, and the filter is cached until a show setting changes.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.ui.views.swing.mediastore.folder.MediaFilter;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class MediaFolderSettingsAgentImpl implements MediaFolderSettingsAgent {

    /**
     * Source of the user, action-event, language and UI agents; each is looked up on demand rather
     * than held in a field.
     */
    private final SpecialistsBroker _broker;

    private SortBy _sortBy;

    private SortOrder _sortOrder;

    private boolean _showPictures;

    private boolean _showFiles;

    private boolean _showFolders;

    private boolean _showFolderContents;

    private Language _language;

    /**
     * Cached result of getFilter; notifySettingsChanged sets it back to null so the next call
     * rebuilds it from the current show flags.
     */
    private MediaFilter _filter;

    /**
     * Used as a set: keys are listeners and values are always null. It is created on the first
     * addListener, so every notify method checks it for null. Weak keys let a listener with no
     * other strong reference drop out without being removed.
     */
    private WeakHashMap<Listener, Object> _listeners;

    private ViewMode _viewMode;

    public MediaFolderSettingsAgentImpl(final SpecialistsBroker broker) {
        _broker = broker;
        _sortBy = SortBy.NAME;
        _sortOrder = SortOrder.ASCENDING;

        final UserAgent userAgent = _broker.requireSpecialist(UserAgent.TYPE);
        final Map<String, String> userMap = userAgent.getUser().getUserBindings();
        final UserSettingsModel userSettings = new UserSettingsModel(userMap);
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a ViewMode
        // constant name; with no stored value, THUMBNAILS is used.
        _viewMode = userSettings.getMediaFolderViewMode() != null
                ? ViewMode.valueOf(userSettings.getMediaFolderViewMode())
                : ViewMode.THUMBNAILS;

        _showPictures = true;
        _showFiles = true;
        _showFolders = true;
        _showFolderContents = false;
    }

    @Override
    public SortBy getSortBy() {
        return _sortBy;
    }

    @Override
    public void setSortBy(final SortBy sortBy) {
        if (_sortBy != sortBy) {
            _sortBy = sortBy;
            notifySortingChanged();
        }
    }

    @Override
    public SortOrder getSortOrder() {
        return _sortOrder;
    }

    @Override
    public void setSortOrder(final SortOrder sortOrder) {
        if (_sortOrder != sortOrder) {
            _sortOrder = sortOrder;
            notifySortingChanged();
        }
    }

    @Override
    public ViewMode getViewMode() {
        return _viewMode;
    }

    @Override
    public void setViewMode(final ViewMode viewMode) {
        if (_viewMode != viewMode) {
            _viewMode = viewMode;
            notifyViewModeChanged();

            // update user settings
            final ActionEventsAgent agent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
            // Persists the constant's name, the same form the constructor hands to valueOf.
            agent.process(UserSettingsHandler.changeUserSetting(Pair.create("jc.mediaFolderViewMode", viewMode.name())), null); //: ignore result

            TrackingUtil.track(_broker, UsageTrackingPoint.MEDIA_FOLDER_VIEW_TYPE, HitCategory.SA, viewMode.name());
        }
    }

    @Override
    public boolean showPictures() {
        return _showPictures;
    }

    @Override
    public void setShowPictures(final boolean showPictures) {
        if (_showPictures != showPictures) {
            _showPictures = showPictures;
            notifySettingsChanged();
        }
    }

    @Override
    public boolean showFiles() {
        return _showFiles;
    }

    @Override
    public void setShowFiles(final boolean showFiles) {
        if (_showFiles != showFiles) {
            _showFiles = showFiles;
            notifySettingsChanged();
        }
    }

    @Override
    public boolean showFolders() {
        return _showFolders;
    }

    @Override
    public void setShowFolders(final boolean showFolders) {
        if (_showFolders != showFolders) {
            _showFolders = showFolders;
            notifySettingsChanged();
        }
    }

    @Override
    public boolean showFolderContents() {
        return _showFolderContents;
    }

    @Override
    public void setShowFolderContents(final boolean showFolderContents) {
        if (_showFolderContents != showFolderContents) {
            _showFolderContents = showFolderContents;
            notifySettingsChanged();
        }
    }

    @Override
    public Language getLanguage() {
        // Until a language is set or first read, the master language is used and then kept.
        if (_language == null) {
            final LanguageAgent languageAgent = _broker.requireSpecialist(LanguageAgent.TYPE);
            _language = languageAgent.getMasterLanguage();
        }
        return _language;
    }

    @Override
    public void setLanguage(final Language language) {
        final LanguageAgent languageAgent = _broker.requireSpecialist(LanguageAgent.TYPE);
        final List<Language> languages = languageAgent.getLanguages();
        if (!languages.contains(language)) {
            throw new IllegalArgumentException();
        }
        // Compared with the field, not with getLanguage(): right after construction _language is
        // null, so the first valid call always stores and notifies, even for the master language.
        if (!language.equals(_language)) {
            _language = language;
            notifyLanguageChanged();
        }
    }

    @Override
    public Filter.TypedFilter<IDProvider> getFilter() {
        if (_filter == null) {
            // Only the picture, file and folder flags feed the filter; showFolderContents still
            // clears the cache when it changes.
            _filter = new MediaFilter(showPictures(), showFiles(), showFolders());
        }
        return _filter;
    }

    @Override
    public Comparator<IDProvider> getComparator() {
        return new Comparator<IDProvider>() {
            @Override
            public int compare(final IDProvider a, final IDProvider b) {
                // Folders always sort before non-folders. This return comes before the order
                // check, so DESCENDING does not move them: a folder against a file gives -1 in
                // both orders.
                if (a.isFolder() != b.isFolder()) {
                    return a.isFolder() ? -1 : 1;
                }

                final int retVal = MediaFolderSettingsAgentImpl.this.compare(a, b);
                // Reversal is applied after the key comparison; for example, names "a" and "B"
                // give a negative value ascending and a positive one descending.
                if (getSortOrder() == SortOrder.DESCENDING) {
                    return retVal * -1;
                }
                return retVal;
            }
        };
    }

    /**
     * NAME compares UI display names ignoring case, MODIFIED compares the getLastChanged
     * timestamps numerically, and any other key throws.
     */
    private int compare(final IDProvider a, final IDProvider b) {
        switch (getSortBy()) {
            case NAME:
                final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
                return uiAgent.getDisplayName(a).compareToIgnoreCase(uiAgent.getDisplayName(b));
            case MODIFIED:
                return Long.valueOf(a.getLastChanged()).compareTo(b.getLastChanged());
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void addListener(final Listener listener) {
        if (_listeners == null) {
            _listeners = new WeakHashMap<Listener, Object>();
        }
        // Adding the same listener again leaves one entry.
        _listeners.put(listener, null);
    }

    private void notifySettingsChanged() {
        // Dropped first so that listeners calling getFilter from the callback get a filter built
        // from the new flags.
        _filter = null;
        if (_listeners != null) {
            for (Listener listener : _listeners.keySet()) {
                listener.onSettingsChanged();
            }
        }
    }

    private void notifySortingChanged() {
        if (_listeners != null) {
            for (Listener listener : _listeners.keySet()) {
                listener.onSortingChanged();
            }
        }
    }

    private void notifyViewModeChanged() {
        if (_listeners != null) {
            // Iterates a copy of the keys, so listeners added during a callback are not called in
            // this round.
            final Set<Listener> listeners = new HashSet<Listener>(_listeners.keySet());
            for (Listener listener : listeners) {
                listener.onViewModeChanged();
            }
        }
    }

    private void notifyLanguageChanged() {
        if (_listeners != null) {
            for (final Listener listener : _listeners.keySet()) {
                listener.onLanguageChanged();
            }
        }
    }
}
