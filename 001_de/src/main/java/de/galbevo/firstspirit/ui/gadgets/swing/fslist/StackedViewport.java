/*
 * Shows each entry of a list gadget as a collapsible pane stacked in one CollapsiblePaneContainer,
 * and wraps every subform view in a FormViewWrapper that owns its toolbar, its optional template
 * selection box and its subform actions. addPane builds a wrapper for each subform id and stores
 * it in a concurrent id-to-wrapper map. setView, updateView, removePane, needsUpdate and the
 * action updates all read that map. Expanding a pane fires a LoadingTrigger, which loads the
 * subform, selects it and posts a synchronization request; processSynchronization applies such
 * requests when they come from another viewport. While a pane is detached, swaps are queued and
 * replayed when it is attached again.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.AbstractListDataFactory;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptor;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.DefaultActions;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.TemplateDataFactory;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollPanel;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.MouseShortcut;
import de.galbevo.firstspirit.client.ui.CollapsiblePane;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButtonSmall;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.aspects.StatefulProblem;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer.TemplateComboBoxRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormActionProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModelOperation;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

/**
 * Also acts as a SubFormActionProvider by delegating to the wrapper registered for a subform id.
 * For an id with no wrapper it returns an empty action list and reports that no update is needed.
 */
@findbugs.SuppressWarnings("IA_AMBIGUOUS_INVOCATION_OF_INHERITED_OR_OUTER_METHOD")
public class StackedViewport extends AbstractViewport implements SubFormActionProvider {
    /**
     * Prefix of the GUI test name given to each pane. The suffix is the subform id, not the view
     * index, so a pane keeps its test name across swaps; onIdentifierModification renames the pane
     * when its id changes.
     */
    public static final String GUI_TEST_SUB_FORM_VIEW_WRAPPER_INDEX = "SubFormViewWrapperIndex_";

    /**
     * Written only by onModification and read only by isModified; nothing else in this class
     * consults it.
     */
    protected boolean _isModified;
    /**
     * Holds the stacked panes. Every index-based pane operation in this class (add, detach, swap,
     * remove, select) is delegated to it.
     */
    protected CollapsiblePane.CollapsiblePaneContainer _container;
    /**
     * Read by FormViewWrapper.getComponent only when a wrapper first builds its container, so
     * changing it later does not add or remove toolbars on wrappers that already exist.
     */
    private boolean _showViewToolbar = true;
    /**
     * A single listener slot: a later call to addMouseListener replaces the earlier one.
     * ViewportPopupAction forwards a synthetic right-button release to whatever is stored here.
     */
    private MouseListener _mouseListener;
    /**
     * Enum constant name of the expand behaviour; isExpandAll compares it case-insensitively
     * against EXPAND_ALL.
     */
    private final String _expandTypeValue;
    /**
     * SUBFORM places the toolbar inside the wrapper component above the view; PANEL hands the
     * toolbar to the container as an external toolbar and shows the bare view in the pane.
     */
    private final AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values _toolbarAssemblyValue;
    /**
     * -1 means no pane is detached. Any other value is the view index the detached pane stands
     * for; updateAttachIndex adjusts it while swaps are queued, and indexOf returns it while a
     * pane is detached.
     */
    private int _attachIndex = -1;
    /**
     * Non-null from the first DetachedFormView.getComponent call until attach finishes. While it
     * is set, setView, updateView and onIdentifierModification target this pane instead of looking
     * one up by index.
     */
    private CollapsiblePane _detachedPane;
    /**
     * Swaps requested while a pane is detached, kept in call order so processDetachedPostSwapping
     * can replay them in the same order.
     */
    private final List<Pair<Integer, Integer>> _detachedPostSwapping = new ArrayList<Pair<Integer, Integer>>();
    /**
     * True only when the show-selection-box layout property resolves to YesNo.YES.
     */
    private final boolean _showTemplateSelectionBoxValue;
    /**
     * Keyed by subform id. An entry is added in createFormViewWrapper, re-keyed in
     * onIdentifierModification and removed in removePane.
     */
    private ConcurrentHashMap<Long, FormViewWrapper> _idToFormViewWrapper;

    /**
     * Reads the expand-behaviour value from the form's stackedview layout properties and passes it
     * to the main constructor.
     */
    public StackedViewport(final FsListGadgetUI gadgetUI) {
        this(gadgetUI, AbstractConfiguration.ExpandBehaviourPropertyValue.valueOf(
                FsListUtil.determineLayoutPropertyValue(gadgetUI.getForm(), AbstractConfiguration.DefaultLayoutIdentifier.stackedview, "expand-behaviour")));
    }

    /**
     * Sets up the container from the form (a visible pane cap taken from form.rows(10),
     * collapse-all, autoscroll, expand behaviour) and resolves the toolbar assembly and selection
     * box settings once, so later property changes are not picked up.
     */
    public StackedViewport(final FsListGadgetUI gadgetUI, final AbstractConfiguration.ExpandBehaviourPropertyValue.Values expandBehaviour) {
        super(gadgetUI);
        _container = new CollapsiblePane.CollapsiblePaneContainer(_gadgetUI.getSpecialistsBroker(), _gadgetUI.getGadget().getStoreType());
        final GomFsList form = gadgetUI.getForm();
        _container.setMaxVisiblePanes(form.rows(10));
        _container.setEnableCollapseAll(true);
        _container.setAutoscrolls(true);
        _idToFormViewWrapper = new ConcurrentHashMap<Long, FormViewWrapper>();
        _expandTypeValue = expandBehaviour.name();
        _container.setExpandBehaviour(_expandTypeValue);
        // A loading interval is set only for expand-all with 50 or more expected values. With 49
        // expected values no interval is set; with 50 it is set to 220.
        final boolean expandAll = isExpandAll();
        if (expandAll) {
            if (getGadgetUI().getGadget().getExpectedValueSize() >= 50) {
                // expected value size is very high - trigger loading indicator
                setLoadingInterval(220);
            }
        }

        // Stored once; addPane, setView and FormViewWrapper.getToolBar all branch on this value.
        _toolbarAssemblyValue = AbstractConfiguration.FormViewToolbarAssemblyPropertyValue
                .valueOf(FsListUtil.determineLayoutPropertyValue(form, AbstractConfiguration.DefaultLayoutIdentifier.stackedview, "toolbar-assembly"));
        _showTemplateSelectionBoxValue = AbstractConfiguration.TemplateSelectionBoxPropertyValue.valueOf(
                FsListUtil.determineLayoutPropertyValue(form, AbstractConfiguration.DefaultLayoutIdentifier.stackedview, "show-selection-box")) == YesNo.YES;

        // Binds the right mouse button on the container to ViewportPopupAction, which selects the
        // pane under the pointer and forwards the click to the stored mouse listener.
        KeymapSupporter.support(_container).registerClientAction(StackedViewport.class.getName() + "_showViewportPopup", new ViewportPopupAction(this, _gadgetUI),
                MouseShortcut.createMouseShortcut("button3")
        );
    }

    private FsListGadgetUI getGadgetUI() {
        return _gadgetUI;
    }

    /**
     * Case-insensitive, so "expand_all" also matches.
     */
    private boolean isExpandAll() {
        return AbstractConfiguration.ExpandBehaviourPropertyValue.Values.EXPAND_ALL.name().equalsIgnoreCase(_expandTypeValue);
    }

    /**
     * Steps in order: create and register a wrapper keyed by the subform id, add the pane with a
     * loading indicator as a placeholder, name it for GUI tests, install the loading trigger, bind
     * the wrapper to the pane, apply the expand behaviour, and refresh actions around the new
     * index.
     */
    @Override
    protected void addPane(int index) {
        final Long subFormId = _gadgetUI.getGadget().get(index).getId();
        FormViewWrapper wrapper = createFormViewWrapper(subFormId);
        // The loading indicator stays in the centre slot until setView calls getComponent again
        // with the real view, which replaces it.
        JComponent wrapperView = wrapper.getComponent(getLoadingIndicator());

        switch (_toolbarAssemblyValue) {
            case SUBFORM:
                addPaneAt(getTitle(index), wrapperView, index);
                break;
            case PANEL:
                // In PANEL mode the wrapper's toolbar goes to the container as an external
                // toolbar. getComponent has already built the same cached toolbar, so there is
                // still only one toolbar instance.
                addPaneAt(getTitle(index), wrapperView, index, wrapper.getToolBar(_toolbarAssemblyValue));
                break;
            default:
                throw new IllegalStateException("Unknown FormViewToolbarAssemblyPropertyValue - should be one of '" + Arrays.toString(
                        AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values.values()) + "'.");
        }

        CollapsiblePane pane = getPaneAt(index);
        GuiUtil.setGuiTestName(pane, GUI_TEST_SUB_FORM_VIEW_WRAPPER_INDEX + subFormId);

        // Installed before processExpandBehavior, so any "state" change the container makes from
        // this point on already reaches the trigger.
        installLoadingTrigger(pane);

        // Must run after the pane exists, because setPane calls updateToolbar, which reads the
        // model entry at this index.
        wrapper.setPane(pane, index);

        _container.processExpandBehavior(pane, index, _gadgetUI.getGadget().getExpectedValueSize());

        // The neighbours are refreshed because their position relative to the new pane changed.
        // For index 0 this passes -1, 0 and 1; updateSubFormActions skips -1 as out of range.
        updateSubFormActions(index - 1, index, index + 1);
    }

    /**
     * Puts the new wrapper into the map, replacing any wrapper already stored for the same id.
     */
    private FormViewWrapper createFormViewWrapper(final Long subFormId) {
        final FormViewWrapper wrapper = new FormViewWrapper(_gadgetUI, this);
        _idToFormViewWrapper.put(subFormId, wrapper);
        return wrapper;
    }

    /**
     * Moves the wrapper to the new id first, then renames the pane's GUI test name. A
     * RuntimeException from the index lookup is only logged at debug level, so the map is re-keyed
     * even if the rename fails.
     */
    @Override
    public void onIdentifierModification(final Long oldSubFormIdentifier, final Long newSubFormIdentifier) {
        FormViewWrapper wrapper = _idToFormViewWrapper.remove(oldSubFormIdentifier);
        if (wrapper != null) {
            _idToFormViewWrapper.put(newSubFormIdentifier, wrapper);
            CollapsiblePane paneAt;
            try {
                final FsListSwingGadget gadget = _gadgetUI.getGadget();
                final int viewIndex = gadget.subFormModel2View(newSubFormIdentifier);
                // While a pane is detached, that pane is renamed no matter which view index the id
                // maps to.
                paneAt = _detachedPane == null ? getPaneAt(viewIndex) : _detachedPane;
                GuiUtil.setGuiTestName(paneAt, GUI_TEST_SUB_FORM_VIEW_WRAPPER_INDEX + newSubFormIdentifier);
            } catch (RuntimeException e) {
                Logging.logDebug(e.getMessage(), e, StackedViewport.class);
            }
        }
    }

    /**
     * WeakListeners registers the listener weakly. Keeping a strong reference as a client property
     * ties the listener's lifetime to the pane; without it the listener could be garbage collected
     * and expansion would stop loading subforms.
     */
    protected void installLoadingTrigger(final CollapsiblePane pane) {
        PropertyChangeListener changeListener = new LoadingTrigger(this, pane);
        pane.putClientProperty("hard-reference-holder", changeListener);
        pane.addPropertyChangeListener("state", WeakListeners.propertyChange(changeListener, pane));
    }

    /**
     * Returns a fresh component on each call, because a component can only have one parent and
     * each wrapper needs its own placeholder.
     */
    protected Component getLoadingIndicator() {
        return new LoadingIndicatorComponent();
    }

    /**
     * Resolves the view index and wrapper immediately, and creates a wrapper if none is registered
     * for the id yet. The pane content is swapped later on the event dispatch thread, using the
     * viewIndex captured at call time.
     */
    @Override
    public void setView(final String title, final Serializable subFormIdentifier, final JComponent view) {
        final FsListSwingGadget gadget = _gadgetUI.getGadget();
        final int viewIndex = gadget.subFormModel2View(subFormIdentifier);
        FormViewWrapper wrapper = _idToFormViewWrapper.get((Long) subFormIdentifier);
        if (wrapper == null) {
            wrapper = createFormViewWrapper((Long) subFormIdentifier);
            _idToFormViewWrapper.put((Long) subFormIdentifier, wrapper);
        }
        final FormViewWrapper finalWrapper = wrapper;
        // Makes the wrapper the form action provider of the subform, so the subform obtains its
        // actions from the same wrapper that builds the toolbar buttons.
        _gadgetUI.getGadget().getSubForm(subFormIdentifier).setFormActionProvider(wrapper);
        final JComponent wrapperView = wrapper.getComponent(view);
        // A detached pane takes precedence over the index lookup, matching updateView and
        // onIdentifierModification.
        final CollapsiblePane paneAt = _detachedPane == null ? getPaneAt(viewIndex) : _detachedPane;
        GuiUtil.setGuiTestName(paneAt, GUI_TEST_SUB_FORM_VIEW_WRAPPER_INDEX + subFormIdentifier);
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                // SUBFORM shows the wrapper with its toolbar on top; PANEL shows the bare view,
                // because its toolbar already sits in the pane as an external toolbar.
                switch (_toolbarAssemblyValue) {
                    case SUBFORM:
                        paneAt.setComponent(wrapperView);
                        break;
                    case PANEL:
                        paneAt.setComponent(view);
                        break;
                    default:
                        throw new IllegalStateException("Unknown FormViewToolbarAssemblyPropertyValue - should be one of '" + Arrays.toString(
                                AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values.values()) + "'.");
                }
                // Rebinds the wrapper to the pane and refreshes its toolbar, for example the
                // template selected in the combo box, from the model entry at viewIndex.
                finalWrapper.setPane(paneAt, viewIndex);
            }
        });
    }

    /**
     * Only the title is refreshed, from getTitle at the subform's current view index or, while
     * detached, on the detached pane.
     */
    @Override
    public void updateView(final Long subFormId) {
        final FsListSwingGadget gadget = _gadgetUI.getGadget();
        final int viewIndex = gadget.subFormModel2View(subFormId);
        final CollapsiblePane paneAt = _detachedPane == null ? getPaneAt(viewIndex) : _detachedPane;
        paneAt.setTitle(getTitle(viewIndex));
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        // only stored; the popup action forwards its events to this listener
        _mouseListener = listener;
    }

    /**
     * Returns null until addMouseListener has been called.
     */
    public MouseListener getMouseListener() {
        return _mouseListener;
    }

    /**
     * The returned DetachedFormView is lazy: nothing is detached until getComponent is called.
     * attach re-adds the pane at the index given here, replays queued swaps and clears the
     * detached state.
     */
    @Override
    public FsListViewport.DetachedFormView detachViewAt(final int index) {
        return new FsListViewport.DetachedFormView() {
            @Override
            public Component getComponent() {
                // Once _attachIndex is above -1, swap queues requests instead of touching the
                // container.
                StackedViewport.this._attachIndex = index;
                // A repeated getComponent call returns the pane that is already detached instead
                // of detaching a second one.
                if (_detachedPane == null) {
                    _detachedPane = detachPaneAt(_attachIndex);
                }

                // The external toolbar is hidden while detached and shown again in attach.
                final Component toolbarComponent = _detachedPane.getExternalToolbarComponent();
                if (toolbarComponent != null) {
                    toolbarComponent.setVisible(false);
                }

                FsListSwingGadget gadget = _gadgetUI.getGadget();
                // Loads the subform so that the detached pane shows content even if it was never
                // expanded.
                final Long subFormId = gadget.get(_attachIndex).getId();
                loadSubForm(subFormId);
                return _detachedPane;
            }

            @Override
            public String getTitle() {
                return _detachedPane.getTitleBar().getTitle();
            }

            @Override
            public void attach() {
                // The title and title-bar visibility are read before the pane is re-added, so they
                // can be restored on the re-created pane below.
                String title = _detachedPane.getTitleBar().getTitle();
                final Component toolbarComponent = _detachedPane.getExternalToolbarComponent();
                boolean visibility = _detachedPane.getTitleBar().isVisible();
                if (toolbarComponent != null) {
                    toolbarComponent.setVisible(true);
                }
                // Re-adds the detached pane's content and toolbar as a new pane at the original
                // index.
                addPaneAt(title, _detachedPane.getComponent(), index, toolbarComponent);
                FsListViewport listViewport = _gadgetUI.getGadget().getViewport();
                if (null != listViewport) {
                    JComponent viewport = listViewport.getComponent();
                    viewport.revalidate();
                    viewport.repaint();
                    validateParentHierarchy(viewport);
                }
                // Must be reset before the queued swaps are replayed; otherwise swap would see a
                // detached pane and queue them again instead of performing them.
                _attachIndex = -1;
                processDetachedPostSwapping();

                // Selects the re-attached entry through the UI handle processor as the single
                // interval [index, index].
                GadgetActionEvent.GadgetUIContext uiContext = _gadgetUI.createGadgetUIContext();
                uiContext.handle(new IntervalSelection(new int[]{index, index}));
                _gadgetUI.getHandler().getUiHandleProcessor().process(uiContext);

                // The pane is expanded and its title visibility restored from the value captured
                // before re-adding.
                CollapsiblePane paneAt = getPaneAt(index);
                paneAt.setCollapse(false);
                paneAt.setShowTitle(visibility);
                setSelectedIndex(index, true);
                // Clearing this ends detached mode: indexOf, updateView and setView go back to
                // container lookups.
                _detachedPane = null;
            }
        };
    }

    /**
     * Replays the queued swaps in call order through swap, which needs _attachIndex to be -1 so
     * they reach the container, then empties the queue.
     */
    private void processDetachedPostSwapping() {
        // process post swapping for real
        for (Pair<Integer, Integer> toSwap : _detachedPostSwapping) {
            swap(toSwap.getKey(), toSwap.getValue());
        }

        // clear
        _detachedPostSwapping.clear();
    }

    /**
     * Keeps the attach index in step with queued swaps. swap(3, 2) sets it to 2. swap(2, 3) with 4
     * panes sets it to 3. swap(2, 5) with 4 panes and swap(-1, 2) leave it unchanged.
     */
    private void updateAttachIndex(final int swapIndexA, final int swapIndexB) {
        if (swapIndexA > swapIndexB){
            _attachIndex = swapIndexB;
            return;
        }
        if (swapIndexA < 0) return;
        if (swapIndexB >= _container.getPaneCount()) return;
        _attachIndex = swapIndexB;
    }

    /**
     * Beyond the container itself, revalidates and repaints its parent and the WheelingScrollPane
     * above the enclosing AutoscrollPanel, so the surrounding scroll area resizes to the new
     * visibility.
     */
    @Override
    public void setVisible(boolean visible) {
        _container.setVisible(visible);
        _container.revalidate();
        _container.repaint();
        Container parent = _container.getParent();
        if (parent != null) {
            parent.repaint();
            ((JComponent) parent).revalidate();
            Container ofClass = SwingUtilities.getAncestorOfClass(AutoscrollPanel.class, parent);
            JComponent scroller = (JComponent) SwingUtilities.getAncestorOfClass(WheelingScrollPane.class, ofClass);
            if (scroller != null) {
                scroller.revalidate();
                scroller.repaint();
            }
        }
    }

    /**
     * Affects only wrappers whose container is built after this call; see getComponent.
     */
    public void setShowViewToolbar(boolean show) {
        _showViewToolbar = show;
    }

    public boolean isShowViewToolbar() {
        return _showViewToolbar;
    }

    public AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values getToolbarAssemblyValue() {
        return _toolbarAssemblyValue;
    }

    public boolean showTemplateSelectionBox() {
        return _showTemplateSelectionBoxValue;
    }

    /**
     * Package-private, so wrappers and actions in this package can query the container's enabled
     * state.
     */
    boolean isEnabled() {
        return _container.isEnabled();
    }

    @Override
    public void onModification(boolean isModified) {
        this._isModified = isModified;
    }

    @Override
    public boolean isModified() {
        return this._isModified;
    }

    /**
     * While a pane is detached the request is queued, the attach index is adjusted and false is
     * returned without touching the container. Otherwise the container and the superclass both
     * swap, and the actions of both entries are refreshed.
     */
    @Override
    public boolean swap(int swapIndexA, int swapIndexB) {
        if (_attachIndex > -1) {
            _detachedPostSwapping.add(new Pair<Integer, Integer>(swapIndexA, swapIndexB));
            updateAttachIndex(swapIndexA, swapIndexB);
            return false;
        }
        final boolean swapped = _container.swap(swapIndexA, swapIndexB);
        super.swap(swapIndexA, swapIndexB);
        updateSubFormActions(swapIndexA, swapIndexB);
        return swapped;
    }

    @Override
    public JComponent getComponent() {
        return _container;
    }

    /**
     * Adds a pane without an external toolbar, as used for SUBFORM assembly.
     */
    public void addPaneAt(String title, Component jComponent, int index) {
        _container.addPaneAt(title, jComponent, index);
    }

    private void addPaneAt(final String title, final Component jComponent, final int viewIndex, final Component toolBar) {
        _container.addPaneAt(title, jComponent, viewIndex, toolBar);
    }

    /**
     * Removes the pane from the container and returns it to the caller, who now owns it; attach
     * adds its content back.
     */
    public CollapsiblePane detachPaneAt(int index) {
        return _container.detachPaneAt(index);
    }

    public CollapsiblePane getPaneAt(int index) {
        return _container.getPaneAt(index);
    }

    public int getPaneCount() {
        return _container.getPaneCount();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        _container.setEnabled(enabled);
    }

    /**
     * While a pane is detached every pane maps to _attachIndex, so actions and triggers running on
     * the detached pane still resolve to its list position. Otherwise it returns the container's
     * index, which LoadingTrigger treats as absent when it is -1.
     */
    public int indexOf(final CollapsiblePane pane) {
        return _detachedPane == null ? _container.indexOf(pane) : _attachIndex;
    }

    /**
     * Selecting through the single-argument form always expands the pane as well.
     */
    @Override
    public void setSelectedIndex(final int index) {
        setSelectedIndex(index, true);
    }

    /**
     * Does nothing for an index at or beyond the pane count, or while a pane is detached. A null
     * show leaves the collapse state unchanged; true expands and false collapses.
     */
    @Override
    public void setSelectedIndex(final int index, final Boolean show) {
        if (getPaneCount() <= index) return;
        if (_detachedPane != null) return;
        final CollapsiblePane paneAt = getPaneAt(index);
        // The bounds are read before the collapse state changes, so the scroll target is the
        // pane's area as laid out at this moment.
        final Rectangle bounds = paneAt.getBounds();
        if (show != null) paneAt.setCollapse(!show);
        _container.markSelected(index, true);
        // Selection can change which actions apply, so this entry's actions are refreshed.
        updateSubFormActions(index);

        scrollRectToVisible(paneAt, bounds);
    }

    /**
     * Deferred so the scroll runs after pending layout. It first scrolls the container, then
     * scrolls the enclosing AutoscrollPanel to the pane's top-left corner converted into the
     * panel's coordinates.
     */
    protected void scrollRectToVisible(final CollapsiblePane paneAt, final Rectangle bounds) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _container.scrollRectToVisible(bounds);
                _container.validate();

                // A pane or container that is no longer displayable, for example one removed
                // before this ran, has no valid position, so the outer scroll is skipped.
                if (!paneAt.isDisplayable() || !_container.isDisplayable()) {
                    return;
                }

                // scroll the surrounding autoscroll panel to the position of the pane as well
                final JComponent panel = (JComponent) SwingUtilities.getAncestorOfClass(AutoscrollPanel.class, _container);
                if (!panel.isDisplayable()) {
                    return;
                }
                try {
                    final Point point = SwingUtilities.convertPoint(_container, paneAt.getX(), paneAt.getY(), panel);
                    // Rectangle(point) has zero width and height, so only the pane's top-left
                    // corner is brought into view.
                    panel.scrollRectToVisible(new Rectangle(point));
                } catch (Throwable t) {
                    // invalid position cannot be solved
                }
            }
        });
    }

    /**
     * Ignores requests this viewport posted itself. For other requests it loads the subform at the
     * given index and applies the requested collapse state only once that subform reports it has
     * finished loading.
     */
    @Override
    public void processSynchronization(final SynchronizeSubForm synchronizeSubForm) {
        if (synchronizeSubForm.getSource() != this) {
            final FsListSwingGadget gadget = _gadgetUI.getGadget();
            final int index = synchronizeSubForm.index();
            // An index the gadget no longer has is dropped. With 3 entries, index 3 fails since 2
            // < 3.
            if (gadget.size() - 1 < index) {
                return;
            }
            final IdProvidingFormData subForm = gadget.get(index);
            // Registered before loadSubForm is called, so it also receives a completion reported
            // during that call. It removes itself after the first matching id.
            addLoadingListener(new FsListViewport.SubFormLoadingListener() {
                @Override
                public void loadingDone(final Long subFormId) {
                    if (subFormId.equals(subForm.getId())) {
                        removeLoadingListener(this);
                        EventDispatchThreadHelper.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // Applied on the event dispatch thread through
                                // setCollapse_FireNoEvent, with collapse set to the negation of
                                // show.
                                getPaneAt(index).setCollapse_FireNoEvent(!synchronizeSubForm.show());
                            }
                        });
                    }
                }
            });
            loadSubForm(subForm.getId());
        }
    }

    /**
     * Returns the whole collapsible pane at the subform's view index, not the inner form view.
     */
    @Override
    public JComponent getView(final Serializable subFormIdentifier) {
        int viewIndex = _gadgetUI.getGadget().subFormModel2View(subFormIdentifier);
        return _container.getPaneAt(viewIndex);
    }

    @Override
    public int getViewCount() {
        return getPaneCount();
    }

    /**
     * The pane is removed before the neighbours are refreshed, so index - 1 and index + 1 are
     * evaluated against the shortened list.
     */
    @Override
    protected void removePane(final Long subFormId, final int index) {
        // Remove view from viewport.
        _container.removePaneAt(index);

        // Tearing down the form view wrapper (Gets removed from map).
        FormViewWrapper formViewWrapper = _idToFormViewWrapper.remove(subFormId);
        if (formViewWrapper != null) {
            formViewWrapper.tearDown();
        }
        // Updating actions of the neighbouring subforms.
        updateSubFormActions(index - 1, index, index + 1);
    }

    /**
     * For each in-range index with a registered wrapper, updates that wrapper's action descriptors
     * in a context holding the entry's view index. The operation then receives a copy in which
     * each in-range index is replaced by -1. With indices (-1, 0, 1) and one entry, the copy is
     * (-1, -1, 1). Nothing happens when no SubFormModelOperation is available.
     */
    private void updateSubFormActions(final int... indices) {
        SubFormModelOperation operation = _gadgetUI.getSpecialistsBroker().requireSpecialist(OperationAgent.TYPE).getOperation(SubFormModelOperation.TYPE);
        if (operation != null) {
            final GadgetActionEvent actionEvent = _gadgetUI.getHandler().createGadgetActionEvent(new ChangeEvent(this), GadgetActionEvent.EventType.ACTION_PERFORMED_EVENT);
            // A copy is taken so the caller's varargs array is left unchanged.
            final int[] clone = indices.clone();
            for (int i = 0, cloneLength = indices.length; i < cloneLength; i++) {
                final int index = indices[i];
                if (0 <= index && index < _gadgetUI.getGadget().size()) {
                    final Long id = _gadgetUI.getGadget().get(index).getId();
                    // Marked before the wrapper check, so an in-range entry without a wrapper is
                    // still passed on as -1.
                    clone[i] = -1;
                    if (!_idToFormViewWrapper.containsKey(id)) {
                        continue;
                    }
                    actionEvent.getContext().subFormModelIndex(_gadgetUI.getGadget().subFormModel2View(id));
                    final List<GadgetAction> subFormActions = _idToFormViewWrapper.get(id).getSubFormActions(id);
                    for (final GadgetAction gadgetAction : subFormActions) {
                        gadgetAction.getActionDescriptor().updateState(actionEvent.getContext(), _gadgetUI.getGadget());
                    }
                }
            }
            operation.updateSubFormsActions(actionEvent.getContext(), _gadgetUI.getGadget(), clone);
        }
    }

    /**
     * Does nothing; each wrapper is torn down individually in removePane.
     */
    @Override
    public void tearDown() {
    }

    @Override
    public List<GadgetAction> getSubFormActions(Long subFormId) {
        // The id is looked up twice, with containsKey and then get; see the map field for when
        // entries are added and removed.
        return _idToFormViewWrapper.containsKey(subFormId) ? _idToFormViewWrapper.get(subFormId).getSubFormActions(subFormId) : Collections.<GadgetAction>emptyList();
    }

    @Override
    public boolean needsUpdate(Long subFormId) {
        return _idToFormViewWrapper.containsKey(subFormId) && _idToFormViewWrapper.get(subFormId).needsUpdate(subFormId);
    }

    /**
     * Runs on the event dispatch thread. It resets every title bar first, so panes absent from the
     * map lose earlier colouring, then colours each keyed pane by state: INFO with the inserted
     * mark colour, WARN with the warning colour, ERROR with the deleted colour.
     */
    @Override
    public void setProblems(final Map<Integer, StatefulProblem> problems) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getPaneCount(); i++) {
                    getPaneAt(i).getTitleBar().resetForeground();
                    getPaneAt(i).getTitleBar().resetBackground();
                }

                for (final Map.Entry<Integer, StatefulProblem> problemEntry : problems.entrySet()) {
                    ValueState valueState = problemEntry.getValue().getState();
                    // Map keys are used directly as view indices.
                    final CollapsiblePane paneAt = getPaneAt(problemEntry.getKey());
                    switch (valueState) {
                        case INFO:
                            paneAt.getTitleBar().setBackground(Mark.INSERTED.getBorderColor());
                            break;
                        case WARN:
                            paneAt.getTitleBar().setBackground(Mark.INVALID_VALUE_WARNING.getBorderColor());
                            break;
                        case ERROR:
                            paneAt.getTitleBar().setBackground(Mark.DELETED.getBorderColor());
                            break;
                        default:
                            paneAt.getTitleBar().resetForeground();
                            paneAt.getTitleBar().resetBackground();
                    }
                }
            }
        });
    }


    /**
     * Per-subform helper: builds the wrapper container with an optional toolbar, holds the
     * filtered subform actions and the template selection box, and keeps a reference to the pane
     * it is shown in so its actions can resolve their list position.
     */
    protected static class FormViewWrapper implements SubFormActionProvider {

        /**
         * Set to null by tearDown; initSubFormActionsIfAbsent checks for that and then returns
         * without collecting.
         */
        private FsListGadgetUI _gadgetUI;
        private final StackedViewport _viewport;
        /**
         * Set by setPane; WrapperAction and WrapperGadgetAction resolve their list index through
         * it via StackedViewport.indexOf.
         */
        private CollapsiblePane _paneReference;
        private Container _toolbar;
        /**
         * Null until getToolBar finds at least one allowed template; WrapperGadgetAction and
         * updateToolbar branch on null.
         */
        private WideComboBox _templateSelectionCombobox;
        /**
         * The wrapped ADD action, created in appendActions and used to build the select button
         * beside the combo box.
         */
        private WrapperAction _selectAction;
        @SuppressWarnings("UnusedDeclaration") // field '_index' is never used
        private int _index;
        /**
         * Created in appendActions. updateToolbar and tearDown iterate over its buttons, so both
         * expect getToolBar to have run first.
         */
        private JPanel _buttonsPanel;
        private List<GadgetAction> _formViewActions;
        private JPanel _wrapperContainer;

        /**
         * Actions are collected up front, so getSubFormActions has a list even before any toolbar
         * is built.
         */
        protected FormViewWrapper(final FsListGadgetUI gadgetUI, final StackedViewport parent) {
            _gadgetUI = gadgetUI;
            _viewport = parent;
            _formViewActions = new ArrayList<GadgetAction>();
            // Collect the subform actions up front.
            initSubFormActionsIfAbsent();
        }

        public StackedViewport getParent() {
            return _viewport;
        }

        private CollapsiblePane getPaneReference() {
            return _paneReference;
        }

        /**
         * The view is added to this container, the toolbar is added at the north, and
         * both the above is finally returned.
         */
        protected JComponent getComponent(final Component view) {
            if (_wrapperContainer == null) {
                _wrapperContainer = FsPanel.create(new BorderLayout());
                if (_viewport.isShowViewToolbar()) {
                    // add toolbar only when necessary
                    _wrapperContainer.add(getToolBar(_viewport.getToolbarAssemblyValue()), BorderLayout.NORTH);
                }
            }

            // Replaces the previous centre component, for example the loading indicator placed by
            // addPane being swapped for the form view passed by setView, while the toolbar in the
            // north slot stays.
            final Component layoutComponent = ((BorderLayout) _wrapperContainer.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            if (layoutComponent != null) {
                _wrapperContainer.remove(layoutComponent);
            }
            _wrapperContainer.add(view, BorderLayout.CENTER);
            return _wrapperContainer;
        }

        /**
         * Built once and cached, so the assembly value only matters on the first call. The
         * 9-column, 3-row layout places the label in column 1, the combo box in column 3 (150
         * wide), the select button in column 5 and the action buttons in the fill column 7; PANEL
         * drops the outer borders, narrows the gap to 5 and makes the rows compact.
         */
        protected Container getToolBar(final AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values toolbarAssemblyValue) {
            if (_toolbar == null) {
                double border = 14;
                double colsGap = 50;
                double[][] size = {{border, TableLayout.PREFERRED, colsGap, 150, 5f, TableLayout.PREFERRED, 0f, TableLayout.FILL, border},
                        {10f, 22f, 10f}};

                if (toolbarAssemblyValue == AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values.PANEL) {
                    border = 0;
                    colsGap = 5;
                    size = new double[][]{{border, TableLayout.PREFERRED, colsGap, 150, 5f, TableLayout.PREFERRED, 0f, TableLayout.FILL, border},
                            {0f, TableLayout.PREFERRED, 0f}};
                }

                TableLayout tbl = new TableLayout(size);
                JPanel toolPanel = new JPanel(tbl);
                toolPanel.setBorder(null);

                final Store.Type storeType = _gadgetUI.getGadget().getStoreType();

                // Must run before the select button below is created, because it sets
                // _selectAction, which that button wraps.
                appendActions(toolPanel, storeType, toolbarAssemblyValue);

                if (_viewport.showTemplateSelectionBox()) {
                    // The label text depends on the template uid type. Null and
                    // TEMPLATESTORE_SCHEMA give an empty label, TEMPLATESTORE uses its own
                    // _SECTIONTEMPLATE message key, and any other type uses a key built from the
                    // type's name.
                    IDProvider.UidType uidType = _gadgetUI.getForm().getDataFactory().getConfiguration().getTemplateUidType();

                    LocalizationAgent localizationAgent = _gadgetUI.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE);

                    String templateTypeMsg;
                    if (uidType == null) {
                        templateTypeMsg = "";
                    } else if (uidType == IDProvider.UidType.TEMPLATESTORE) {
                        templateTypeMsg = localizationAgent.getMessage(
                                "fs-resource.fs.store.access.templatestore." + IDProvider.UidType.TEMPLATESTORE + "_SECTIONTEMPLATE");
                    } else if (uidType == IDProvider.UidType.TEMPLATESTORE_SCHEMA) {
                        templateTypeMsg = "";
                    } else {
                        templateTypeMsg = localizationAgent.getMessage("fs-resource.fs.store.access.templatestore." + uidType);
                    }
                    toolPanel.add(new JLabel(templateTypeMsg), "1, 1, 1, 1");

                    final List<Template> allowedTemplates = getAllowedTemplates();
                    // With no allowed templates only the label is added, and
                    // _templateSelectionCombobox stays null.
                    if (null != allowedTemplates && !allowedTemplates.isEmpty()) {

                        // create buttons and comboboxes slightly smaller for panel assembly
                        Component selectButton;
                        // PANEL uses store colours, a smaller renderer setting, a small icon
                        // button and a combo box painted at reduced scale.
                        if (toolbarAssemblyValue == AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values.PANEL) {
                            _templateSelectionCombobox = new TemplateSelectionComboBox(_gadgetUI, allowedTemplates, true);
                            _templateSelectionCombobox.setBackground(GUIResources.getColor(storeType, "basic"));
                            _templateSelectionCombobox.setForeground(GUIResources.getColor(storeType, "font"));
                            _templateSelectionCombobox.setMaximumRowCount(15);
                            _templateSelectionCombobox.setRenderer(new TemplateComboBoxRenderer(storeType));
                            selectButton = new StoreHoverButtonSmall(_selectAction, storeType, IconLibrary.selectFile_small);
                        } else {
                            _templateSelectionCombobox = new TemplateSelectionComboBox(_gadgetUI, allowedTemplates);
                            _templateSelectionCombobox.setMaximumRowCount(15);
                            _templateSelectionCombobox.setRenderer(new TemplateComboBoxRenderer());
                            selectButton = new StoreHoverButton(_selectAction, storeType, IconLibrary.selectFile);

                        }
                        toolPanel.add(_templateSelectionCombobox, "3, 1, 3, 1");
                        toolPanel.add(selectButton, "5, 1, 5, 1");
                    }
                }
                _toolbar = toolPanel;
            }
            return _toolbar;
        }

        /**
         * Rebuilds the buttons panel from the filtered actions. The ADD action is wrapped twice:
         * the plain wrapper becomes _selectAction for the select button, while the toolbar button
         * gets a ToolbarAddAction that runs WrapperGadgetAction.
         */
        protected void appendActions(final Container toolPanel,
                                     final Store.Type storeType,
                                     AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values toolbarAssemblyValue
        ) {
            _buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

            // Updating action collection if needed.
            if (null == _formViewActions || _formViewActions.isEmpty()) {
                // Re-collects the actions when the list is empty.
                initSubFormActionsIfAbsent();
            }

            for (final GadgetAction action : _formViewActions) {
                final ActionDescriptor actionDescriptor = action.getActionDescriptor();
                // The same filter as initSubFormActionsIfAbsent, so actions not meant for subforms
                // never get a button.
                if (actionDescriptor == null || !actionDescriptor.showInSubForm()) {
                    continue;
                }
                WrapperAction wrapperAction = new WrapperAction(this, _gadgetUI, _viewport, action);
                if (actionDescriptor.actionCommand().equals("ADD")) {
                    _selectAction = wrapperAction;
                    // The WrapperGadgetAction captures _templateSelectionCombobox as it is at this
                    // moment and never reads the field again.
                    wrapperAction = new WrapperAction(this, _gadgetUI, _viewport, new GadgetAction(actionDescriptor,
                            new ToolbarAddAction(actionDescriptor, new WrapperGadgetAction(this, _gadgetUI, _templateSelectionCombobox)),
                            action.getToolTipText()
                    ));
                }

                // create buttons slightly smaller for panel assembly
                final JComponent button = toolbarAssemblyValue == AbstractConfiguration.FormViewToolbarAssemblyPropertyValue.Values.PANEL ?
                        new StoreHoverButtonSmall(wrapperAction, storeType, IconLibrary.getIcon(actionDescriptor.icon() + "_small")) :
                        new StoreHoverButton(wrapperAction, storeType, IconLibrary.getIcon(actionDescriptor.icon()));

                GuiUtil.setGuiTestName(button, actionDescriptor.actionCommand());
                _buttonsPanel.add(button);
            }
            toolPanel.add(_buttonsPanel, "7, 1, 7, 1, R, C");
        }

        /**
         * The subform id is not used; every subform shown by this wrapper gets the same list.
         */
        @Override
        public List<GadgetAction> getSubFormActions(Long subFormId) {
            if (_formViewActions == null || _formViewActions.isEmpty()) {
                initSubFormActionsIfAbsent();
            }
            return _formViewActions;
        }

        /**
         * Collects only actions whose descriptor is non-null and marked showInSubForm. It appends
         * to the list without clearing it, which is why callers invoke it only when the list is
         * empty.
         */
        private void initSubFormActionsIfAbsent() {
            if (_gadgetUI == null) {
                return;
            }
            Collection<GadgetAction> actions = _gadgetUI.createSubFormActions();
            for (final GadgetAction action : actions) {
                final ActionDescriptor actionDescriptor = action.getActionDescriptor();
                if (actionDescriptor == null || !actionDescriptor.showInSubForm()) {
                    continue;
                }
                _formViewActions.add(action);
            }
        }

        @Override
        public boolean needsUpdate(final Long subFormId) {
            // a subform that is not showing is always reported as needing an update
            final boolean showing = getPaneReference().isShowing() && _viewport.getComponent().isShowing();
            if (!showing) {
                return true;
            }

            // otherwise only if the pane lies within the visible area of the viewport
            return _viewport.getComponent().getVisibleRect().intersects(getPaneReference().getVisibleRect());
        }

        /**
         * Besides storing the pane, refreshes the toolbar for the entry at index.
         */
        void setPane(final CollapsiblePane paneAt, final int index) {
            _paneReference = paneAt;
            _index = index;
            updateToolbar(index);
        }

        /**
         * When the combo box exists and the list is template based, selects the template of the
         * model entry at indexOf, if it has one. It then renames every toolbar button's GUI test
         * name after its action command.
         */
        void updateToolbar(final int indexOf) {
            final FormData formData = _gadgetUI.getGadget().getModel().get(indexOf);
            final CommonConfiguration<?> commonConfiguration = _gadgetUI.getForm().getDataFactory().getConfiguration();
            if (_templateSelectionCombobox != null && commonConfiguration instanceof TemplateDataFactory.TemplateDataConfiguration) {
                if (formData instanceof FormDataImpl) {
                    final Template template = ((FormDataImpl) formData).getTemplate();
                    if (template != null) {
                        _templateSelectionCombobox.setSelectedItem(template);
                    }
                }
            }
            for (final Component component : _buttonsPanel.getComponents()) {
                // Every component in the buttons panel is cast to JButton.
                final JButton button = (JButton) component;
                final Object value = button.getAction().getValue(Action.ACTION_COMMAND_KEY);
                de.galbevo.firstspirit.client.gui.util.GuiUtil.setGuiTestName(button, String.valueOf(value));
            }
        }

        /**
         * Returns an empty list when the form's data configuration is not template based, which
         * leaves the combo box uncreated.
         */
        private List<Template> getAllowedTemplates() {
            final CommonConfiguration<?> commonConfiguration = _gadgetUI.getForm().getDataFactory().getConfiguration();
            if (!(commonConfiguration instanceof TemplateDataFactory.TemplateDataConfiguration)) {
                return Collections.emptyList();
            }
            final TemplateDataFactory.TemplateDataConfiguration configuration = (TemplateDataFactory.TemplateDataConfiguration) commonConfiguration;
            return FsListUtil.getAllowedTemplates(configuration, _gadgetUI.getSpecialistsBroker());
        }

        /**
         * Drops references to the pane, the action list and the gadget UI, then detaches each
         * WrapperAction from its descriptor, so descriptors no longer hold these wrappers.
         */
        @Override
        public void tearDown() {
            _paneReference = null;
            if (_formViewActions != null) {
                _formViewActions.clear();
            }
            _formViewActions = null;
            _gadgetUI = null;

            // inform actions about tear down
            for (Component component : _buttonsPanel.getComponents()) {
                if (component instanceof JButton) {
                    Action action = ((JButton) component).getAction();
                    if (action != null && action instanceof WrapperAction) {
                        ((WrapperAction) action).tearDown();
                    }
                }
            }
        }

        /**
         * Adapts a GadgetAction to a Swing Action for a toolbar button. It copies the command,
         * tooltip, a shortened name and an icon, and tracks the descriptor's "enabled" property.
         */
        private static class WrapperAction extends AbstractAction implements PropertyChangeListener {

            private static final long serialVersionUID = 1L;
            private final transient GadgetAction _action;
            private FormViewWrapper _formViewWrapper;
            private FsListGadgetUI _gadgetUI;
            private StackedViewport _viewport;

            WrapperAction(final FormViewWrapper formViewWrapper, final FsListGadgetUI gadgetUI, final StackedViewport viewport, final GadgetAction action) {
                super(action.getToolTipText());
                _formViewWrapper = formViewWrapper;
                _gadgetUI = gadgetUI;
                _viewport = viewport;

                putValue(Action.ACTION_COMMAND_KEY, action.getActionDescriptor().actionCommand());
                putValue(Action.SHORT_DESCRIPTION, action.getToolTipText());
                String plainText = action.getPlainText();
                // The name is capped at 50 characters: a 60-character text keeps its first 50.
                putValue(NAME, plainText.length() > 50 ? plainText.substring(0, 50) : plainText);
                ImageIcon icon = IconLibrary.getIcon(action.getActionDescriptor().icon());
                putValue(SMALL_ICON, icon);
                _action = action;
                // Registered here and removed in tearDown; until then the descriptor holds a
                // reference to this action.
                _action.getActionDescriptor().addPropertyChangeListener(this);
                this.setEnabled(_action.getActionDescriptor().enabled());
            }

            private void tearDown() {
                _action.getActionDescriptor().removePropertyChangeListener(this);
                _gadgetUI = null;
                _viewport = null;
                _formViewWrapper = null;
            }

            /**
             * Resolves the pane's list index, waits until the subform at that index has loaded,
             * and only then dispatches subFormActionPerformed with that index, so the action
             * always runs on a loaded form.
             */
            @Override
            public void actionPerformed(final ActionEvent e) {
                _gadgetUI.createGadgetUIContext();

                final CollapsiblePane paneReference = _formViewWrapper.getPaneReference();
                if (_viewport != null) {
                    final int index = _viewport.indexOf(paneReference);
                    // Registered before loadSubForm so a completion reported during that call is
                    // not missed. It removes itself after the first matching id.
                    _viewport.addLoadingListener(new FsListViewport.SubFormLoadingListener() {

                        @Override
                        public void loadingDone(final Long subFormId) {
                            if (_gadgetUI.getGadget().get(index).getId().equals(subFormId)) {
                                _viewport.removeLoadingListener(this);
                                _gadgetUI.getHandler().subFormActionPerformed(e, index);
                            }
                        }
                    });
                    if (_viewport != null) {
                        _viewport.loadSubForm(index);
                    }
                }
            }

            /**
             * Only "enabled" changes are mirrored, and they are applied on the event dispatch
             * thread because they may arrive from elsewhere.
             */
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            final boolean newState = (Boolean) evt.getNewValue();
                            WrapperAction.this.setEnabled(newState);
                        }
                    });
                }
            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder();
                sb.append("Action");
                sb.append("{_action=").append(_action);
                sb.append('}');
                return sb.toString();
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("FormViewWrapper");
            sb.append("{_gadgetUI=").append(_gadgetUI);
            sb.append(", _parent=").append(_viewport);
            sb.append(", _paneReference=").append(_paneReference);
            sb.append(", _toolbar=").append(_toolbar);
            sb.append(", _selectionComponent=").append(_templateSelectionCombobox);
            sb.append(", _selectAction=").append(_selectAction);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Toolbar action for the ADD descriptor whose click is handled by the given listener, here
         * a WrapperGadgetAction.
         */
        private static class ToolbarAddAction extends ToolbarAction {
            private ToolbarAddAction(final ActionDescriptor actionDescriptor, ActionListener listener) {
                super(actionDescriptor);
                addActionListener(listener);
            }
        }

        /**
         * Combo box listing allowed templates. Its enabled state follows the gadget's editability
         * instead of setEnabled, and when _scale is set it is painted at 0.93 scale.
         */
        private static class TemplateSelectionComboBox extends WideComboBox {
            private final boolean _scale;
            private final FsListGadgetUI _gadgetUI;

            private TemplateSelectionComboBox(final FsListGadgetUI gadgetUI, final Collection<Template> allowedTemplates, final boolean scale) {
                super(allowedTemplates.toArray(new Template[allowedTemplates.size()]));
                _gadgetUI = gadgetUI;
                setAlignmentY(0f);
                _scale = scale;
            }

            private TemplateSelectionComboBox(final FsListGadgetUI gadgetUI, final Collection<Template> allowedTemplates) {
                this(gadgetUI, allowedTemplates, false);
            }

            @Override
            public void setEnabled(final boolean enabled) {
                super.setEnabled(enabled);
                ((JTextComponent) getEditor().getEditorComponent()).setDisabledTextColor(Color.BLACK);

                getEditor().getEditorComponent().setForeground(Color.BLACK);
            }

            @Override
            public boolean isEnabled() {
                if (_gadgetUI == null) {
                    return false;
                }
                final FsListSwingGadget gadget = _gadgetUI.getGadget();
                return gadget != null && gadget.isEditable();
            }

            @Override
            protected void paintComponent(final Graphics g) {
                if (_scale) {
                    ((Graphics2D) g).scale(.93, .93);
                }
                super.paintComponent(g);
            }
        }

        /**
         * Inserts a new entry. With a combo box, it creates data from the selected template and
         * adds it directly after this wrapper's pane. Without one, it runs the first ADD
         * descriptor at the pane's index.
         */
        private static class WrapperGadgetAction implements ActionListener {
            private final FormViewWrapper _formViewWrapper;
            private final FsListGadgetUI _gadgetUI;
            private final WideComboBox _templateSelectionCombobox;

            private WrapperGadgetAction(final FormViewWrapper formViewWrapper, final FsListGadgetUI gadgetUI, final WideComboBox templateSelectionCombobox) {
                _formViewWrapper = formViewWrapper;
                _gadgetUI = gadgetUI;
                _templateSelectionCombobox = templateSelectionCombobox;
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                GomFsList form = _gadgetUI.getForm();
                if (_templateSelectionCombobox != null) {
                    final Template template = (Template) _templateSelectionCombobox.getSelectedItem();
                    if (template != null) {
                        final Data data = ((AbstractListDataFactory<?, ?>) form.getDataFactory()).createData(_gadgetUI.getSpecialistsBroker(), template);
                        final FormData formData = form.getDataFactory().create(data, template, form, _gadgetUI.getGadget().getContext().getPersistencyLanguage());
                        // Inserted after the wrapper's own entry: a pane at index 2 gives
                        // insertIndex 3. While a pane is detached, indexOf returns the attach
                        // index instead.
                        final int insertIndex = _formViewWrapper.getParent().indexOf(_formViewWrapper.getPaneReference()) + 1;
                        _gadgetUI.getGadget().getModel().add(insertIndex, formData);
                    }
                } else {
                    final DefaultActions actions = _gadgetUI.getActionHandler().getActions();
                    if (actions == null) {
                        return;
                    }

                    for (ActionDescriptor action : actions) {
                        if ("ADD".equals(action.actionCommand())) {
                            final int index = _formViewWrapper.getParent().indexOf(_formViewWrapper.getPaneReference());
                            action.actionPerformed(_gadgetUI.getHandler().createGadgetActionEvent(
                                    e, GadgetActionEvent.EventType.ACTION_PERFORMED_EVENT, index), _gadgetUI.getGadget().getModel());
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Right-click handler on the container. It selects the pane under the pointer and forwards a
     * synthetic right-button release to the viewport's stored mouse listener.
     */
    private static class ViewportPopupAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private final transient FsListGadgetUI _gadgetUI;
        private final transient StackedViewport _viewport;
        private final CollapsiblePane.CollapsiblePaneContainer _source;

        private ViewportPopupAction(final StackedViewport viewport, final FsListGadgetUI gadgetUI) {
            super("ShowViewportPopup");
            _viewport = viewport;
            _gadgetUI = gadgetUI;
            // The viewport's component is always its CollapsiblePaneContainer, so this cast holds.
            _source = (CollapsiblePane.CollapsiblePaneContainer) _viewport.getComponent();
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the current pointer position rather than the event's own coordinates, converted
            // into the container's coordinate space.
            final Point location = MouseInfo.getPointerInfo().getLocation();
            SwingUtilities.convertPointFromScreen(location, _source);
            final Component componentAt = _source.getComponentAt(location);
            // getComponentAt returns only a direct child, so a hit counts only when the pointer
            // lies on a pane itself.
            if (componentAt instanceof CollapsiblePane) {
                final CollapsiblePane at = (CollapsiblePane) componentAt;
                final int index = _source.indexOf(at);

                GadgetActionEvent.GadgetUIContext uiContext = _gadgetUI.createGadgetUIContext();
                uiContext.handle(new IntervalSelection(new int[]{index, index}));
                _gadgetUI.getHandler().getUiHandleProcessor().process(uiContext);

                // The synthetic event has a click count of 1, is flagged as a popup trigger and
                // uses the converted container coordinates.
                _viewport.getMouseListener().mouseReleased(
                        new MouseEvent(_source, e.getID(), e.getWhen(), e.getModifiers(), location.x, location.y, 1, true, MouseEvent.BUTTON3));
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ViewportPopupAction");
            sb.append("{_gadgetUI=").append(_gadgetUI);
            sb.append(", _viewport=").append(_viewport);
            sb.append(", _source=").append(_source);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Listens to a pane's "state" changes. When the pane expands, it loads its subform, selects it
     * and scrolls it into view. Every state change also posts a SynchronizeSubForm request
     * carrying the expanded flag and triggers a settings update.
     */
    private static class LoadingTrigger implements PropertyChangeListener {
        private final CollapsiblePane _pane;
        private final StackedViewport _viewport;

        private LoadingTrigger(final StackedViewport stackedViewport, final CollapsiblePane pane) {
            _pane = pane;
            _viewport = stackedViewport;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Assumes that every "state" event carries a CollapsiblePane.State as its new value.
            final CollapsiblePane.State newState = (CollapsiblePane.State) evt.getNewValue();
            final int viewIndex = _viewport.indexOf(_pane);
            // A pane removed from the container reports -1; its events are ignored.
            if (viewIndex == -1) {
                return; // pane is not part of the viewport
            }
            if (newState == CollapsiblePane.State.EXPANDED) {
                final FormData formData = _viewport.getGadgetUI().getGadget().get(viewIndex);
                final Long id = ((IdentifiedFormData) formData).getId();
                _viewport.loadSubForm(id);

                GadgetActionEvent.GadgetUIContext context = _viewport.getGadgetUI().createGadgetUIContext();
                UiHandleProcessor processor = _viewport.getGadgetUI().getHandler().getUiHandleProcessor();
                // Selection and scrolling are queued in one context and processed together.
                context.handle(new IntervalSelection(new int[]{viewIndex, viewIndex}, true));
                context.handle(new ScrollToVisible(viewIndex));
                processor.process(context);
            }
            ((SettingsSynchronizationModelImpl) _viewport.getGadgetUI().getGadget().getSettingsSynchronizationModel()).setSynchronizeSubFormRequest(
                    new SynchronizeSubForm(newState == CollapsiblePane.State.EXPANDED, viewIndex, _viewport));
            // Pushes the synchronization request just stored; processSynchronization in other
            // viewports applies it, while this viewport ignores its own request.
            _viewport.getGadgetUI().getGadget().getSettingsUpdateHost().updateSettings();
        }
    }
}
