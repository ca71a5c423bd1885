package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.MultiFormValidationReportImpl;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationListener;
import de.galbevo.firstspirit.client.gui.ValueHoldingGadgetChangeSet;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.SubForm;
import de.galbevo.firstspirit.ui.gadgets.swing.SubFormComparisonElement;
import de.galbevo.firstspirit.ui.gadgets.swing.SubFormView;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ValueStateProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequest;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A {@link de.galbevo.firstspirit.ui.gadgets.swing.SubFormView} implementation that is used in comparison mode. Instances of this class
 * are used to display a comparison between the original revision and another revision of the current subForm. It delegates all requests to
 * the view that displays the comparison's original document.
 * <p>
 * Each {@code ComparisonSubFormView} listens to the view state of its views and updates the differences whenever a view state changes.
 */
public class ComparisonSubFormView implements SubFormView, ViewStateChangeListener {

  private final ComparisonInformationProvider _comparisonInformation;
  private final SubForm _subForm;
  private final SubForm _siblingSubForm;
  private final MultiSourceModificationListener _modificationListener;
  private final String _title;
  private final boolean _useLanguages;
  private FsMultiSplitPane _component;
  private Map<Aspect, TabbedView> _views;


  /**
   * Creates a {@code ComparisonSubFormView} that will be initially showing a revision of each of the specified {@code subForm} and {@code
   * siblingSubForm}, respectively, depending on {@code comparisonInformation.getAspect()}.
   *
   * @param comparisonInformation A {@link ComparisonInformationProvider} (must not be {@code null})
   * @param subForm The {@link SubForm} to view
   * @param siblingSubForm The {@code subForm}'s "sibling", i.e. a {@link SubForm} of the other comparison original
   * @param modificationListener A {@link MultiSourceModificationListener} to share state with other comparison views
   * @param title The title of this {@code SubForm} instance
   * @param useLanguages {@code true}, if multiple languages are in use
   */
  public ComparisonSubFormView(final ComparisonInformationProvider comparisonInformation, final SubForm subForm,
                               final SubForm siblingSubForm, final MultiSourceModificationListener modificationListener,
                               final String title, final boolean useLanguages) {
    // The provider is wrapped so every TabbedView built here talks to a host that routes
    // visualize, assimilateValue and getBounds to this view's original side instead of the outer
    // comparison.
    _comparisonInformation = new SubFormComparisonInformationProvider(comparisonInformation);
    _subForm = subForm;
    _siblingSubForm = siblingSubForm;
    _modificationListener = modificationListener;
    _title = title;
    _useLanguages = useLanguages;
  }

  @Override
  public JComponent getComponent() {
    // The UI is built lazily on first access; until then _views is null, which is why the
    // delegating methods below check for a missing original view.
    if (_component == null) {
      _views = new EnumMap<Aspect, TabbedView>(Aspect.class);
      final Map<Aspect, SubFormComparisonElement> elements = new EnumMap<Aspect, SubFormComparisonElement>(Aspect.class);
      final Aspect aspect = _comparisonInformation.getAspect();
      final ComparisonHost comparisonHost = _comparisonInformation.getHost();

      final FsMultiSplitPane splitPane = new FsMultiSplitPane(FsMultiSplitPane.Alignment.HORIZONTAL, 2);
      splitPane.addHierarchyListener(new HierarchyListener() {
        // we want the divider to be located at the view's original center
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            // Half of width plus divider size puts the divider's centre at the pane's middle; e.g.
            // width 800 and divider 8 give location 404. It runs only once SHOWING_CHANGED fires,
            // because the width is 0 before the pane is shown.
            splitPane.setDividerLocation(0, (splitPane.getWidth() + splitPane.getDividerSize()) / 2);
            // The listener is removed after the first show so later hierarchy changes never reset
            // a divider the user has moved.
            splitPane.removeHierarchyListener(this);
          }
        }
      });

      // create the reference and sibling views
      // reference
      GomEditorProvider gomEditorProvider = null;
      if ((_subForm != null) && (_siblingSubForm != null)) {
        // Both sides share the form of the ORIGINAL side's SubForm so they render against the same
        // template; if either SubForm is null the provider stays null.
        gomEditorProvider = aspect == Aspect.ORIGINAL ? _subForm.getFormData().getForm() : _siblingSubForm.getFormData().getForm();
      }
      final Icon icon = null;

      TabbedView tabbedView = new TabbedView(null, comparisonHost, aspect, false, _useLanguages);
      tabbedView.addViewStateChangeListener(this);
      // getComponent is called before setElement so the view's UI exists when the element is
      // loaded into it.
      tabbedView.getComponent(); // initialize UI
      SubFormComparisonElement element = new SubFormComparisonElement(_subForm, gomEditorProvider,
          comparisonHost.getNavigator().get(aspect), _title, icon);
      tabbedView.setElement(element, false);
      Language selectedLanguage = comparisonHost.getSelectedLanguage(aspect);
      if (selectedLanguage != null) {
        tabbedView.setLanguage(selectedLanguage);
      }
      _views.put(aspect, tabbedView);
      elements.put(aspect, element);

      // sibling
      tabbedView = new TabbedView(null, comparisonHost, aspect.opposite(), false, _useLanguages);
      // The sibling is linked to the view for the provider's aspect, whichever side that is, so
      // the two views can coordinate.
      tabbedView.addSibling(_views.get(aspect));
      tabbedView.addViewStateChangeListener(this);
      tabbedView.getComponent(); // initialize UI
      element = new SubFormComparisonElement(_siblingSubForm, gomEditorProvider,
          comparisonHost.getNavigator().get(aspect.opposite()), _title, icon);
      tabbedView.setElement(element, false);
      selectedLanguage = comparisonHost.getSelectedLanguage(aspect.opposite());
      if (selectedLanguage != null) {
        tabbedView.setLanguage(selectedLanguage);
      }
      _views.put(aspect.opposite(), tabbedView);
      // This must happen after both views are in _views and before the pane is populated, since
      // the reference's differences depend on its sibling being present.
      _views.get(Aspect.REFERENCE).updateDifferences(); // reference needs to be initialized before sibling updates
      elements.put(aspect.opposite(), element);


      // add UI and listeners
      splitPane.setComponentAt(0, _views.get(Aspect.REFERENCE).getComponent(), 0.5);
      // REFERENCE always goes on the left and its opposite on the right, regardless of which
      // aspect the provider reports.
      splitPane.setComponentAt(1, _views.get(Aspect.REFERENCE.opposite()).getComponent(), 0.5);

      // the subform view updates its state depending on the sub form's original
      _comparisonInformation.getHost().addModificationListener(elements.get(Aspect.ORIGINAL), _modificationListener);

      // Assigned last, so a failure during construction leaves _component null and the next call
      // rebuilds everything.
      _component = splitPane;
    }

    return _component;
  }

  @Override
  public boolean isEditable() {
    // Editability comes only from the host's editing mode, so setEditable's argument has no
    // effect.
    return _comparisonInformation.getHost().isInEditingMode();
  }

  @Override
  public boolean isModified() {
    final TabbedView view = getOriginalView();
    return view != null && view.isModified();
  }

  @Override
  public void load(final FormData data, final boolean isRelease) {
    final TabbedView view = getOriginalView();
    if (view != null) {
      view.load(data, isRelease);
    }
  }

  @Override
  public void onBeforeStore() {
  }

  @Override
  public void store(FormData formData) {
    final TabbedView view = getOriginalView();
    if (view != null) {
      view.store(formData);
    }
  }

  @Override
  public void resetModified() {
    final TabbedView view = getOriginalView();
    if (view != null) {
      view.resetModified();
    }
  }

  @Override
  public void setEditable(final boolean editable) {
    final TabbedView view = getOriginalView();
    // The passed flag is ignored in favour of the host's editing mode, keeping this view in step
    // with the comparison host.
    if (view != null)
      view.setEditable(_comparisonInformation.getHost().isInEditingMode());
  }

  @Override
  public MultiFormValidationReport validate() {
    // Comparison views always report a valid, empty validation result.
    return new MultiFormValidationReportImpl(Collections.emptyMap());
  }

  @Override
  public void setShowTabs(boolean showTabs) {
    // ignored
  }

  @Override
  public void setDisplayLanguage(final Language displayLanguage) {
    if (_views != null) {
      for (final TabbedView view : _views.values()) {
        view.onDisplayLanguageChange();
      }
    }
  }

  /** Returns the {@link TabbedView} of this {@code ComparisonSubFormView}'s original, or {@code null}, if none was set up yet. */
  private TabbedView getOriginalView() {
    // ORIGINAL is the side that carries loads, stores and modification state; the other side is
    // read-only context.
    return _views != null ? _views.get(Aspect.ORIGINAL) : null;
  }

  @Override
  public void addSibling(final SubFormView view) {
    // not used here
  }

  @Override
  public void removeSibling(final SubFormView sibling) {
    // not used here
  }

  @Override
  public void adjustValidationStates(ValueStateProvider provider) {
    // always in valid state
  }

  @Override
  public ValueState getValidationState(final Language language) {
    // always in valid state
    return ValueState.OK;
  }

  @Override
  public ValueState getValidationState() {
    // always in valid state
    return ValueState.OK;
  }

  @Override
  public void tearDown() {
    // nothing to do here
  }

  @Override
  public Map<Language, ValueHoldingGadgetChangeSet> collectChanges() {
    // no changes recordable in this view
    return Collections.emptyMap();
  }

  @Override
  public void applyChanges(Map<Language, ValueHoldingGadgetChangeSet> changes) {
    // no change application required in this view
  }

  @Override
  public void onBeforeAbort() {
    // nothing to do here
  }

  @Override
  public void revalidate() {
    // nothing to do here; always valid
  }

  @Override
  public <R extends SwingGadgetResponse> R handle(final SwingGadgetRequest<R> request) {
    // This view answers no gadget requests itself.
    return request.notResponsible();
  }

  /**
   * Handles ViewStateChangedEvents from this ComparisonSubFormView's TabbedViews by updating the differences of the view opposite to the
   * original.
   *
   * @param event The {@link ViewStateChangedEvent} passed to this handler
   */
  @Override
  public void viewStateChanged(final ViewStateChangedEvent event) {
    // Only the view opposite ORIGINAL is refreshed, whichever view fired; this assumes
    // getComponent has already run, otherwise _views is null.
    _views.get(Aspect.ORIGINAL.opposite()).updateDifferences();
  }

  /**
   * A {@link ComparisonInformationProvider} wrapping another {@link ComparisonInformationProvider} and containing a customized
   * {@link ComparisonHost} to handle the {@link TabbedView} instances of this {@link ComparisonSubFormView} view hierarchy.
   */
  private class SubFormComparisonInformationProvider implements ComparisonInformationProvider {

    private final SubFormComparisonHost _host;
    private final ComparisonInformationProvider _delegate;

    SubFormComparisonInformationProvider(final ComparisonInformationProvider delegate) {
      _delegate = delegate;
      _host = new SubFormComparisonHost(delegate.getHost());
    }

    @Override
    public Aspect getAspect() {
      return _delegate.getAspect();
    }

    @Override
    public boolean showsLatestRevision() {
      return _delegate.showsLatestRevision();
    }

    @Override
    public ComparisonHost getHost() {
      return _host;
    }
  }

  /**
   * A delegating {@link ComparisonHost} customized to handle view operations in the {@link TabbedView} implementations residing in this
   * {@link ComparisonSubFormView} instance.
   */
  private class SubFormComparisonHost extends DelegatingComparisonHost {

    SubFormComparisonHost(final ComparisonHost delegate) {
      super(delegate);
    }

    /*
     * The following calls are passed to this ComparisonSubFormView's original view.
     */
    @Override
    public void visualize(final GadgetIdentifier identifier) {
      final TabbedView view = ComparisonSubFormView.this.getOriginalView();
      if (view != null) {
        view.visualize(identifier);
      }
    }

    @Override
    public void assimilateValue(final GadgetIdentifier identifier) {
      final TabbedView view = ComparisonSubFormView.this.getOriginalView();
      if (view != null) {
        view.assimilateValue(identifier);
      }
    }

    @Override
    public Rectangle getBounds(final GadgetIdentifier gadgetIdentifier) {
      final TabbedView view = ComparisonSubFormView.this.getOriginalView();
      // null is returned while the UI has not been built yet.
      return view != null ? view.getBounds(gadgetIdentifier) : null;
    }

  }

}
