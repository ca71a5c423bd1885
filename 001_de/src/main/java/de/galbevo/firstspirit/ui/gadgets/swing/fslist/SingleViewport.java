/*
 * Shows one list entry at a time on top of the stacked viewport: each pane is added hidden,
 * expanded and without a title, and selecting an index hides the previously visible pane and
 * reveals the chosen one. The field _lastVisiblePane is shared by selection and the hierarchy
 * listener, so the next selection knows which pane to hide. When a pane becomes showing and
 * displayable, its sub form is loaded and a sub form synchronization request for that entry is
 * stored before the settings are updated. Visibility changes are queued on the event dispatch
 * thread, while the tracked pane is updated at once.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.client.ui.CollapsiblePane;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Viewport for the FsList-Gadget that shows only the selected entry.
 */
@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class SingleViewport extends StackedViewport {

  /**
   * Pane most recently made visible, by selection or by the hierarchy listener; it is null until
   * then and is hidden again at the start of the next selection.
   */
  private CollapsiblePane _lastVisiblePane;

  SingleViewport(FsListGadgetUI gadgetUI) {
    super(gadgetUI, AbstractConfiguration.ExpandBehaviourPropertyValue.Values.EXPAND_ALL);
  }

  @Override
  protected void addPane(final int index) {
    super.addPane(index);
    final CollapsiblePane paneAt = getPaneAt(index);
    // New panes start hidden, and only setSelectedIndex reveals one.
    setPaneVisible(paneAt, false);

    installLoadingTrigger(paneAt);

    // Both invokeLater calls queue in order, so the pane is hidden before it is expanded and its
    // title bar is turned off.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        paneAt.setCollapse(false);
        paneAt.setShowTitle(false);
      }
    });

  }

  @Override
  protected String getTitle(int index) {
    // A null title leaves the pane without title text.
    return null;
  }

  @Override
  protected void installLoadingTrigger(final CollapsiblePane paneAt) {
    paneAt.addHierarchyListener(new HierarchyListener() {
      @Override
      public void hierarchyChanged(final HierarchyEvent e) {
        // Each comparison tests for exactly one flag, so an event carrying both bits at once
        // matches neither.
        if ((e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED || e.getChangeFlags() == HierarchyEvent.DISPLAYABILITY_CHANGED) && paneAt.isShowing() && paneAt.isDisplayable()) {
          _lastVisiblePane = paneAt;
          // The pane's position maps to the gadget's form data index, and that entry's id keys the
          // sub form to load.
          FormData formData = _gadgetUI.getGadget().get(indexOf(paneAt));
          Long id = ((IdentifiedFormData) formData).getId();
          loadSubForm(id);
          // If the gadget no longer finds the form data, indexOf returns -1 and no request is
          // stored.
          int index = _gadgetUI.getGadget().indexOf(formData);
          if (index > -1) {
            ((SettingsSynchronizationModelImpl) _gadgetUI.getGadget().getSettingsSynchronizationModel())
                .setSynchronizeSubFormRequest(new SynchronizeSubForm(true, index, SingleViewport.this));
            // The request is stored on the synchronization model before updateSettings is called.
            _gadgetUI.getGadget().getSettingsUpdateHost().updateSettings();
          }
        }
      }
    });
  }

  private void setPaneVisible(final CollapsiblePane at, final boolean visible) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        at.setVisible(visible);
      }
    });
    // _lastVisiblePane changes at once, while the visibility change itself runs later on the event
    // dispatch thread.
    if (visible) {
      _lastVisiblePane = at;
    }
  }

  @Override
  public void setSelectedIndex(int index, final Boolean show) {
    super.setSelectedIndex(index, show);
    setSelectedIndex(index);
  }

  @Override
  public void setSelectedIndex(int index) {
    // The previous pane is hidden even when the index turns out to be out of range.
    if (_lastVisiblePane != null) {
      setPaneVisible(_lastVisiblePane, false);
    }

    // With three panes, index 3 returns here, so no pane is shown.
    if (getPaneCount() <= index) {
      return;
    }

    final CollapsiblePane paneAt = getPaneAt(index);
    FormData formData = _gadgetUI.getGadget().get(index);
    Long id = ((IdProvidingFormData) formData).getId();
    // The sub form is loaded only if the model has none for this id yet.
    if (_gadgetUI.getGadget().getSubFormModel().getSubForm(id) == null) {
      loadSubForm(id);
    }
    setPaneVisible(paneAt, true);
    paneAt.revalidate();
    paneAt.repaint();
  }

  @Override
  protected Component getLoadingIndicator() {
    final JComponent view = new LoadingIndicatorComponent();
    // The empty top border of half the container's preferred height pushes the indicator down,
    // e.g. a height of 400 gives a 200-pixel inset.
    view.setBorder(BorderFactory.createEmptyBorder(_container.getPreferredSize().height / 2, 0, 0, 0));
    return view;
  }

  @Override
  protected void scrollRectToVisible(CollapsiblePane paneAt, Rectangle bounds) {
    // intentionally does nothing
  }
}
