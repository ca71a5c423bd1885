/*
 * Shows the children of one media folder in a Swing view that switches between a list and a
 * thumbnail grid, following the view mode held by the media folder settings agent. getComponent
 * builds the panel and scroll pane once and subscribes to settings changes. load reads the
 * folder's children through ChildFilter, sorts them with the settings comparator and passes them
 * to whichever view is current. Selection goes out through the SelectionAware aspect. The Delete
 * key, the select-all shortcut, double-click, drag, drop and store-deletion events lead either to
 * a reload or to an operation looked up from the context.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.DeleteStoreElementOperation;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaFolderSettingsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.datatransfer.DragEventListener;
import de.galbevo.firstspirit.client.datatransfer.DropEventListener;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.StoreElementDragHandler;
import de.galbevo.firstspirit.client.datatransfer.StoreElementDropHandler;
import de.galbevo.firstspirit.client.datatransfer.VetoableTransferException;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.common.gui.RectangularSelectionLayerUI;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.DataProcessor;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;
import de.galbevo.firstspirit.ui.views.swing.ViewListenerMediator;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jdesktop.jxlayer.JXLayer;

/**
 * Acts at once as the view itself, the data processor driven through onBeforeLoad/load/store, the
 * handler for deletion events and the source and target for drag and drop of store elements.
 */
public class MediaFolderView implements ControllableView, DataProcessor, ActionHandler, TransferDataProvider<IDProvider>, DragEventListener, DropEventListener {
    private final MediaFolder _mediaFolder;
    private final ViewContext _context;
    private final AspectMap _aspects;
    private final ViewListenerMediator _viewListenerMediator;
    /**
     * Published as the SelectionAware aspect, and also used internally to tell outside listeners
     * that the selection changed.
     */
    private final MediaFolderSelectionAware _selectionProviding;
    /**
     * One filter instance is shared by load and by both filter setters, so any change to it takes
     * effect on the next getChildren call.
     */
    private final ChildFilter _childFilter;
    /**
     * Kept even while no view exists, so configureView can give a view created later the current
     * selection mode.
     */
    private boolean _multiSelectionEnabled;

    /**
     * Stays null until the first getComponent call and guards the one-time construction there.
     */
    private JComponent _viewport;
    /**
     * The view for the view mode that was read last; it is null until getComponent runs, and load
     * dereferences it, so load needs getComponent to have been called first.
     */
    private MediaFolderElementsView _view;
    private MediaFolderSettingsAgent.Listener.Adapter _settingsListener;
    /**
     * The list passed to the view by the last load; getHandle checks it to decide whether a
     * deleted element is on screen.
     */
    private List<IDProvider> _displayedElements;

    /**
     * The list and grid views are each created on first use and configured once, then reused
     * across view-mode switches.
     */
    private MediaFolderList _listView;
    private MediaFolderGrid _gridView;
    private WheelingScrollPane _scrollPane;

    public MediaFolderView(MediaFolder mediaFolder, ViewContext context) {
		_mediaFolder = mediaFolder;
		_context = context;

        _aspects = new AspectMap();
        _selectionProviding = new MediaFolderSelectionAware();
        _multiSelectionEnabled = true;
        // The child filter starts with the settings agent's current filter and no display filter,
        // which accept treats as accepting everything.
        _childFilter = new ChildFilter(_context.requireSpecialist(MediaFolderSettingsAgent.TYPE).getFilter(), null);

        // Register aspects
        _aspects.put(SelectionAware.TYPE, _selectionProviding);
        // Only these two aspect types are registered, so getAspect answers for SelectionAware and
        // NavigationbarSettingUp and for no other type.
        _aspects.put(NavigationbarSettingUp.TYPE, new MediaFolderViewNavigationbarSettingUp(context));

        // Listener containers
        _viewListenerMediator = new ViewListenerMediator();

        // Register control handler
        context.requireSpecialist(ActionEventsAgent.TYPE).register(WeakActionProcessingComponentProxy.create(this), null);
	}

    /**
     * The identifier comes from the UI view agent's media-overview identity rather than from the
     * folder.
     */
    @Override
    public View.Identifier getIdentifier() {
      return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.MEDIA_OVERVIEW);
    }

    @Override
    public Icon getIcon() {
        // No icon is supplied for this view.
        return null;
    }

    @Override
    public String getDisplayName() {
        return _context.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Overview");
    }

    /**
     * Builds the component tree on the first call and returns the same panel on every later call.
     */
    @Override
    public JComponent getComponent() {
        if (_viewport == null) {
            final MediaFolderSettingsAgent settingsAgent = _context.requireSpecialist(MediaFolderSettingsAgent.TYPE);
            _view = getView(settingsAgent.getViewMode());
            _view.setPreviewLanguage(settingsAgent.getLanguage());

            // The border is worked out on every paint query, not once, so it follows later
            // view-mode changes: thumbnails get an empty border and every other mode keeps the
            // default one.
            _scrollPane = new WheelingScrollPane() {
                @Override
                public Border getBorder() {
                    return settingsAgent.getViewMode() != MediaFolderSettingsAgent.ViewMode.THUMBNAILS ? super.getBorder() : BorderFactory.createEmptyBorder();
                }
            };

            ViewPanel viewPanel = GridBag.panel(_context);
            // Insets are turned off in thumbnail mode; the same rule is applied again when the
            // view mode changes.
            viewPanel.enableInsets(settingsAgent.getViewMode() != MediaFolderSettingsAgent.ViewMode.THUMBNAILS);

            // create a rubberband for selection; add a <code>WheelingScrollPane</code> if grid view is set to list view
            final GridRectSelectionHandler rectSelectionHandler = new GridRectSelectionHandler(_view);
            // The rectangular-selection layer wraps the scroll pane, and its handler is built from
            // the view that is current at this point.
            final JComponent rectSelectionComp = RectangularSelectionLayerUI.create(_scrollPane, rectSelectionHandler);

            // Only thumbnail mode puts the selection layer into the panel; list mode adds the bare
            // scroll pane, so rubber-band selection exists only for thumbnails.
            if (settingsAgent.getViewMode() == MediaFolderSettingsAgent.ViewMode.THUMBNAILS) {
                viewPanel.add(rectSelectionComp, GridBag.forExpansionCell().getConstraints());
            } else {
                viewPanel.add(_scrollPane, GridBag.forExpansionCell().getConstraints());
            }

            _viewport = viewPanel;

            _scrollPane.setViewportView(_view.getComponent());
            _scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
            // The listener stays attached to the settings agent for the life of this object and
            // holds the panel and layer built above.
            _settingsListener = new MediaFolderSettingsAgent.Listener.Adapter() {
                @Override
                public void onSortingChanged() {
                    // A change of sort order reloads everything, because getChildren sorts with
                    // the comparator only while loading.
                    load();
                }

                @Override
                public void onSettingsChanged() {
                    // setSettingsFilter reloads only when the new filter differs from the stored
                    // one.
                    _childFilter.setSettingsFilter(settingsAgent.getFilter());
                }

                @Override
                public void onLanguageChanged() {
                    // Applies the language to the view for the current mode, which getView creates
                    // and configures if it does not exist yet.
                    getView(settingsAgent.getViewMode()).setPreviewLanguage(settingsAgent.getLanguage());
                }

                @Override
                public void onViewModeChanged() {
                    // Switches _view first, so the relayout and the deferred load below work on
                    // the newly chosen view.
                    _view = getView(settingsAgent.getViewMode());

                    // remove old components
                    viewPanel.enableInsets(settingsAgent.getViewMode() != MediaFolderSettingsAgent.ViewMode.THUMBNAILS);
                    // Clears the panel so that exactly one child, either the layer or the scroll
                    // pane, is added back below.
                    viewPanel.removeAll();

                    // set appropriate scroll pane depending on the view mode
                    if (settingsAgent.getViewMode() == MediaFolderSettingsAgent.ViewMode.THUMBNAILS) {
                        ((JXLayer) rectSelectionComp).setView(_scrollPane);
                        // The layer's inner view is reset to the scroll pane before the layer is
                        // added back to the panel.
                        viewPanel.add(rectSelectionComp, GridBag.forExpansionCell().getConstraints());
                    } else {
                        viewPanel.add(_scrollPane, GridBag.forExpansionCell().getConstraints());
                    }

                    viewPanel.invalidate();
                    viewPanel.revalidate();

                    // Swapping the viewport content and reloading are queued on the event dispatch
                    // thread to run after this handler has returned and the panel has been
                    // revalidated.
                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            _scrollPane.setViewportView(_view.getComponent());
                            _scrollPane.setViewportBorder(null);
                            load();
                        }
                    });
                }
            };

            settingsAgent.addListener(_settingsListener);
            // View listeners hear of construction only once, because this runs inside the one-time
            // guard.
            _viewListenerMediator.onViewConstruction();
        }

        return _viewport;
    }

    /**
     * Picks the list view for LIST and the grid for every other mode, thumbnails included.
     */
    private MediaFolderElementsView getView(final MediaFolderSettingsAgent.ViewMode viewMode) {
        MediaFolderElementsView view;
        switch (viewMode) {
            case LIST:
                view = getListView();
                break;

            default:
                view = getThumbnailView();
        }

        return view;
    }

    /**
     * Runs once per view instance, from getListView or getThumbnailView, so handlers and key
     * bindings are never registered twice on the same view.
     */
    private void configureView(final MediaFolderElementsView view) {
        view.addDoubleClickHandler(new UnaryProcedure<Object>() {
            @Override
            public void invoke(Object parameter) {
                // Double-clicks on anything that is not an IDProvider are ignored, and if no
                // display operation is available nothing happens.
                if (parameter instanceof IDProvider) {
                    OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
                    DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
                    if (operation != null) {
                        try {
                            operation.perform((IDProvider) parameter);
                        } catch (OperationSetupException e) {
                            // A setup failure is shown through an error request; requireNonNull
                            // throws if no RequestOperation is available.
                            RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
                            request.setKind(RequestOperation.Kind.ERROR);
                            request.perform(e.getLocalizedMessage());
                        }
                    }
                }
            }
        });

        // Both the view's own flag and its Swing selection model are set, so that the two agree on
        // single or multiple selection.
        view.setSingleSelectionMode(!_multiSelectionEnabled);
        view.getSelectionModel().setSelectionMode(_multiSelectionEnabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        // Any selection change, whatever its payload, is forwarded as a bare signal; listeners
        // read the current selection back through getSelection.
        view.addSelectionListener(new UnaryProcedure<List<Object>>() {
            @Override
            public void invoke(List<Object> parameter) {
                _selectionProviding.notifySelectionChanged();
            }
        });

        // add key bindings
        view.registerKeyboardAction(new ActionListener() {
            // Delete works while focus is anywhere inside the view's component, because the
            // binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT.
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedElements();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Select-all uses the platform menu shortcut modifier together with A, so it follows the
        // platform's usual select-all key.
        view.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                view.selectAll();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // register DnD listener
        installDnd(view);
    }

    private MediaFolderElementsView getListView() {
        if (_listView == null) {
            _listView = new MediaFolderList(_mediaFolder, _context);
            configureView(_listView);
        }

        return _listView;
    }

    private MediaFolderElementsView getThumbnailView() {
        if (_gridView == null) {
            _gridView = new MediaFolderGrid(_mediaFolder, _context);
            configureView(_gridView);
        }

        return _gridView;
    }

    /**
     * Does nothing when the selection holds no IDProvider or when no delete operation is
     * available.
     */
    private void deleteSelectedElements() {
        List<IDProvider> elements = getSelectedElements();
        if (!elements.isEmpty()) {
            DeleteStoreElementOperation operation = _context.requireSpecialist(OperationAgent.TYPE).getOperation(DeleteStoreElementOperation.TYPE);
            if (operation != null) {
                operation.perform(elements);
            }
        }
    }

    /**
     * Builds a new list from the current view's selected data and keeps only IDProvider entries;
     * it returns an empty list while no view exists.
     */
    private List<IDProvider> getSelectedElements() {
        if (_view == null) {
            return Collections.emptyList();
        } else {
            List<IDProvider> elements = new ArrayList<IDProvider>();
            for(Object object : _view.getSelectedData()) {
                if (object instanceof IDProvider) {
                    elements.add((IDProvider) object);
                }
            }

            return elements;
        }
    }

    /**
     * Gives the view drag support, with this object supplying the dragged items, and drop support
     * through a GridTransferDataHandler bound to the folder.
     */
    private void installDnd(MediaFolderElementsView view) {
        // register the drag handler
        final StoreElementDragHandler<IDProvider> dragHandler =
                IDProviderDndHelper.createDragHandler(view.getComponent(), DnDConstants.ACTION_COPY_OR_MOVE, this);
        // Only the before-drag-start notification is requested, which is where dragNotify can veto
        // the drag.
        dragHandler.setDragEventListener(this, Collections.singletonList(DragEventListener.NotifyType.beforeDragStart));

        // register the drop handler
        final GridTransferDataHandler transferDataHandler = new GridTransferDataHandler(_mediaFolder, _context, view);
        // After a drop the drop handler calls dropNotify, and only for the drop notification,
        // which reloads the folder contents.
        final StoreElementDropHandler dropHandler = IDProviderDndHelper.createDropHandler(view.getComponent(),
                DnDConstants.ACTION_COPY_OR_MOVE, transferDataHandler);
        dropHandler.setDropEventListener(this, EnumSet.of(DropEventListener.NotifyType.drop));

        // Set keyboard focus
        view._requestFocusInWindow();
    }

    /**
     * Fetches the children that pass ChildFilter, using the settings agent's show-folder-contents
     * flag, then sorts the list from toList in place with the settings comparator.
     */
    private List<IDProvider> getChildren() {
        final MediaFolderSettingsAgent settingsAgent = _context.requireSpecialist(MediaFolderSettingsAgent.TYPE);
        final Listable<IDProvider> listable = _mediaFolder.getChildren(_childFilter, settingsAgent.showFolderContents());
        List<IDProvider> children = listable.toList();
        Collections.sort(children, settingsAgent.getComparator());

        return children;
    }

    /**
     * Gives back the object registered in the constructor for the requested type.
     */
    @Override
    public <T> T getAspect(final AspectType<T> aspect) {
        return _aspects.get(aspect);
    }

    @Override
    public void addViewListener(final ViewListener listener) {
        _viewListenerMediator.add(listener);
    }

    /**
     * Enabling or disabling has no effect on this view.
     */
    @Override
    public void setEnabled(final boolean enable) {

    }

    @Override
    public void onBeforeLoad() {
        // ignore
    }

    /**
     * Replaces the remembered element list before handing it to the view, so getHandle compares
     * deletions against what is actually shown.
     */
    @Override
    public void load() {
        _displayedElements = getChildren();
        _view._setModelData(_displayedElements);
    }

    @Override
    public void store() {
    }

    /**
     * Always reports that view setup is needed.
     */
    @Override
    public boolean requiresViewSetup() {
        return true;
    }

    /**
     * Deletion of store elements is the only event type this handler receives.
     */
    @Override
    public Collection<ActionEventType> getHandleTypes() {
        return Collections.<ActionEventType>singletonList(StoreElementEvents.STORE_ELEMENT_DELETED);
    }

    /**
     * Reloads only when the deleted data is an IDProvider from the media store that the last load
     * displayed; every event, matched or not, is answered with Handle.done().
     */
    @Override
    public Handle<?> getHandle(ActionProcess process, de.galbevo.common.base.control.ActionEvent event) {
        if (event.getType() == StoreElementEvents.STORE_ELEMENT_DELETED) {
            final Object data = event.getData();
            // The field is read once into a local, so the null check and the contains call work on
            // the same list even if load replaces the field in between.
            List<IDProvider> displayedElements = _displayedElements;
            if (data instanceof IDProvider && ((IDProvider) data).getStore().getType() == Store.Type.MEDIASTORE &&
                    displayedElements != null && displayedElements.contains(data)) {
                load();
            }
        }

        return Handle.done();
    }

    /**
     * Cancels a drag that does not start on a data cell, or that starts while nothing is selected.
     */
    @Override
    public void dragNotify(DragSourceEvent dse, DragEventListener.NotifyType notifyType) {
        // notify the list view before a drag is started
        final DragGestureEvent dragGestureEvent = (DragGestureEvent) notifyType.getEvent();
        if (dragGestureEvent != null) {
            Point point = SwingUtilities.convertPoint(dragGestureEvent.getComponent(),
                    dragGestureEvent.getDragOrigin(), _view.getComponent());
            int row = _view.rowAtPoint(point);
            int column = _view.columnAtPoint(point);
            // If rowAtPoint or columnAtPoint gives -1, if the cell holds no data, or if the
            // selection has no IDProvider, the selection is cleared and the
            // VetoableTransferException stops the drag.
            if (row == -1 || column == -1 || _view.getDataAt(row, column) == null || getSelectedElements().isEmpty()) {
                _view.clearSelection();
                throw new VetoableTransferException("No valid data rect in coordinates=" + point + ", source=" + getClass());
            }
        }
    }

    @Override
    public void dropNotify(DropTargetEvent dte, DropEventListener.NotifyType notifyType) {
        // notify source (here: folder) that drop is finished (successfully)
        load();
    }

    /**
     * Creates one transfer item for each selected IDProvider, using the element's own project and
     * null for the third argument.
     */
    @Override
    public Collection<? extends TransferDataItem<? extends IDProvider>> getTransferableDataItems() {
        final Collection<TransferDataItem<IDProvider>> result = new ArrayList<TransferDataItem<IDProvider>>();
        for(IDProvider element : getSelectedElements()) {
            final TransferDataItem<IDProvider> item = IDProviderTransferDataItems.create(element, element.getProject(),
                    null, _context);
            result.add(item);
        }

        return result;
    }

    /**
     * Nothing is erased, which fits isEraseSupporting returning false.
     */
    @Override
    public void eraseFlavorMappedDataItems(DataFlavor flavor) {
        // not necessary for MediaFolderView
    }

    @Override
    public boolean isEraseSupporting() {
        return false;
    }

    /**
     * Selection aware implementation for the CMS mediathek.
     */
    private class MediaFolderSelectionAware implements SelectionAware {
        /**
         * Iteration over a copy-on-write list works on a snapshot, so a listener may add or remove
         * listeners during notifySelectionChanged; addIfAbsent keeps the same listener from being
         * added twice.
         */
        private final CopyOnWriteArrayList<SignalListener> _listeners = new CopyOnWriteArrayList<SignalListener>();

        @Override
        public void addSelectionListener(SignalListener listener) {
            _listeners.addIfAbsent(listener);
        }

        @Override
        public void removeSelectionListener(SignalListener listener) {
            _listeners.remove(listener);
        }

        void notifySelectionChanged() {
            for (SignalListener listener : _listeners) {
                listener.onEvent();
            }
        }

        /**
         * The result wraps a newly built list, so later selection changes do not show up in a
         * collection already returned.
         */
        @Override
        public Collection<Object> getSelection() {
            return Collections.unmodifiableCollection(getSelectedElements());
        }

        /**
         * The given collection is copied into a new list; the call is ignored until a view exists,
         * and a null collection makes the ArrayList constructor throw.
         */
        @Override
        public void setSelection(Collection<Object> selection) {
            if (_view != null) {
                _view.setSelection(new ArrayList<Object>(selection));
            }
        }

        @Override
        public void setDisplayFilter(Filter<Object> displayFilter) {
            _childFilter.setDisplayFilter(displayFilter);
        }

        /**
         * Does nothing when the mode is unchanged; otherwise the stored flag is updated for views
         * configured later, and the current view is switched right away.
         */
        @Override
        public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
            if (_multiSelectionEnabled != multiSelectionEnabled) {
                _multiSelectionEnabled = multiSelectionEnabled;
                if (_view != null) {
                    _view.setSingleSelectionMode(!_multiSelectionEnabled);
                    _view.getSelectionModel().setSelectionMode(
                            _multiSelectionEnabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
                                    ListSelectionModel.SINGLE_SELECTION);
                }
            }
        }
    }

    /**
     * Accepts a child only if the user can see it and both the settings filter and the optional
     * display filter allow it.
     */
    private class ChildFilter implements Filter.TypedFilter<IDProvider> {
        private Filter<IDProvider> _settingsFilter;
        private Filter<Object> _displayFilter;

        ChildFilter(Filter<IDProvider> settingsFilter, Filter<Object> displayFilter) {
            _settingsFilter = settingsFilter;
            _displayFilter = displayFilter;
        }

        /**
         * Compares with NullSafe.equal so that setting the same filter again, null included, does
         * not start a reload.
         */
        void setSettingsFilter(Filter<IDProvider> settingsFilter) {
            if (!NullSafe.equal(_settingsFilter, settingsFilter)) {
                _settingsFilter = settingsFilter;
                updateView();
            }
        }

        void setDisplayFilter(Filter<Object> displayFilter) {
            if (!NullSafe.equal(_displayFilter, displayFilter)) {
                _displayFilter = displayFilter;
                updateView();
            }
        }

        /**
         * A reload only happens once a view exists, which keeps load from using a null _view
         * before getComponent.
         */
        private void updateView() {
            if (_view != null) {
                load();
            }
        }

        @Override
        public Class<IDProvider> getType() {
            return IDProvider.class;
        }

        /**
         * Returns the element itself when it is an accepted IDProvider, and null for anything
         * else, non-IDProvider objects included.
         */
        @Override
        public IDProvider filter(Object element) {
            if (element instanceof IDProvider) {
                IDProvider idProvider = (IDProvider) element;
                if (accept(idProvider)) {
                    return idProvider;
                }
            }

            return null;
        }

        @Override
        public boolean accept(IDProvider element) {
            // The checks stop at the first failure: visibility first, then the settings filter,
            // then the display filter, which counts as passing when it is null.
            return element.getPermission().canSee() &&
                    _settingsFilter.accept(element) &&
                    (_displayFilter == null || _displayFilter.accept(element));
        }
    }


}
