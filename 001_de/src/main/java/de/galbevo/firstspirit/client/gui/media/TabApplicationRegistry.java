package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabConfiguration;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.client.gui.applications.MultiApplication;
import de.galbevo.firstspirit.client.gui.applications.TabListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for storing type depending tab applications.
 * This class provides access to registered entries to a given
 * media sub tab definition.
 */
class TabApplicationRegistry {
  private final List<TabApplication<?, ?>> _entries;

  TabApplicationRegistry() {
    _entries = new ArrayList<TabApplication<?, ?>>();
  }

  /**
   * Register a tab to this instance.
   *
   * @param tab Tab to be registered to this instance.
   */
  public void register(TabApplication<?, ?> tab) {
    // The list is locked on both register and lookup, so entries can be added while another thread
    // is searching.
    synchronized (_entries) {
      _entries.add(tab);
    }
  }

  /**
   * Open a tab application on given sub tab definition. This method will
   * ensure a created and registered tab to be inserted into multi
   * application. Tab selection for given application is determined through
   * selected lang and languages specified in media sub tab definition.
   *
   * @param application Instance of target multi application.
   * @param tab Sub tab definition for new tab.
   * @param selectedLang Some language for tab selection.
   * @return Product of tab creation or null if there is no entry for tab.
   */
  public ApplicationTab<?> open(MultiApplication application, MediaSubTabDefinition tab, Language selectedLang) {
    // The first registered entry that supports the extension wins, so the order of registration
    // decides between overlapping types.
    final TabApplication<?, ?> entry = get(tab);
    if (entry != null) {
      return open(application, entry, tab, selectedLang);
    }
    return null;
  }

  /**
   * Query entry for given sub tab definition.
   *
   * @param tab Sub tab definition to query.
   * @return Product of query or null if there is no entry for tab.
   */
  public TabApplication<?, ?> get(MediaSubTabDefinition tab) {
    synchronized (_entries) {
      final String extension = tab.getAccessor().getExtension();
      for (TabApplication<?, ?> entry : _entries) {
        if (entry.isSupported(extension)) {
          return entry;
        }
      }
    }
    return null;
  }

  private static <T, C extends ApplicationTabConfiguration> ApplicationTab<T> open(
    final MultiApplication multi,
    final TabApplication<T, C> entry,
    final MediaSubTabDefinition tab,
    final Language selectedLang) {
    final ApplicationType<T, C> type = entry.getType();
    final C configuration = entry.getConfiguration(tab);
    // Typed helper so type and configuration share the same type parameters and fit
    // openApplication.
    final ApplicationTab<T> applicationTab = multi.openApplication(type, configuration);

    applicationTab.addTabListener(new TabListener.Adapter() {
      @Override
      public void tabSelected() {
        // Content is opened lazily on first selection, so tabs in the background stay cheap until
        // they are viewed.
        entry.open(applicationTab, tab.getAccessor());
        // Removing the listener makes open run only once, even when the tab is selected again
        // later.
        applicationTab.removeTabListener(this);
      }
    });

    // Only the sub tab whose language matches the selected one is brought to the front; with no
    // selected language none is.
    if (selectedLang != null && selectedLang.equals(tab.getLanguage())) {
      applicationTab.setSelected();
    }

    return applicationTab;
  }
}
