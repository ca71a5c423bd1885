/*
 * Builds Swing control views that show each view of a control as a tab and create a tab's content
 * only when that tab is first selected. The factory hands its broker to each new
 * TabbedControlView. getComponent builds the tabbed pane once and has to run before
 * getSelectedView or fileRequest, because both read _tabbedPane. A selection change runs the hide
 * and show callbacks of the parting and coming views, and a Veto from them can stop it. The change
 * listener then fills in a missing tab component and sends a view-selected event through the
 * broker's ActionEventsAgent.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.gui.ValidationBar;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.ViewTabbedPane;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlView;
import de.galbevo.firstspirit.ui.views.ControlViewFactory;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.StoreAware;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.Veto;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A factory for creating Swing-based {@link de.galbevo.firstspirit.ui.views.ControlView control views} that
 * arrange their {@link de.galbevo.firstspirit.ui.views.View views} in a {@link javax.swing.JTabbedPane tabbed} way.
 *
 * {@link de.galbevo.firstspirit.ui.views.aspects.ShowingAware} handling and
 * {@link de.galbevo.firstspirit.ui.views.aspects.PreviewableView preview} support are also implemented by the control
 * views created by this factory.
 */
public class TabbedControlViewFactory implements ControlViewFactory {

  /**
   * Shared by every view this factory creates; it is used for selection events and validation
   * bars.
   */
  private final SpecialistsBroker _broker;

  /**
   * Constructs a new factory for creating tabbed control views.
   *
   * @param broker the specialist broker used by the created views, e.g. for processing view selection events
   * and for their validation bars.
   */
  public TabbedControlViewFactory(final SpecialistsBroker broker) {
    _broker = broker;
  }

  @Override
  public ControlView create(final Object origin, final Object model, final Control control) {
    // Each call returns a fresh view with its own copy of the control's view list, so later
    // changes to the control's list do not shift tab positions.
    return new TabbedControlView(_broker, origin, model, control);
  }

  private static class TabbedControlView implements ControlView {

    private static final String GUI_TEST_IDENTIFIER = "GUI_TEST_IDENTIFIER_TABBED_CONTROL_VIEW_TAB_COMPONENT";
    /**
     * Fallback with no-op callbacks, so setSelectedIndex can call the hide and show methods
     * without null checks.
     */
    private static final ShowingAware SHOWING_UNAWARE = new ShowingAware.Adapter();

    private final SpecialistsBroker _broker;
    private final Object _origin;
    private final Object _model;
    /**
     * Tab i always belongs to _views.get(i), because tabs are added in list order and this list
     * never changes afterwards.
     */
    private final List<View> _views;
    /**
     * Passed to the tabbed pane; it falls back to GLOBALSTORE when the control has no StoreAware
     * aspect.
     */
    private final Store.Type _storeType;
    private final AspectMap _aspects = new AspectMap();

    private JPanel _component;
    private ViewTabbedPane _tabbedPane;

    TabbedControlView(SpecialistsBroker broker, final Object origin, final Object model, final Control control) {
      _broker = broker;
      _origin = origin;
      _model = model;
      _views = new ArrayList<View>(control.getViews());
      final StoreAware storeAware = control.getAspect(StoreAware.TYPE);
      _storeType = storeAware != null ? storeAware.getStoreType() : Store.Type.GLOBALSTORE;
      // The preview follows the selected tab through getSelectedView, so it needs getComponent to
      // have run; showing is always delegated to the host's external preview.
      _aspects.put(PreviewableView.TYPE, new PreviewableView() {
        @Override
        public View.Identifier getIdentifier() {
          return getSelectedView();
        }

        @Override
        public void preview(final PreviewableView.PreviewHost previewHost) {
          previewHost.showExternalPreview();
        }
      });
    }

    @Override
    public <T> T getAspect(final AspectType<T> aspect) {
      return _aspects.get(aspect);
    }

    @Override
    public JComponent getComponent() {
      // Built lazily on the first call and reused afterwards; _tabbedPane stays null until then.
      if (_component == null) {
        _tabbedPane = new ViewTabbedPane(_storeType) {

          @Override
          public void setSelectedIndex(final int index) {
            // Reselecting the current tab returns here, so no callbacks and no selection event
            // fire.
            int oldIndex = getSelectedIndex();
            if (index == oldIndex) {
              return;
            }

            ShowingAware comingView = getShowingAware(index);
            ShowingAware partingView = getShowingAware(oldIndex);

            // A Veto from either before-callback aborts ahead of the switch and keeps the old tab.
            // If one comes from an after-callback, the switch has already happened. onBeforeShow
            // gets no argument.
            try {
              partingView.onBeforeHide();
              comingView.onBeforeShow(null);
              super.setSelectedIndex(index);
              partingView.onAfterHide();
              comingView.onAfterShow();
            } catch (Veto ignore) {
              // vetoed: keep the current selection
            }
          }
        };

        // Runs after the selection has changed. An index of -1 means no tab is selected, so
        // nothing happens.
        _tabbedPane.addChangeListener(new ChangeListener() {
          @Override
          public void stateChanged(final ChangeEvent e) {
            final int selectedIndex = _tabbedPane.getSelectedIndex();
            final View view = selectedIndex != -1 ? _views.get(selectedIndex) : null;
            if (view != null) {
              Component viewComponent = _tabbedPane.getComponentAt(selectedIndex);
              // The first selection creates the component and stores it in the tab. Later
              // selections of that tab reuse it.
              if (viewComponent == null) {
                viewComponent = createViewComponent(_broker, view);
                _tabbedPane.setComponentAt(selectedIndex, viewComponent);
              }
              final ActionEventsAgent eventsAgent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
              eventsAgent.process(ViewEvents.viewSelected(_origin, _model, view.getIdentifier()), null);
            }
          }
        });

        // Each tab at first holds null, and the change listener fills it in.
        for (View view : _views) {
          // add the tab without a component; it is created lazily when the tab gets selected
          _tabbedPane.addTab(view.getDisplayName(), view.getIcon(), null);
        }

        // BorderLayout with no gaps, plus a 15-pixel empty margin on every side around the tabs.
        _component = new JPanel(new BorderLayout(0, 0));
        _component.add(_tabbedPane, BorderLayout.CENTER);
        _component.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
      }
      return _component;
    }

    @Override
    public View.Identifier getSelectedView() {
      // Maps the selected tab index back to its view through the shared index order.
      return _views.get(_tabbedPane.getSelectedIndex()).getIdentifier();
    }

    @Override
    public void reload() {
      // nothing to reload
    }

    @Override
    public void fileRequest(final View.Identifier identifier, final Request request) {
      // When the view is found, its tab is selected, which runs the vetoable callbacks. The
      // request is answered with the view even if a veto kept the old tab.
      View view = identifier.identify(_views);
      if (view != null) {
        _tabbedPane.setSelectedIndex(_views.indexOf(view));
        request.respond(view);
      } else {
        request.respond(null);
      }
    }

    private static JComponent createViewComponent(final SpecialistsBroker broker, final View view) {
      final Validating validating = view.getAspect(Validating.TYPE);
      // Views without a Validating aspect return their own component unwrapped.
      if (validating != null) { // wrap the view component in a panel with a managed ValidationBar at the bottom
        final JPanel panel = new JPanel(new BorderLayout(0, 0));
        GuiUtil.setGuiTestName(panel, GUI_TEST_IDENTIFIER);
        panel.add(view.getComponent(), BorderLayout.CENTER);
        final ViewValidationBarHost validationBarHost = new ViewValidationBarHost(validating);
        final ValidationBar validationBar = new ValidationBar(broker, validationBarHost);
        validating.addValidationListener(new SignalListener() {
          @Override
          public void onEvent() {
            // Each signal makes the bar rebuild itself from every source's current state, not only
            // the source that changed.
            validationBar.resetAndUpdate(new Runnable() {
              @Override
              public void run() {
                for (Object sourceId : validating.getSources()) {
                  ValueState validationState = validating.getValidationState(sourceId);
                  validationBar.onValidation(sourceId, validationState);
                }
              }
            });
          }
        });
        panel.add(validationBar.getComponent(), BorderLayout.SOUTH);
        return panel;
      } else {
        return view.getComponent();
      }
    }

    /**
     * Gives the no-op adapter for index -1 or for a view without a ShowingAware aspect.
     */
    private ShowingAware getShowingAware(int index) {
      if (index != -1) {
        View view = _views.get(index);
        ShowingAware showingAware = view.getAspect(ShowingAware.TYPE);
        if (showingAware != null) {
          return showingAware;
        }
      }
      return SHOWING_UNAWARE;
    }
  }

}
