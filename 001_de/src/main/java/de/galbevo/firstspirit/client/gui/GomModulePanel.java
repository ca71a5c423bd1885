/*
 * A Swing panel that shows a form view for a store element, either in a tabbed pane with one tab
 * per visible language or as the bare view component for the current language. The view is created
 * lazily in getView, which registers this panel as its modification and validation listener.
 * Changes and validation results therefore flow from the view through this panel to its own
 * listener lists. Per-language modification is tracked in _changeSet plus a forced flag.
 * Validation states computed up front by computeStates are merged with live view validation
 * through cached ValidationMediator wrappers. Change sets applied before the view exists are
 * parked in _changes and handed over when getView first builds it.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.FormValidationReport;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.ValidationMediator;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GomModuleView;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.TabbedPaneFacade;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.parser.EndlessLoopException;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataXMLParser;
import de.galbevo.firstspirit.ui.common.swing.FsTabbedPane;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GomModulePanel extends JPanel implements ChangeListener, MultiSourceModificationListener, FormLockListner,
		MultiSourceModificationAware, SwingGadgetRequestHandler, MultiSourceValidationListener {

  private static final long          serialVersionUID = 0x01;
  /**
   * Class object used as the logging category passed to Logging.logDebug.
   */
  private static final Class<?>      LOGGER           = GomModulePanel.class;

  /**
   * Stays null until getLanguages loads the project languages, because the constructors may pass
   * null here.
   */
  private List<Language>             _languages;

  private final GuiHost              _host;
  private final Data                 _data;
  private final boolean              _showTabs;
  private final Store.Type           _storeType;
  private final StoreElement         _element;
  /**
   * Tab panels cached per language and created on demand by getTab; setVisibleLanguage clears the
   * cache when it drops an untabbed component.
   */
  private final Map<Language, TabPanel> _tabPanels;
  private final boolean              _modifiable;
  private final ContainerType        _containerType;

  /**
   * Created lazily by getView; onDisplayLanguageChange and collectChanges check it for null so
   * they do not force its creation.
   */
  private GomModuleView              _view;

  /**
   * The one child shown in this panel, either the tabbed pane or the view component; null until
   * initialize builds it.
   */
  private JComponent                 _component;
  /**
   * Non-null while the error panel replaces _component; resetChanged does nothing during that
   * time.
   */
  private JPanel                     _invalidFormPanel;

  /**
   * Set by beChanged and cleared by resetChanged; when true, isModified reports true even if
   * _changeSet is empty.
   */
  private boolean                    _forcedChanged;
  /**
   * Languages that the last modification source reported as modified.
   */
  private final Set<Language>        _changeSet    = new HashSet<Language>();

  /**
   * Pending change sets, held only while _view is null and applied once by getView.
   */
  private Map<Language, ValueHoldingGadgetChangeSet> _changes;

  private final Collection<Rule>                     _ruleset;
  /**
   * Per-language states from computeStates; each ValidationMediator created afterwards receives
   * this map, and adopt recomputes it.
   */
  private Map<Object, ValueState>       _initialStates;

  /**
   * Weak keys let wrappers of discarded sources be collected, and one wrapper per source means
   * listeners always receive the same object for it.
   */
  private final Map<MultiSourceValidationAware, MultiSourceValidationAware> _validationWrappers = new WeakHashMap<MultiSourceValidationAware, MultiSourceValidationAware>();

  public GomModulePanel(GuiHost host, Store.Type storeType, StoreElement modificationProvider, String dataXML, GomEditorProvider guiContext,
                        ContainerType containerType, Collection<Rule> ruleset, boolean lockAll, boolean showHelp, boolean tolerateMissingGadgets,
                        List<Language> languages, boolean showTabs) {
    // Parses the XML into Data against the element cast to IDProvider, so a non-null element of
    // another type fails here with ClassCastException; panels built this way are always
    // modifiable.
    this(
        host,
        storeType,
        modificationProvider,
        DataXMLParser.parseDataXML((IDProvider) modificationProvider, dataXML, host.getUserService(), guiContext, lockAll, showHelp, tolerateMissingGadgets),
        containerType, ruleset, languages, showTabs, true );
  }

  private GomModulePanel(GuiHost host, Store.Type storeType, StoreElement storeElement, Data data,
                         ContainerType containerType, Collection<Rule> ruleset, List<Language> languages, boolean showTabs, boolean modifiable) {
    _host = host;
    _storeType = storeType;
    _element = storeElement;
    _data = data;
    _containerType = containerType;
    _ruleset = ruleset;
    _languages = languages;
    _modifiable = modifiable;
    _tabPanels = new HashMap<Language, TabPanel>();
    _showTabs = showTabs;

    // computeStates reads _element, _host, _ruleset, _containerType and the languages, so it must
    // run after all of those fields are assigned.
    _initialStates = computeStates( _data );

    setLayout( new BorderLayout() );
  }

	/**
	 * Only IDProvider elements get states; any other element yields an empty map. Each language
	 * starts as OK, becomes WARN if release-scope rules report gadgets, and becomes ERROR if
	 * save-scope rules do. The save pass runs second, so ERROR overrides WARN. For example, a
	 * release problem alone gives WARN, while problems in both passes give ERROR.
	 */
	private Map<Object, ValueState> computeStates( final Data data ) {
		final Map<Object, ValueState> result = new HashMap<Object, ValueState>();
		if ((_element instanceof IDProvider)) {
			final IDProvider idProvider = (IDProvider) _element;
			Store.Type type = idProvider.getStore().getType();
			final SpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from( _host, idProvider );
			// The store type comes from the element's own store, not from _storeType.
			final MultiFormValidationReport errorRepMap = Rules.validate(idProvider, type, _ruleset, data, _containerType, true, Rule.Scope.RELEASE, getLanguages(), broker);
			for (final Language language : getLanguages()) {
				result.put( language, ValueState.OK );
				final FormValidationReport formErrors = errorRepMap.getProblems(language);
				if (formErrors != null) {
					final Set<String> errors = formErrors.getGadgets();
					if (!errors.isEmpty()) {
						result.put( language, ValueState.WARN);
					}
				}
			}
			final MultiFormValidationReport errorRepMapSave = Rules.validate(idProvider, type, _ruleset, data, _containerType, true, Rule.Scope.SAVE, getLanguages(), broker);
			for (final Language lang : getLanguages()) {
				final FormValidationReport formError = errorRepMapSave.getProblems(lang);
				if (formError != null) {
					final Set<String> errors = formError.getGadgets();
					if (!errors.isEmpty()) {
						result.put( lang, ValueState.ERROR);
					}
				}
			}
		}
		return result;
	}

	/**
   * Sets new {@link Data} and updates its view.
   * @param data new data
   */
  public void adopt( Data data ) {
    try {
      // States are recomputed before the view adopts the data, so mediators created from now on
      // see the new map.
      _initialStates = computeStates(data);
      getView().adopt(data, _languages);
      SwingUtilities.invokeLater( new Runnable() {
        @Override
        public void run() {
          // Existing wrappers hold the previous states map; clearing them makes onValidation build
          // fresh mediators and push the new states to the tabs and listeners.
          _validationWrappers.clear();
          onValidation( _view );
        }
      });
    } catch ( EndlessLoopException e ) {
      // An endless loop in the data replaces the form with the error panel instead of propagating
      // the exception.
      showInvalidForm( true, _host.getResourceBundle().getMessage( "fs-resource.gui.ui.gadgets.swing.Data_InfiniteLoop" ) + '\n' + e.getMessage() );
      Logging.logDebug( _host.getResourceBundle().getMessage( "fs-resource.gui.ui.gadgets.swing.Data_InfiniteLoop" ) + '\n'+ e.getMessage(), LOGGER );
    }
  }

	/**
	 * Does nothing while _component exists. Tab panels are created for every language, but only
	 * languages visible per ClientUtil get a tab. The shared view component goes only into the tab
	 * of the visible language; other tabs are filled when selected, in stateChanged.
	 */
	protected void initialize() {
		if (_component != null) {
			return;
		}
		if (_showTabs) {
			final FsTabbedPane tabs = new FsTabbedPane(1) {
				/** Mods setSelectedIndex to let the tabchangelistener be able to throw AbortExceptions to prevent
				 * tabswitching.
				 * {@inheritDoc}
				 */
				@Override
				public void setSelectedIndex(final int newSelection) {
					// If a change listener throws AbortException during the switch, the previous
					// index is restored, so the tab change is vetoed.
					final int selectedIndex = getSelectedIndex();
					if (newSelection != selectedIndex) {
						try {
							super.setSelectedIndex(newSelection);
						} catch (final AbortException e) {
							super.setSelectedIndex(selectedIndex);
						}
					}
				}

				@Override
				public Dimension getPreferredSize() {
					// Enforces a minimum of 360x68 and then adds 6 to each side; for example,
					// 300x50 becomes 366x74 and 400x100 becomes 406x106.
					final Dimension d = super.getPreferredSize();

					if (d != null) {
						// Mindesthöhe und -breite sicherstellen und etwas Spielraum einbauen
						if (d.height < 68) {
							d.height = 68;
						}

						if (d.width < 360) {
							d.width = 360;
						}

						d.height += 6;
						d.width += 6;
					}

					return d;
				}
			};
			_component = tabs;
			tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			tabs.setOpaque(false);
			final TabbedPaneFacade facade = new TabbedPaneFacade(tabs);

			// all tabs
			for (final Language language : getLanguages()) {
				final TabPanel tabComponent = getTab(language);
				tabComponent.setLayout( new BorderLayout() );
				tabComponent.setBorder(BorderFactory.createEmptyBorder());
				tabComponent.setOpaque(false);

				String name;
				// The fallback language is named from the resource key "global.language_" plus its
				// name; every other language uses its display name.
				if (language.equals(EditorValue.FALLBACK_LANGUAGE)) {
					name = _host.getResourceBundle().getStringOrBase("global." + "language_" + language.getName());
				} else {
					name = AccessImplUtil.getDisplayName(_host, language);
				}

				if (ClientUtil.isLanguageVisible(_host, language)) {
					final TabbedPaneFacade.TabContext tabContext = facade.addTab(name, null, tabComponent);

					tabComponent.setContext(tabContext);

					// getVisibleLanguage may itself pick a language and call setVisibleLanguage if
					// the view has none yet.
					if (language.equals(getVisibleLanguage())) {
						final JComponent viewComponent = getViewComponent();
						tabComponent.add(viewComponent);
						tabContext.select();
						viewComponent.invalidate();
						tabs.validate();
					}
				}
			}
			// Registered only after the initial select(), so building the tabs does not trigger
			// stateChanged.
			tabs.addChangeListener( this );
		} else {
			_component = getViewComponent();
		}
		// The single-argument add places the component in the BorderLayout center.
		add( _component );
		doLayout();
	}


  @Override
  public <R extends SwingGadgetResponse> R handle( SwingGadgetRequest<R> request ) {
    // Delegates to the view and creates it if needed.
    return getView().handle( request );
  }

  protected GomModuleView getView() {
    if ( _view == null ) {
      // The view gets this panel's element, data, rules and languages, with the literal false and
      // _modifiable; any pending changes are applied once and then dropped.
      _view = new GomModuleView( _host, _storeType, _element, _data, _containerType, _ruleset, false, _modifiable, _languages );
      _view.setModificationListener( this );
      _view.setValidationListener( this );
      if ( _changes != null ) {
        _view.applyChanges( _changes );
        _changes = null;
      }
    }
    return _view;
  }

  private void withoutListening( Runnable invocable ) {
    // The listener is detached only for the duration of the call and reattached in finally, and
    // only if it was attached, so view actions such as switching language, resetting or undoing
    // raise no onModification here even if they throw.
    boolean wasListening = getView().unsetModificationListener( this );
    try {
      invocable.run();
    } finally {
      if ( wasListening ) {
        getView().setModificationListener( this );
      }
    }
  }

  public Store.Type getStoreType() {
    return _storeType;
  }

  public void setVisibleLanguage( final Language language ) {
    // Switching to the language already shown is a no-op.
    if ( Objects.equal( language, getView().getVisibleLanguage() ) ) {
      return;
    }
    // Without tabs, the current component belongs to the old language, so it is removed and nulled
    // to let initialize rebuild it; with tabs, the pane is kept.
    if ( !_showTabs && _component != null ) {
      remove( _component );
      _component = null;
      _tabPanels.clear();
    }
    withoutListening( new Runnable() {
      @Override
      public void run() {
        getView().setVisibleLanguage( language );
      }
    } );
    // initialize is deferred to the event dispatch thread.
    EventDispatchThreadHelper.invokeLater( new Runnable() {
      @Override
      public void run() {
        initialize();
      }
    } );
  }
  public Language getVisibleLanguage() {
    // If the view has no language, the first language visible per ClientUtil is chosen and
    // applied. The result is null when no language exists or none is visible.
    Language visibleLanguage = getView().getVisibleLanguage();
    if ( visibleLanguage == null ) {
      final List<Language> languages = getLanguages();
      if ( !languages.isEmpty() ) {
        for ( Language l : languages ) {
          if ( ClientUtil.isLanguageVisible( _host, l ) ) {
            visibleLanguage = l;
            setVisibleLanguage( visibleLanguage );
            break;
          }
        }
      }
    }
    return visibleLanguage;
  }

  public void onDisplayLanguageChange( Language guiLanguage ) {
    // Forwards only to an existing view and never creates one.
    if ( _view != null ) {
      _view.onDisplayLanguageChange( guiLanguage );
    }
  }

  protected JComponent getViewComponent() {
    return getView().getComponent();
  }

  public void setLock( boolean lock ) {
    // A "lock" property change fires only when the state really flips; the old value is the
    // negation of the new one.
    if ( isLocked() != lock ) {
      getView().setLockStatus( lock );
      firePropertyChange("lock",
                         Boolean.valueOf(!lock),
                         Boolean.valueOf( lock ));
    }
  }

  /**
   * @return if the view is locked.
   */
  public boolean isLocked() {
    return getView().isLocked();
  }
  /**
   * @return if the panel has been marked as changed or any language representation has changed.
   */
  public boolean hasChanged() {
    return isModified();
  }

  /**
   * Resets the change flags of all language representations.
   */
  public void resetChanged() {
    // While the error panel is shown, change flags are left as they are.
    if ( _invalidFormPanel != null ) {
      return;
    }
    if ( hasChanged() ) {
      withoutListening( new Runnable() {
        @Override
        public void run() {
          getView().resetChangeFlag();
        }
      } );
      // Clears both the forced flag and _changeSet, then notifies listeners once through
      // onModification.
      setChanged(false);
    }
  }
  public void beChanged() {
    setChanged( true );
  }

  /**
   * Passes this panel as the source, so updateChangeSet reads the panel's own state. After false,
   * isModified is false and the set is cleared. After true, isModified is true and each language
   * keeps its current membership, leaving the set unchanged.
   */
  private void setChanged( boolean changed ) {
    _forcedChanged = changed;
    if ( !changed ) {
      _changeSet.clear();
    }
    onModification( this );
  }

  /**
   * @throws InvalidValueException if there was an error validating the fields
   */
  public void validateFields() throws InvalidValueException {
    getView().validate();
  }

  public void save() {
    getView().save();
  }

  public void saveAndCheck() {
    getView().saveAndCheck();
  }

  public void undo() {
    // The view undoes without notifying this panel; the following resetChanged then clears the
    // flags and notifies listeners once.
    withoutListening( new Runnable() {
      @Override
      public void run() {
        getView().undo();
      }
    } );
    resetChanged();
  }

  @Override
  public void stateChanged( ChangeEvent e ) {
    // Reacts only to this panel's own tabbed pane.
    if ( e.getSource() == _component ) {
      if ( _component instanceof JTabbedPane ) {
        final JTabbedPane tabs = (JTabbedPane) _component;
        final Component component = tabs.getSelectedComponent();
        if ( component instanceof GomModulePanel.TabPanel ) {
          final GomModulePanel.TabPanel panel = (GomModulePanel.TabPanel) component;
          // Moves the view to the selected tab's language; this is a no-op if it already matches.
          setVisibleLanguage( panel.getLanguage() );
          // Swing allows one parent per component, so adding the shared view component here
          // removes it from the previously selected tab. That tab is left empty and is refilled
          // when selected again.
          if ( panel.getComponentCount() == 0 ) {
            final JComponent viewComponent = getViewComponent();
            panel.add( viewComponent );
            viewComponent.invalidate();
            panel.validate();
          }
        }
      }
      _component.repaint();
    }
  }

  public List<Language> getLanguages() {
    // Project languages are loaded once and cached. Without a project, an empty list is returned
    // without caching, so a later call tries again; callers always get a read-only view.
    if ( _languages == null ) {
      Project project = _host.getProject();
      if ( project == null ) {
        return Collections.emptyList();
      } else {
        _languages = project.getLanguages();
      }
    }
    return Collections.unmodifiableList( _languages );
  }

  public Data getData() {
    return _data;
  }

  /**
   * Provides a Swing component for the language <code>language</code> to
   * show the content for that language.
   *
   * @param language the language
   * @return Swing component
   */
  protected TabPanel getTab( final Language language ) {
    // Never returns null, because a missing panel is created, named "tabContent" and cached.
    TabPanel tab = _tabPanels.get( language );
    if ( tab == null ) {
      tab = new TabPanel( language );
      tab.setName( "tabContent" );
      _tabPanels.put( language, tab );
    }
    return tab;
  }

  /**
   * Shows and hides a panel with the given message.
   *
   * @param show if {@code true} the panel will be shown, if {@code false} it will be hidden.
   * @param message message to be displayed
   */
  public void showInvalidForm( boolean show, String message ) {
    // Showing again while the panel is already up keeps the first message; hiding puts _component
    // back if it exists.
    if ( show ) {
      if ( _invalidFormPanel == null ) {
        JTextArea textArea = new JTextArea( message );
        textArea.setForeground( GUIResources.getColor( "error-basic" ) );

        _invalidFormPanel = FsPanel.create( new FlowLayout( FlowLayout.CENTER, 0, 10 ) );
        _invalidFormPanel.setOpaque( true );
        _invalidFormPanel.add( new JLabel( IconLibrary.error ) );
        _invalidFormPanel.add( textArea );

        if ( _component != null ) {
          remove( _component );
        }
        add( _invalidFormPanel );
      }
    } else {
      if ( _invalidFormPanel != null ) {
        remove( _invalidFormPanel );
        if ( _component != null ) {
          add( _component );
        }
        _invalidFormPanel = null;
      }
    }
  }

  /**
   * Holds one tab's language and its TabContext; the context is set only for tabs that initialize
   * actually added, that is, for visible languages.
   */
  static final class TabPanel extends JPanel {
    private static final long serialVersionUID = 0x02;

    private final Language _language;
    private TabbedPaneFacade.TabContext _context;

    TabPanel(Language language) {
      _language = language;
    }

    public Language getLanguage() {
      return _language;
    }

	 public void setContext(final TabbedPaneFacade.TabContext context) {
		 _context = context;
	 }

	 public TabbedPaneFacade.TabContext getContext() {
		 return _context;
	 }
  }

  /**
   * Copy-on-write list, so notification loops tolerate listeners being added or removed during
   * callbacks.
   */
  private final CopyOnWriteArrayList<MultiSourceModificationListener>
    _modificationListeners = new CopyOnWriteArrayList<>();

  @Override
  public void onModification( MultiSourceModificationAware source ) {
    updateChangeSet( source );
    notifyModification( source );
  }

  private void updateChangeSet( MultiSourceModificationAware source ) {
    // Mirrors the source's per-language flags. For example, if only the first of two languages is
    // modified, the set becomes exactly that language; an unmodified source empties the set.
    if ( source.isModified() ) {
      for ( Language language : getLanguages() ) {
        if ( source.isModified( language ) ) {
          _changeSet.add( language );
        } else {
          _changeSet.remove( language );
        }
      }
    } else {
      _changeSet.clear();
    }
  }

  private void notifyModification( MultiSourceModificationAware source ) {
    for ( MultiSourceModificationListener modificationListener : _modificationListeners ) {
      modificationListener.onModification( source );
    }
  }

  public void addModificationListener( MultiSourceModificationListener modificationListener ) {
    // addIfAbsent keeps a listener from being notified twice.
    _modificationListeners.addIfAbsent( modificationListener );
  }

  public boolean removeModificationListener ( MultiSourceModificationListener modificationListener ) {
    return _modificationListeners.remove( modificationListener );
  }

  @Override
  public boolean isModified() {
    return _forcedChanged || !_changeSet.isEmpty();
  }

  @Override
  public boolean isModified( Object sourceId ) {
    // Only Language ids can be modified; any other id yields false.
    return sourceId instanceof Language && _changeSet.contains( ((Language)sourceId) );
  }

  private final CopyOnWriteArrayList<MultiSourceValidationListener>
    _validationListeners = new CopyOnWriteArrayList<>();

  @Override
  public void onValidation( MultiSourceValidationAware source ) {
    // Wraps the raw source so tabs and listeners see states merged with _initialStates, then
    // updates tab markers before notifying listeners.
    MultiSourceValidationAware wrapper = getValidationWrapper( source );
    updateTabs( wrapper );
    for ( MultiSourceValidationListener listener : _validationListeners ) {
      listener.onValidation( wrapper );
    }
  }

	private void updateTabs(final MultiSourceValidationAware source) {
		for (final Language language : getLanguages()) {
			final TabPanel tab = getTab(language);
			if (tab != null) {
				// Only tabs that initialize added to the pane have a context and receive a state
				// marker.
				final TabbedPaneFacade.TabContext context = tab.getContext();
				if (context != null) {
					final ValueState state = source.getValidationState(language);
					context.setState(FsTabbedPane.TabState.forValueState(state));
				}
			}
		}
		if (_component != null) {
			_component.repaint();
		}
	}

  public void addValidationListener( MultiSourceValidationListener listener ) {
    // A newly added listener immediately receives the current view's wrapper, creating the view if
    // needed; a duplicate add triggers no callback.
    if ( _validationListeners.addIfAbsent( listener ) ) {
      listener.onValidation( getValidationWrapper( getView() ) );
    }
  }

  public boolean removeValidationListener ( MultiSourceValidationListener listener ) {
    return _validationListeners.remove( listener );
  }

  public MultiSourceValidationAware getValidationWrapper( MultiSourceValidationAware source ) {
    MultiSourceValidationAware wrapper = _validationWrappers.get( source );
    if ( wrapper == null ) {
      // The mediator captures the current _initialStates map at creation; adopt clears the cache
      // so the map can be replaced.
      wrapper = new ValidationMediator( _initialStates, source );
      _validationWrappers.put( source, wrapper );
    }
    return wrapper;
  }

  private final CopyOnWriteArrayList<FormLockListner> _lockListeners = new CopyOnWriteArrayList<>();

  @Override
  public void onLock( FormLockAware source ) {
    // Forwards the lock event unchanged to every registered lock listener.
    if ( !_lockListeners.isEmpty() ) {
      for ( FormLockListner lockListener : _lockListeners ) {
        lockListener.onLock( source );
      }
    }
  }

  public void addLockListener( FormLockListner lockListener ) {
    // Duplicate registrations are ignored.
    if ( !_lockListeners.contains( lockListener ) ) {
      _lockListeners.add( lockListener );
    }
  }

  public boolean removeLockListener( FormLockListner lockListener ) {
    return _lockListeners.remove( lockListener );
  }

  public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
    // Reads from the view once it exists; otherwise returns the pending map, which may be null.
    return _view != null ? _view.collectChanges() : _changes;
  }

  public void applyChanges( Map<Language, ValueHoldingGadgetChangeSet> changes ) {
    // Before the view exists, the map is only stored, replacing any earlier pending map, and
    // getView applies it later.
    if ( _view != null ) {
      _view.applyChanges( changes );
    } else {
      _changes = changes;
    }
  }
}
