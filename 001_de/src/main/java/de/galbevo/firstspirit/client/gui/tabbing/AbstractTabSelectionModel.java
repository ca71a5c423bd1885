/*
 * Keeps the ordered list of open tabs and the index of the selected one, and tells registered
 * TabModelChangeListeners about each insert, selection, move, replacement, close and property
 * change. Subclasses supply createTabContext; addTab, closeTab and moveTab adjust
 * _selectedTabIndex together with the list so the index stays consistent with the tabs. Closed and
 * replaced tabs have their configuration torn down before listeners hear of it.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Objects;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractTabSelectionModel implements TabModelReader {
  protected final List<TabContext> _tabs;
  protected final Set<TabModelChangeListener> _listener;
  /**
   * -1 means no selection; getSelectedTab also returns null for an index past the end.
   */
  private int _selectedTabIndex = -1;

  public AbstractTabSelectionModel() {
    _tabs = new CopyOnWriteArrayList<TabContext>();
    _listener = new ConcurrentHashSet<TabModelChangeListener>();
    _selectedTabIndex = -1;
  }

  public TabContext getSelectedTab() {
    return _selectedTabIndex > -1 && _selectedTabIndex < _tabs.size() ? _tabs.get(_selectedTabIndex) : null;
  }

  public List<TabContext> getTabs() {
    return Collections.unmodifiableList(_tabs);
  }


  /**
   * A failing listener is logged and the loop continues, except for the LocalizableError case
   * below.
   */
  protected final void notifyListeners(final UnaryProcedure<TabModelChangeListener> notifier) {
    for (TabModelChangeListener listener : _listener) {
      try {
        notifier.invoke(listener);
      } catch (Throwable e) {
        if (e instanceof LocalizableError) {
          final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
          if (uncaughtExceptionHandler != null) {
            // localizable errors are handed to the thread's handler, remaining listeners are skipped
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
            return;
          }
        }
        Logging.logError("TabModelChangeListener '" + listener + "' notification failed.", e, AbstractTabSelectionModel.class);
      }
    }
  }

  public void closeTab(final TabConfiguration configuration) {
    final TabContext context = getTabContext(configuration);
    if (context != null) {
      closeTab(context);
    }
  }

  /**
   * Example with tabs A, B, C and C selected (index 2): closing C is the last-tab case and selects
   * B at 1; closing A shifts the index to 1, still C; closing B while B is selected keeps index 1,
   * which now holds C. Closing the only tab leaves -1.
   */
  public void closeTab(final TabContext context) {
    int index = _tabs.indexOf(context);

    if (index > -1) {
      final TabContext lastSelectedTab = getSelectedTab();
      // adjust selected index
      if (index < _selectedTabIndex) {
        // selected tab will be next to it
        _selectedTabIndex--;
      } else if (index == _selectedTabIndex && _selectedTabIndex == _tabs.size() - 1) {
        // the last tab will be the selected, if the closed tab was
        _selectedTabIndex--;
      }

      _tabs.remove(index);
      // Read after removal so it reflects the adjusted index; listeners only get tabSelected when
      // this differs from the tab selected before.
      final TabContext newSelection = getSelectedTab();
      context.getConfig().tearDown();
      notifyListeners(new UnaryProcedure<TabModelChangeListener>() {
        public void invoke(final TabModelChangeListener listener) {
          listener.tabClosed(context);
          if (newSelection != null && !Objects.equal(newSelection, lastSelectedTab)) {
            // When closing the active tab, we need to alter the selection even though conventional
            // tab models would not do so.
            listener.tabSelected(newSelection);
          }
        }
      });
    }
  }

  public void invalidateTab(final TabContext context) {
    notifyListeners(new UnaryProcedure<TabModelChangeListener>() {
      public void invoke(final TabModelChangeListener listener) {
        listener.tabInvalidated(context);
      }
    });
  }

  public void selectTab(final TabContext context) {
    final int index = _tabs.indexOf(context);
    // An unknown context keeps the old index, yet listeners are still told it was selected.
    _selectedTabIndex = index > -1 ? index : _selectedTabIndex;
    notifyListeners(new UnaryProcedure<TabModelChangeListener>() {
      public void invoke(final TabModelChangeListener listener) {
        listener.tabSelected(context);
      }
    });
  }

  /**
   * targetIndex counts positions before the tab is taken out. Example with A, B, C, D and B
   * selected: moving A from 0 to 3 gives newIndex 2, the order B, C, A, D, and the selection
   * shifts from 1 to 0 so it stays on B.
   */
  public void moveTab(final TabContext context, int targetIndex) {
    final int currentIndex = _tabs.indexOf(context);
    // already at the target position
    if (currentIndex == targetIndex) {
      return;
    }
    final boolean selected = _selectedTabIndex == currentIndex;
    // Nachzieheffekt berücksichtigen
    if (currentIndex < targetIndex) {
      targetIndex--;
    }
    final int newIndex = targetIndex;
    _tabs.remove(context);
    _tabs.add(newIndex, context);

    if (selected) {
      _selectedTabIndex = newIndex;
    } else if (currentIndex > _selectedTabIndex && newIndex <= _selectedTabIndex) {
      _selectedTabIndex++;
    } else if (currentIndex < _selectedTabIndex && newIndex >= _selectedTabIndex) {
      _selectedTabIndex--;
    }
    notifyListeners(new UnaryProcedure<TabModelChangeListener>() {
      public void invoke(final TabModelChangeListener listener) {
        listener.tabMoved(context, newIndex);
      }
    });
  }

  public void addTabModelListener(final TabModelChangeListener listener) {
    // The listener is stored wrapped in a proxy from RunsInEDTProxyFactory, not as the instance
    // passed in.
    _listener.add(RunsInEDTProxyFactory.createRunsInEDTProxy(TabModelChangeListener.class, listener));
  }

  public int getSize() {
    return _tabs.size();
  }

  public <C> void traverse(final Class<C> configurationType, final TabContextEvaluator<C> evaluator) {
    Util.traverse(_tabs, configurationType, evaluator);
  }

  public void notifyTabPropertyChanged(final TabContext tabContext, final Object propertyKey) {
    notifyListeners(new UnaryProcedure<TabModelChangeListener>() {
      public void invoke(final TabModelChangeListener listener) {
        listener.tabPropertyChanged(tabContext, propertyKey);
      }
    });
  }

  public void replaceSelectedTab(TabConfiguration tabConfiguration) {
    final TabContext tabContext = createTabContext(tabConfiguration);
    final TabContext oldTabContext = getSelectedTab();
    if (oldTabContext != null) {
      replaceContext(tabContext, oldTabContext);
    } else {
      // no selected tab to replace, open a new one
      addTab(tabContext, true);
    }
  }

  /**
   * oldTabContext must be in the list, as indexOf's -1 would make set fail; the selected index is
   * left as is, and the new tab is reported both as replacing the old one and as selected.
   */
  protected void replaceContext(final TabContext tabContext, final TabContext oldTabContext) {
    int index = _tabs.indexOf(oldTabContext);
    _tabs.set(index, tabContext);
    oldTabContext.getConfig().tearDown();
    notifyListeners(new UnaryProcedure<TabModelChangeListener>() {
      public void invoke(final TabModelChangeListener listener) {
        listener.tabReplaced(tabContext, oldTabContext);
        listener.tabSelected(tabContext);
      }
    });
  }

  public TabContext addTab(final TabConfiguration tabConfiguration, boolean select, final int position) {
    final TabContext context = createTabContext(tabConfiguration);
    addTab(context, select, position);
    return context;
  }

  public TabContext addTab(final TabConfiguration tabConfiguration, boolean select) {
    return addTab(tabConfiguration, select, -1);
  }

  protected abstract TabContext createTabContext(final TabConfiguration configuration);

  /**
   * A negative or too large position appends, and the first tab added is always selected.
   * Inserting at or before the selection shifts it: with index 1 selected, inserting at 1 moves it
   * to 2. Listeners are called directly here, so exceptions from tabInserted are not caught as in
   * notifyListeners.
   */
  protected void addTab(final TabContext tabContext, boolean select, int position) {
    if (position < 0 || position > _tabs.size()) {
      position = _tabs.size();
    }

    select |= _tabs.isEmpty();

    _tabs.add(position, tabContext);
    if (position <= _selectedTabIndex) {
      _selectedTabIndex++;
    }

    for (TabModelChangeListener tabModelListener : _listener) {
      tabModelListener.tabInserted(tabContext, position);
    }

    if (select) {
      selectTab(tabContext);
    }
  }

  protected void addTab(final TabContext tabContext, boolean select) {
    addTab(tabContext, select, -1);
  }

  protected TabContext getTabContext(final TabConfiguration configuration) {
    for (TabContext tabContext : _tabs) {
      // Matches by identity, not equals; null when no tab uses this configuration.
      if (tabContext.getConfig() == configuration) {
        return tabContext;
      }
    }
    return null;
  }
}
