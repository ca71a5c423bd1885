/*
 * Builds the Swing panel for one side (an Aspect) of a comparison: a main tab bar holding the
 * compared element, a store line, a sub tab bar of languages, an optional revision selector and a
 * viewport for the form view. Any change of element, language or revision ends in updateView,
 * which runs call() through GuiUtil.execute and waits up to 110 ms before showing a loading
 * indicator instead. call() builds the ComparisonFormView view under _block and attaches it on the
 * event dispatch thread under _attachLock, then informs ViewStateChangeListeners. Linked
 * TabbedView siblings keep their language tabs in step and link their form views, while revision
 * changes keep the two sides ordered through the host's Navigator. In editable mode, which only
 * the ORIGINAL side allows, form views are cached per element so that store, undo, validate and
 * change queries can reach them later.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.common.LookUp;
import de.galbevo.common.event.Notifyable;
import de.galbevo.common.event.SimpleNotifier;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.gui.RunsInEDTProxyFactory;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.gui.Navigator;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.applications.RevisionSelectionListener;
import de.galbevo.firstspirit.client.gui.applications.RevisionSelector;
import de.galbevo.firstspirit.client.gui.tabbing.AbstractTabSelectionModel;
import de.galbevo.firstspirit.client.gui.tabbing.FsMainTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.FsSubTabStyle;
import de.galbevo.firstspirit.client.gui.tabbing.TabButtonView;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelContext;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.views.controls.ErrorView;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Acts as revision listener, display settings listener and the Callable that GuiUtil.execute runs
 * to build the current view off the calling thread.
 */
public class TabbedView implements RevisionSelectionListener, DisplaySettingsAware, Callable<JComponent> {

  /**
   * Built lazily by getComponent; the tab models below exist only after that first call, so
   * setElement, setLanguage and modeChanged need it to have run.
   */
  private JPanel                                   _panel;

  private TabButtonView                            _mainTabView;
  private TabButtonView                            _subTabView;

  /**
   * Created together with the main tab view in getMainTabView; the reader's tab contexts route tab
   * clicks to this context.
   */
  private ElementTabModelContext                   _elementTabModelContext;
  private ElementTabModelReader                    _elementTabSelectionModel;
  private final Window                             _owner;
  private final ComparisonHost                     _host;
  private final Aspect                             _aspect;
  private final boolean                            _showRevisionSelector;
  private final boolean                            _useLanguages;

  /**
   * _block lets only one call() build a view at a time; _attachLock is held while call() attaches
   * its result, and updateView's spinner step only runs if it can take this lock at once.
   */
  private final Lock                               _block      = new ReentrantLock();
  private final Lock                               _attachLock = new ReentrantLock();
  private LanguageTabModelContext                  _languageTabModelContext;
  private LanguageTabModelReader                   _languageTabSelectionModel;
  /**
   * Kept symmetric by addSibling, so every sibling also lists this view.
   */
  private Set<TabbedView>                          _siblings   = new HashSet<TabbedView>();
  private JComponent                               _view;
  /**
   * Holds the current view in CENTER and, on the side opposite ORIGINAL, the changes bar in EAST.
   */
  private JPanel                                   _viewport;
  private SimpleNotifier<ViewStateChangeListener, ViewStateChangedEvent> _notifier;
  private RevisionSelector<Aspect> _revisionSelector;

  /**
   * Created only for the aspect opposite ORIGINAL, on the first setViewComponent call that has a
   * viewport.
   */
  private ChangesBar _changesBar;
  private boolean _editable;
  /**
   * Form view for the selected element; destroyViews sets it to null so the next getView creates
   * or fetches a fresh one.
   */
  private ComparisonFormView _comparisonFormView;
  /**
   * Filled only while editable; keeps each edited element's form view, even after it is no longer
   * current, for isModified, store, undo and validate.
   */
  private Map<ComparisonElement, ComparisonFormView> _modifiedComparisonFormViews = new HashMap<ComparisonElement, ComparisonFormView>();
  /**
   * Spinner shown before the first real view and whenever a view build takes longer than
   * updateView's wait.
   */
  private JLabel _loader;

  /**
   * Shows the revision selector and offers a tab for every language.
   */
  public TabbedView(final Window owner, final ComparisonHost host, final Aspect aspect) {
    this(owner, host, aspect, true, true);
  }

  public TabbedView(final Window owner, final ComparisonHost host, final Aspect aspect, final boolean showRevisionSelector,
                    final boolean useLanguages) {
    _owner = owner;
    _host = host;
    _aspect = aspect;
    _showRevisionSelector = showRevisionSelector;
    _useLanguages = useLanguages;
  }

  /**
   * HashSet.add returning false ends the mutual call: a.addSibling(b) adds b and calls
   * b.addSibling(a), which adds a and calls a.addSibling(b), which stops. Form views are linked
   * here only if both exist; otherwise getView links them later.
   */
  public void addSibling(TabbedView sibling) {
    if (_siblings.add(sibling)) {
      if (_comparisonFormView != null && sibling._comparisonFormView != null) {
        _comparisonFormView.addSibling(sibling._comparisonFormView);
      }

      sibling.addSibling(this);
    }
  }

  /**
   * Rows top to bottom: main tabs, store line, sub tabs, revision selector if shown, then the
   * viewport taking the remaining height; with the selector the row counter reaches 4 for the
   * viewport, without it 3.
   */
  public JComponent getComponent() {
    if (_panel == null) {
      final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
      final double p = TableLayout.PREFERRED;
      final double f = TableLayout.FILL;
      if (_showRevisionSelector) {
        _panel = FsPanel.create(new TableLayout(
            new double[]{f},
            new double[]{p, p, p, p, f}
        ));
      } else {
        _panel = FsPanel.create(new TableLayout(
            new double[]{f},
            new double[]{p, p, p, f}
        ));
      }
      int row = 0;
      // getMainTabView and getSubTabView create the tab models on this first call.
      _panel.add(wrapTabButtonView(getMainTabView()), cb.at(0, row++));
      _panel.add(new StoreLinePanel(Store.Type.PAGESTORE), cb.at(0, row++));
      _panel.add(wrapTabButtonView(getSubTabView()), cb.at(0, row++));
      if (_showRevisionSelector) {
        final JComponent revisionSelector = getRevisionSelector().getComponent();
        revisionSelector.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")));
        _panel.add(getRevisionSelector().getComponent(), cb.at(0, row++));
      }
      _panel.add(_viewport = FsPanel.create(new BorderLayout(0, 0)), cb.at(0, row));
      // updateView returns at once while the viewport is not showing, so the first SHOWING_CHANGED
      // event triggers the first real build; the listener removes itself after that single event.
      _viewport.addHierarchyListener(new HierarchyListener() {
        @Override
        public void hierarchyChanged(final HierarchyEvent e) {
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            updateView();
            _viewport.removeHierarchyListener(this);
          }
        }
      });
      // Placed before any view exists so the panel shows a spinner until call() attaches a real
      // view.
      _loader = new LoadingIndicator(32);
      setViewComponent(_loader); // initially
      // Fixes the minimum width at 400 while keeping the layout's own minimum height.
      _panel.setMinimumSize(new Dimension(400, _panel.getMinimumSize().height));
    }

    return _panel;
  }

  /**
   * Does nothing until the revision selector has been created.
   */
  void navigatorChanged() {
    if (_revisionSelector != null) {
      _revisionSelector.setNavigator(_host.getNavigator());
    }
  }

  /**
   * Created on first use; registering this view as listener makes selector choices arrive in
   * revisionChanged.
   */
  private RevisionSelector<Aspect> getRevisionSelector() {
    if (_revisionSelector == null) {
      _revisionSelector = new RevisionSelector<Aspect>(_aspect, LookUp.getNotNull(GuiHost.class), _host.getBroker(), _owner);
      _revisionSelector.addRevisionSelectionListener(this);
    }
    return _revisionSelector;
  }

  /**
   * Swaps the viewport content; a null view becomes an empty panel, so after this call _view is
   * never null.
   */
  private void setViewComponent(final JComponent view) {
    if (_view != null && _viewport != null) {
      _viewport.remove(_view);
    }

    _view = view != null ? view : FsPanel.create(); // Empty panel if null
    if (_viewport != null) {
      _viewport.add(_view, BorderLayout.CENTER);

      // The changes bar is created once, then pointed at each new view so its marks refer to what
      // is shown.
      if (_aspect == Aspect.ORIGINAL.opposite()) {
        if (_changesBar == null) {
          _changesBar = new ChangesBar(_host);
          _viewport.add(_changesBar.getComponent(), BorderLayout.EAST);
        }

        _changesBar.setReferenceView(_view);
      }

      // Needed because components were added and removed after the viewport was laid out.
      _viewport.revalidate();
      _viewport.repaint();

    }
  }

  /**
   * Returns null, shown as an empty panel, unless an element tab, a language tab and a navigator
   * revision for this aspect are all present. In editable mode the cached view for the element
   * wins; otherwise the current form view is reused, or created at the navigator's revision after
   * destroyViews cleared it.
   */
  private JComponent getView() {
    ComparisonElement selectedElement = getSelectedElement();
    Revision selectedRevision = _host.getNavigator().get(_aspect);
    Language selectedLanguage = getSelectedLanguage();
    if (selectedElement != null && selectedRevision != null && selectedLanguage != null) {
      ComparisonFormView oldComparisonFormView = _comparisonFormView;
      // The old view's sibling links are dropped here and rebuilt below for whichever view ends up
      // current.
      if (oldComparisonFormView != null) {
        oldComparisonFormView.removeSiblings();
      }

      ComparisonFormView comparisonFormView = null;
      if (_editable) {
        comparisonFormView = _modifiedComparisonFormViews.get(selectedElement);
      }

      if (comparisonFormView != null) {
        _comparisonFormView = comparisonFormView;
      } else {
        if (_comparisonFormView == null) {
          _comparisonFormView = new ComparisonFormView(_host, _aspect, selectedElement, selectedRevision);
          _comparisonFormView.setEditable(_editable);
        }
        comparisonFormView = _comparisonFormView;

        // Caches the new view under its element so later edits stay reachable after switching
        // elements.
        if (_editable) {
          _modifiedComparisonFormViews.put(selectedElement, comparisonFormView);
        }
      }

      if (comparisonFormView != null) {
        // Links only siblings whose form view already exists; addSibling links the rest when they
        // appear.
        for (TabbedView sibling : _siblings) {
          if (sibling._comparisonFormView != null) {
            comparisonFormView.addSibling(sibling._comparisonFormView);
          }
        }

        // A failure while building the language view is shown as an ErrorView in place of the form
        // instead of leaving the caller.
        try {
          return comparisonFormView.getView(selectedLanguage);
        } catch (Exception e) {
          return new ErrorView(_host.getBroker(), e).getComponent();
        }
      }
    }
    return null;
  }

  /**
   * Unlinks the current form view from every sibling's view before dropping it; cached entries in
   * _modifiedComparisonFormViews stay.
   */
  private void destroyViews() {
    if (_comparisonFormView != null) {
      for (TabbedView sibling : _siblings) {
        _comparisonFormView.removeSibling(sibling._comparisonFormView);
      }
    }
    _comparisonFormView = null;
  }

  /**
   * Puts the tab buttons beside an empty filler at the CENTER of a container, using the style's
   * layout constraint, and fixes the container's preferred height to the style's tab bar height
   * while keeping its preferred width.
   */
  private static JComponent wrapTabButtonView(final TabButtonView tabButtonView) {
    final JPanel wrapper = FsPanel.create(new BorderLayout(0, 0));
    wrapper.setOpaque(false);
    wrapper.setName(tabButtonView.getTabStyle().getName());
    final JPanel container = FsPanel.create(new BorderLayout(0, 0));
    container.setName("buttonPanelContainer");
    container.add(FsPanel.create(), BorderLayout.CENTER);
    container.add(tabButtonView.getComponent(), tabButtonView.getTabStyle().getTabsBarLayoutConstraint());

    final Dimension size = container.getPreferredSize();
    size.height = tabButtonView.getTabStyle().getTabsBarHeight();
    container.setPreferredSize(size);

    wrapper.add(container);
    return wrapper;
  }

  /**
   * The model listener makes the button view follow tabs added, replaced or closed in the model.
   */
  private TabButtonView getMainTabView() {
    if (_mainTabView == null) {
      _mainTabView = new TabButtonView(new FsMainTabStyle(), false);
      _elementTabModelContext = new ElementTabModelContext();
      _elementTabSelectionModel = new ElementTabModelReader();
      _elementTabSelectionModel.addTabModelListener(_mainTabView);
    }
    return _mainTabView;
  }

  /**
   * Keeps a single element tab: the first call adds and selects it, later calls replace the
   * selected one. The reader's addTab and replaceSelectedTab already refresh the view; the last
   * line refreshes again once the meta tab has been added or removed.
   */
  public void setElement(ComparisonElement element, boolean showMetaDataTab) {
    updateRevisionSelector(element);

    final ElementTabConfiguration configuration = new ElementTabConfiguration(element);
    if (_elementTabSelectionModel.getSize() == 0) {
      _elementTabSelectionModel.addTab(configuration, true);
    } else {
      _elementTabSelectionModel.replaceSelectedTab(configuration);
    }

    // Adds or removes the META_LANGUAGE tab only when its presence differs from showMetaDataTab,
    // so repeated calls with the same flag change nothing.
    final boolean containsMetaTab = getMetaTab() != null;
    if (containsMetaTab && !showMetaDataTab) {
      removeMetaTab();
    } else if (!containsMetaTab && showMetaDataTab) {
      addMetaTab();
    }
    elementOrRevisionSelectionChanged();
  }

  /**
   * While editable, universal changes of the language being left, unless it is META_LANGUAGE, are
   * transferred before switching. The first tab whose language equals the argument is then
   * selected through the context, which also syncs siblings; with no match no tab changes.
   */
  void setLanguage(final Language language) {
    if (_editable) {
      TabContext context = _languageTabSelectionModel.getSelectedTab();
      if (context != null) {
        LanguageTabConfiguration config = (LanguageTabConfiguration) context.getConfig();
        Language selectedLanguage = config.getLanguage();
        if (!ComparisonWindow.META_LANGUAGE.equals(selectedLanguage)) {
          _comparisonFormView.transferUniversalChangesFrom(selectedLanguage);
        }
      }
    }
    for (TabContext context : _languageTabSelectionModel.getTabs()) {
      LanguageTabConfiguration config = (LanguageTabConfiguration) context.getConfig();
      if (language.equals(config.getLanguage())) {
        _languageTabModelContext.selectTab(context);
        return;
      }
    }
  }

  /**
   * Linear search over the language tabs; null when no META_LANGUAGE tab exists.
   */
  private TabContext getMetaTab() {
    for (final TabContext tabContext : _languageTabSelectionModel.getTabs()) {
      if (ComparisonWindow.META_LANGUAGE.equals(((LanguageTabConfiguration) tabContext.getConfig()).getLanguage())) {
        return tabContext;
      }
    }

    return null;
  }

  /**
   * The getMetaTab check prevents a second meta tab; it is fixed and is selected only if it
   * becomes the only tab.
   */
  private void addMetaTab() {
    if (getMetaTab() == null) {
      final LanguageTabConfiguration configuration = new LanguageTabConfiguration(_host.getBroker(), ComparisonWindow.META_LANGUAGE);
      configuration.beFixed();
      _languageTabSelectionModel.addTab(configuration, _languageTabSelectionModel.getSize() == 0); // select as first tab
    }
  }

  private void removeMetaTab() {
    final TabContext metaTab = getMetaTab();
    if (metaTab != null) {
      _languageTabSelectionModel.closeTab(metaTab);
    }
  }

  /**
   * Offers every language from the LanguageAgent, or just the host's selected language for this
   * aspect when languages are not used, filtered by ClientUtil.isLanguageVisible. Only the first
   * added tab is selected; if none is visible, getSelectedLanguage returns null and getView shows
   * an empty panel.
   */
  private TabButtonView getSubTabView() {
    if (_subTabView == null) {
      _subTabView = new TabButtonView(new FsSubTabStyle(), false);
      _languageTabModelContext = new LanguageTabModelContext();
      _languageTabSelectionModel = new LanguageTabModelReader();
      _languageTabSelectionModel.addTabModelListener(_subTabView);
      GuiHost guiHost = LookUp.getNotNull(GuiHost.class);
      LanguageAgent languageAgent = _host.getBroker().requireSpecialist(LanguageAgent.TYPE);
      List<Language> languages = _useLanguages ? languageAgent.getLanguages() : Collections.singletonList(_host.getSelectedLanguage(_aspect));
      // Add tabs for languages
      for (Language language : languages) {
        if (ClientUtil.isLanguageVisible(guiHost, language)) {
          LanguageTabConfiguration configuration = new LanguageTabConfiguration(_host.getBroker(), language);
          _languageTabSelectionModel.addTab(configuration, _languageTabSelectionModel.getSize() == 0); // select as first tab
        }
      }
    }
    return _subTabView;
  }

  /**
   * Re-applies sibling sync from the current language tab under the rules of the host's new mode.
   */
  public void modeChanged() {
    _languageTabModelContext.syncSelectSiblings();
  }

  /**
   * Created on first use; each event is passed to the listener's viewStateChanged.
   */
  private SimpleNotifier<ViewStateChangeListener, ViewStateChangedEvent> getNotifier() {
    if (_notifier == null) {
      _notifier = SimpleNotifier.on(this, new Notifyable<ViewStateChangeListener, ViewStateChangedEvent>() {
        @Override
        public void notify(final ViewStateChangeListener listener, final ViewStateChangedEvent event) {
          listener.viewStateChanged(event);
        }
      });
    }

    return _notifier;
  }

  void addViewStateChangeListener(final ViewStateChangeListener listener) {
    getNotifier().addListener(listener);
  }

  /**
   * Null when no element tab is selected, which makes getView return null.
   */
  private ComparisonElement getSelectedElement() {
    final TabContext selectedElementTab = _elementTabSelectionModel.getSelectedTab();
    if (selectedElementTab != null) {
      return ((ElementTabConfiguration) selectedElementTab.getConfig()).getElement();
    }

    return null;
  }

  /**
   * Null when no language tab is selected.
   */
  Language getSelectedLanguage() {
    final TabContext selectedLanguageTab = _languageTabSelectionModel.getSelectedTab();
    if (selectedLanguageTab != null) {
      return ((LanguageTabConfiguration) selectedLanguageTab.getConfig()).getLanguage();
    }

    return null;
  }

  /**
   * Only IDProviderComparisonElement selections move the revision selector to their underlying
   * element; the current form view is always dropped and rebuilt.
   */
  private void elementOrRevisionSelectionChanged() {
    if (_revisionSelector != null) {
      final ComparisonElement element = getSelectedElement();
      if (element instanceof IDProviderComparisonElement) {
        _revisionSelector.setElementWithoutDestroyingNavigator(((IDProviderComparisonElement) element).getElement());
      }
    }

    destroyViews();
    updateView();
  }

  /**
   * Runs call() through GuiUtil.execute and waits 110 ms. If the build finishes in time, call()
   * has already attached the view; if not, the spinner is shown and the differences cleared while
   * call() keeps running and replaces the spinner when done.
   */
  private void updateView() {
    if (_viewport == null || !_viewport.isShowing()) {
      return;
    }

    try {
      final Future<JComponent> future = GuiUtil.execute(this);
      future.get(110, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {/*ignored*/} catch (ExecutionException e) {
      // A failure inside call() is passed on through Objects.rethrowTargetException instead of
      // being swallowed.
      Objects.rethrowTargetException(e);
    } catch (TimeoutException e) {
      // not yet available: show spinner
      if (_attachLock.tryLock()) {
        try {
          // The proxy runs the Runnable as its RunsInEDT annotation directs, here on the event
          // dispatch thread in WAIT mode, so Swing is touched only there.
          RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
            @Override
            @RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
            public void run() {
              setViewComponent(_loader);
              resetDifferences();
            }
          }).run();
        } finally {
          _attachLock.unlock();
        }
      }
    }
  }

  @Override
  public JComponent call() throws Exception {
    _block.lock();
    try {
      final JComponent view = getView();
      _attachLock.lock();
      try {
        RunsInEDTProxyFactory.createRunsInEDTProxy(Runnable.class, new Runnable() {
          @Override
          @RunsInEDT(RunsInEDT.ExecutionMode.WAIT)
          public void run() {
            setViewComponent(view);
            final ComparisonElement selectedElement = getSelectedElement();
            final Language selectedLanguage = getSelectedLanguage();
            if (selectedElement != null && selectedLanguage != null) {
              getNotifier().notifyListeners(new ViewStateChangedEvent(_aspect, selectedElement, selectedLanguage, _host.getNavigator().get(_aspect)));
            }
          }
        }).run();
      } finally {
        _attachLock.unlock();
      }
      return view;
    } finally {
      _block.unlock();
    }
  }

  @Override
  public void revisionChanged(Revision revision) {
    if (_aspect == Aspect.ORIGINAL && _editable) {
      return;
    }

    if (_comparisonFormView != null) {
      _comparisonFormView.setRevision(revision);
      updateView();
    }

    getNotifier().notifyListeners(new ViewStateChangedEvent(_aspect, getSelectedElement(), getSelectedLanguage(), revision));

    // move the opposite side's revision if it is out of order with (or, when comparing, equal to) this one
    final Navigator<Aspect, Revision> navigator = _host.getNavigator();
    // For ORIGINAL nothing moves when this revision compares greater, or equal while translating;
    // otherwise the opposite side goes to navigator.next(revision, null). REFERENCE mirrors this
    // with less than and previous. Example: in COMPARE mode with both sides on equal revisions, an
    // ORIGINAL change gives compared 0 and isTranslating false, so the opposite side is moved.
    if (revision != null) {
      Revision oppositeRevision = navigator.get(_aspect.opposite());

      if (oppositeRevision != null) {
        int compared = revision.compareTo(oppositeRevision);
        // Any mode other than COMPARE counts as translating here.
        boolean isTranslating = _host.getMode() != ComparisonMode.COMPARE;
        switch (_aspect) {
          case ORIGINAL:
            if (compared >= 0 && (isTranslating || compared != 0)) {
              return;
            }
            navigator.set(_aspect.opposite(), navigator.next(revision, null));
            break;
          case REFERENCE:
            if (compared <= 0 && (isTranslating || compared != 0)) {
              return;
            }
            navigator.set(_aspect.opposite(), navigator.previous(revision, null));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Only the side with a changes bar computes differences; without a form view or selected
   * language its marks are cleared with null.
   */
  public void updateDifferences() {
    final Language selectedLanguage = getSelectedLanguage();
    if (_changesBar != null) {
      if (_comparisonFormView != null && selectedLanguage != null) {
        final Map<GadgetIdentifier, DifferencesContainer> differences = _comparisonFormView.computeDifferences(selectedLanguage);
        updateMarks(differences);
      } else {
        updateMarks(null);
      }
    }
  }

  /**
   * Runs on the event dispatch thread; the border is set in a further queued event so the scroll
   * bar's visibility is read after the events already queued. The left line is drawn only when the
   * view shows no vertical scroll bar.
   */
  private void updateMarks(final Map<GadgetIdentifier, DifferencesContainer> differences) {

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (_changesBar != null) {
          _changesBar.updateMarks(differences);
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              final boolean showsScrollBar = _view instanceof JScrollPane && ((JScrollPane) _view).getVerticalScrollBar()
                  .isVisible();
              final JComponent changesBar = _changesBar.getComponent();
              changesBar.setBorder(showsScrollBar ? null : BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("activeCaptionBorder")));
              changesBar.revalidate();
              changesBar.repaint();
            }
          });
        }
      }
    });
  }

  /**
   * Clears all change marks; updateView calls it when it falls back to the spinner.
   */
  void resetDifferences() {
    updateMarks(null);
  }

  /**
   * Only the ORIGINAL side can be edited; any other aspect throws. Enabling caches the current
   * form view under the selected element; disabling drops that element's cache entry, so its edits
   * no longer count in isModified, store or getChanges.
   */
  void setEditable(final boolean editable) {
    if (_aspect != Aspect.ORIGINAL) {
      throw new UnsupportedOperationException();
    }

    _editable = editable;

    final ComparisonElement selectedElement = getSelectedElement();

    updateRevisionSelector(selectedElement);

    if (_comparisonFormView != null) {
      _comparisonFormView.setEditable(_editable);
    }

    if (_editable && _comparisonFormView != null) {
      _modifiedComparisonFormViews.put(selectedElement, _comparisonFormView);
    } else {
      _modifiedComparisonFormViews.remove(selectedElement);
    }
  }

  /**
   * No-op when the selector is hidden. It is disabled with no element and for ORIGINAL in
   * TRANSLATE mode; otherwise the element's isNavigationAllowed decides.
   */
  private void updateRevisionSelector(ComparisonElement element) {
    if (_showRevisionSelector) {
      if (element == null) {
        getRevisionSelector().setEnabled(false);
      } else {
        getRevisionSelector().setEnabled((_aspect != Aspect.ORIGINAL || _host.getMode() != ComparisonMode.TRANSLATE) && element.isNavigationAllowed());
      }
    }
  }

  /**
   * Checks every cached form view, not only the current one; an empty cache gives false.
   */
  boolean isModified() {
    for (ComparisonFormView comparisonFormView : _modifiedComparisonFormViews.values()) {
      if (comparisonFormView.isModified()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Seeding with OK gives getMostImportant at least one state, so an empty cache yields OK.
   */
  ValueState getValidationState() {
    final EnumSet<ValueState> valueStates = EnumSet.of(ValueState.OK);
    for (ComparisonFormView comparisonFormView : _modifiedComparisonFormViews.values()) {
      valueStates.add(comparisonFormView.getValidationState());
    }
    return ValueState.getMostImportant(valueStates);
  }

  void visualize(GadgetIdentifier identifier) {
    final Language language = getSelectedLanguage();
    if (language != null && _comparisonFormView != null) {
      _comparisonFormView.visualize(language, identifier);
    }
  }

  /**
   * Copies the value of the gadget from the first sibling on the opposite aspect, read in that
   * sibling's selected language, into this side's form in its own language; the loop stops after
   * that sibling even if a language is missing.
   */
  void assimilateValue(GadgetIdentifier identifier) {
    for (TabbedView sibling : _siblings) {
      if (sibling._aspect == _aspect.opposite() && _comparisonFormView != null && sibling._comparisonFormView != null) {
        final Language selectedLanguage = getSelectedLanguage();
        final Language siblingSelectedLanguage = sibling.getSelectedLanguage();
        if (selectedLanguage != null && siblingSelectedLanguage != null) {
          final Object sourceValue = sibling._comparisonFormView.getValue(siblingSelectedLanguage, identifier);
          _comparisonFormView.assimilateValue(selectedLanguage, identifier, sourceValue);
        }
        break;
      }
    }
  }

  /**
   * Null when there is no selected language or form view.
   */
  Rectangle getBounds(GadgetIdentifier identifier) {
    final Language language = getSelectedLanguage();
    if (language != null && _comparisonFormView != null) {
      return _comparisonFormView.getBounds(language, identifier);
    }
    return null;
  }

  /**
   * Null for elements never cached while editable.
   */
  Map<Language, ValueHoldingGadgetChangeSet> getChanges(ComparisonElement element) {
    final ComparisonFormView comparisonFormView = _modifiedComparisonFormViews.get(element);
    if (comparisonFormView != null) {
      return comparisonFormView.getChanges();
    }
    return null;
  }

  /**
   * Stores only a cached view that reports modifications.
   */
  void store(ComparisonElement element) {
    ComparisonFormView comparisonFormView = _modifiedComparisonFormViews.get(element);
    if (comparisonFormView != null && comparisonFormView.isModified()) {
      comparisonFormView.store();
    }
  }

  void load(FormData data, boolean release) {
    if (_comparisonFormView != null) {
      _comparisonFormView.load(data, release);
    }
  }

  /**
   * When CORE_11797 is enabled, the selected non-meta language is synchronized before storing, as
   * is done when leaving a language tab.
   */
  void store(FormData data) {
    if (_comparisonFormView != null) {
      Language selectedLanguage = getSelectedLanguage();
      if (TsFeatures.CORE_11797.isEnabled() && selectedLanguage != null && !ComparisonWindow.META_LANGUAGE.equals(selectedLanguage)) {
        _comparisonFormView.synchronizeFromLanguage(selectedLanguage);
      }
      _comparisonFormView.store(data);
    }
  }

  void resetModified() {
    if (_comparisonFormView != null) {
      _comparisonFormView.resetModified();
    }
  }

  /**
   * Works on the cached view for the element, which need not be the current one.
   */
  void resetModified(ComparisonElement element) {
    ComparisonFormView comparisonFormView = _modifiedComparisonFormViews.get(element);
    if (comparisonFormView != null) {
      comparisonFormView.resetModified();
    }
  }

  /**
   * Data is reloaded before undo is applied, and only for a modified cached view.
   */
  void undo(ComparisonElement element) {
    ComparisonFormView comparisonFormView = _modifiedComparisonFormViews.get(element);
    if (comparisonFormView != null && comparisonFormView.isModified()) {
      comparisonFormView.reloadData();
      comparisonFormView.undo();
    }
  }

  @Override
  public void onDisplayLanguageChange() {
    if (_comparisonFormView != null) {
      _comparisonFormView.onDisplayLanguageChange();
    }
  }

  /**
   * Validates only a cached view that reports modifications.
   */
  public void validate(ComparisonElement element) {
    final ComparisonFormView comparisonFormView = _modifiedComparisonFormViews.get(element);
    if (comparisonFormView != null && comparisonFormView.isModified()) {
      comparisonFormView.validate();
    }
  }

  /**
   * Handles clicks on the main tab bar; only a tab other than the selected one triggers a refresh.
   */
  private class ElementTabModelContext implements TabModelContext {

    @Override
    public void selectTab(TabContext context) {
      if (!context.equals(_elementTabSelectionModel.getSelectedTab())) {
        elementOrRevisionSelectionChanged();
        _elementTabSelectionModel.selectTab(context);
      }
    }

    @Override
    public void selectNextTab() {

    }

    @Override
    public void selectPreviousTab() {

    }

    @Override
    public void closeTab(TabContext context) {
      elementOrRevisionSelectionChanged();
      _elementTabSelectionModel.closeTab(context);
    }

    @Override
    public void moveTab(TabContext context, int index) {
      _elementTabSelectionModel.moveTab(context, index);
    }

    @Override
    public void tabContentStateChanged(TabContext context, Object stateChange) {
    }
  }

  /**
   * Every add or replace refreshes the view, so callers of addTab and replaceSelectedTab need not
   * do it.
   */
  private class ElementTabModelReader extends AbstractTabSelectionModel {

    @Override
    public TabContext addTab(TabConfiguration tabConfiguration, boolean select) {
      TabContext context = super.addTab(tabConfiguration, select);
      elementOrRevisionSelectionChanged();
      return context;
    }

    @Override
    public void replaceSelectedTab(TabConfiguration tabConfiguration) {
      super.replaceSelectedTab(tabConfiguration);
      elementOrRevisionSelectionChanged();
    }

    @Override
    protected TabContext createTabContext(TabConfiguration tabConfiguration) {
      return new TabContext(tabConfiguration, _elementTabModelContext, this);
    }
  }

  /**
   * Handles clicks on language tabs and keeps siblings on matching tabs.
   */
  private class LanguageTabModelContext implements TabModelContext {

    /**
     * Index of the last selected non-meta tab, starting at 0; a sibling uses it to return from the
     * meta tab.
     */
    private int _lastExplicitSelectedTab = 0;

    @Override
    public void selectTab(final TabContext context) {
      // A direct click is not a sync, so siblings follow.
      selectTab(context, false);
    }

    /**
     * isSync is true when a sibling drives the change; skipping syncSelectSiblings then stops
     * siblings from calling each other back and forth.
     */
    void selectTab(final TabContext context, boolean isSync) {
      if (!context.equals(_languageTabSelectionModel.getSelectedTab())) {
        final Language selectedLanguage = getSelectedLanguage();
        // Under CORE_11797, pending values of the language being left are synchronized before the
        // tab changes.
        if (TsFeatures.CORE_11797.isEnabled() && selectedLanguage != null && !ComparisonWindow.META_LANGUAGE.equals(selectedLanguage)) {
          if (_comparisonFormView != null) {
            _comparisonFormView.synchronizeFromLanguage(selectedLanguage);
          }
        }

        _languageTabSelectionModel.selectTab(context);
        updateView();
      }

      if (!isSync) {
        syncSelectSiblings();
      }
    }

    /**
     * In COMPARE mode every sibling selects the tab at this tab's index, which relies on each
     * sibling having a tab there. In other modes only moves to or from META_LANGUAGE are mirrored:
     * entering it pulls a non-meta sibling to the same index, leaving it returns a meta sibling to
     * its own last explicit tab, and a change between two ordinary languages leaves siblings as
     * they are.
     */
    private void syncSelectSiblings() {

      final TabContext context = _languageTabSelectionModel.getSelectedTab();
      if (context != null) {
        if (!ComparisonWindow.META_LANGUAGE.equals(((LanguageTabConfiguration) context.getConfig()).getLanguage())) {
          _lastExplicitSelectedTab = _languageTabSelectionModel.getTabs().indexOf(context);
        }

        if (_host.getMode() == ComparisonMode.COMPARE) {
          for (TabbedView sibling : _siblings) {
            int selectedIndex = _languageTabSelectionModel.getTabs().indexOf(context);
            TabContext syncSelectContext = sibling._languageTabSelectionModel.getTabs().get(selectedIndex);
            sibling._languageTabModelContext.selectTab(syncSelectContext, true);
          }
        } else {
          final Language selectedLanguage = ((LanguageTabConfiguration) context.getConfig()).getLanguage();
          for (TabbedView sibling : _siblings) {
            final TabContext siblingSelectedTab = sibling._languageTabSelectionModel.getSelectedTab();
            if (siblingSelectedTab != null) {
              final Language siblingSelectedLanguage = ((LanguageTabConfiguration) siblingSelectedTab.getConfig()).getLanguage();
              if (ComparisonWindow.META_LANGUAGE.equals(selectedLanguage) && !ComparisonWindow.META_LANGUAGE.equals(siblingSelectedLanguage)) {
                int selectedIndex = _languageTabSelectionModel.getTabs().indexOf(context);
                TabContext syncSelectContext = sibling._languageTabSelectionModel.getTabs().get(selectedIndex);
                sibling._languageTabModelContext.selectTab(syncSelectContext, true);
              } else if (!ComparisonWindow.META_LANGUAGE.equals(selectedLanguage) && ComparisonWindow.META_LANGUAGE.equals(siblingSelectedLanguage)) {
                int syncSelectIndex = sibling._languageTabModelContext._lastExplicitSelectedTab;
                TabContext syncSelectContext = sibling._languageTabSelectionModel.getTabs().get(syncSelectIndex);
                sibling._languageTabModelContext.selectTab(syncSelectContext, true);
              }
            }
          }
        }
      }
    }

    @Override
    public void selectNextTab() {

    }

    @Override
    public void selectPreviousTab() {

    }

    @Override
    public void closeTab(TabContext context) {

    }

    @Override
    public void moveTab(TabContext context, int index) {

    }

    @Override
    public void tabContentStateChanged(TabContext context, Object stateChange) {

    }
  }

  private class LanguageTabModelReader extends AbstractTabSelectionModel {

    @Override
    protected TabContext createTabContext(TabConfiguration tabConfiguration) {
      return new TabContext(tabConfiguration, _languageTabModelContext, this);
    }
  }
}
