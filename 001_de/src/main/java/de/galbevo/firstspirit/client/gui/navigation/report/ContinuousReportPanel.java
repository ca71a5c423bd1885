/*
 * Shows a data-access plugin's report results as a scrolling list that fills in as a data stream
 * delivers items, with an optional click action and drag-and-drop. The constructor places the list
 * in a layered container with a loading overlay, adds a click listener when the plugin's click
 * item can run in the client, and registers this panel as drag gesture listener and supplier host
 * when the plugin offers transfer. start runs on the model's executor: it notifies the start-aware
 * aspect, checks access, builds the stream, and passes control to the event thread, where a new
 * renderer and model are put into the list once the model has initialised. Model progress is
 * forwarded to registered ProgressListeners, and close releases the current renderer and model.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.NotificationAgent;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.gui.LayeredComponent;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStream;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataStreamBuilder;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingStartAware;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessControlling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.Filterable;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.client.plugin.report.JavaClientExecutableReportItem;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.accessrequest.AccessRequest;
import de.galbevo.firstspirit.ui.common.accessrequest.AccessRequestView;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

class ContinuousReportPanel<T>
    extends JPanel
    implements DragGestureListener, SupplierHost<T>, DragSourceListener {

  /**
   * Transfer suppliers keyed by transfer type, filled through registerSupplier while the
   * constructor runs; the map is passed to each ReportTransferable created when a drag starts.
   */
  private final OrderDecoratingMap<TransferType<?>, Supplier<T, ?>> _supplier;
  /**
   * A concurrent queue lets listeners be added while notifyProgress is iterating, without a
   * ConcurrentModificationException.
   */
  private final Collection<ProgressListener> _listener;
  private final BaseContext _context;
  private final ResultList<T> _list;
  private final ReportingDataAccessPluginWrapper<T> _plugin;
  private final JScrollPane _scrollPane;
  private final DataAccessControlling _dataAccessControlling;
  private final ReportingStartAware _reportingStartAware;
  private final DataAccessSession<T> _session;
  private final LayeredComponent _container;
  /**
   * Set only by startLoading and null before the first load, which is why close checks both
   * fields.
   */
  private ResultListModel<T> _model;
  private ResultListRenderer<T> _renderer;
  /**
   * Created on the first applyAccessRequest and reused by later starts, so repeated starts share
   * one notification participant.
   */
  private NotificationAgent.Participant _participant;

  ContinuousReportPanel(final BaseContext context, final ReportingDataAccessPluginWrapper<T> plugin, final DataAccessSession<T> session) {
    _session = session;
    _supplier = new OrderDecoratingMap<>();
    _listener = new ConcurrentLinkedQueue<>();
    _context = context;
    _plugin = plugin;
    // Either aspect is null when the session does not provide it, and start then skips that step.
    _dataAccessControlling = _session.getAspect(DataAccessControlling.TYPE);
    _reportingStartAware = _session.getAspect(ReportingStartAware.TYPE);

    setLayout(new BorderLayout());
    setOpaque(false);

    _scrollPane = new WheelingScrollPane();
    _scrollPane.setBorder(null);
    _scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    _scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

    _list = new ResultList<T>();
    // Only a JavaClientExecutableReportItem gets a click listener; any other item kind is logged
    // and ignored.
    final ReportItem<T> defaultItem = _plugin.getClickItem();

    if(defaultItem != null) {
      if(defaultItem instanceof JavaClientExecutableReportItem) {
        _list.addMouseListener(new ClickListener((JavaClientExecutableReportItem<T>) defaultItem));
      } else {
        Logging.logInfo("Unsupported default item: " + defaultItem.getClass().getName(), ResultListRenderer.class);
      }
    }

    // registerSuppliers calls back into registerSupplier on this panel, which fills _supplier;
    // without the aspect no drag support is installed.
    final TransferSupplying<T> transferSupporting = plugin.getAspect(TransferSupplying.TYPE);

    if(transferSupporting != null) {
      final DragSource source = new DragSource();
      // Reports drag gestures on the list to dragGestureRecognized, with COPY as the only action
      // offered.
      source.createDefaultDragGestureRecognizer(_list, TransferHandler.COPY, this);
      transferSupporting.registerSuppliers(this);
    }

    _scrollPane.setViewportView(_list);

    // The loading indicator is the overlay layer; startLoading shows it and the model's init
    // callback hides it again.
    _container = new LayeredComponent(_scrollPane, new LoadingIndicator(32, true), 0.3f);
    add(_container, BorderLayout.CENTER);
  }

  public void addListener(final ProgressListener progressListener) {
    _listener.add(progressListener);
  }

  /**
   * Called for each model progress event through ReportListListener, passing both counts unchanged
   * to every listener.
   */
  private void notifyProgress(final int actual, final int total) {
    for(final ProgressListener progressListener : _listener) {
      progressListener.onProgress(actual, total);
    }
  }

  /**
   * The whole sequence runs on ResultListModel's executor, so onStart, the access check and stream
   * creation do not run on the calling thread.
   */
  public void start(final ParameterMap parameters) {
    ResultListModel.Executor.submit(() -> {
      try {
        if(_reportingStartAware != null) {
          _reportingStartAware.onStart(_context);
        }

        if(_dataAccessControlling != null) {
          // On denial applyAccessRequest rethrows, so loadData below is skipped; loading can then
          // happen only through the loader set on the access request.
          applyAccessRequest(parameters, _dataAccessControlling);
        }

        loadData(parameters);
      } catch(final DataAccessControlling.AccessDeniedException e) {
        // Access denied, 'applyAccessRequest' already locked the corresponding 'AccessRequest'.
      }
    });
  }

  /**
   * Acquire access. If it fails, callback 'loadData' if user wants to acquire access.
   */
  private void applyAccessRequest(final ParameterMap parameters, final DataAccessControlling dataAccessControlling) throws DataAccessControlling.AccessDeniedException {
    final AccessRequest accessRequest = new AccessRequest(new AccessRequestView(), _context, dataAccessControlling);
    final NotificationAgent notificationAgent = _context.requireSpecialist(NotificationAgent.TYPE);
    // The event id comes from the aspect's class, so any participant observing with an aspect of
    // the same class uses the same id.
    final String eventObjectId = dataAccessControlling.getClass().toString();

    if(_participant == null) {
      _participant = notificationAgent.participate();
    }

    _participant.observe(eventObjectId, accessRequest);
    accessRequest.addAccessStateChangedListener(evt -> _participant.publish(eventObjectId));
    // The loader captures the parameters of this start call.
    accessRequest.setLoader(() -> loadData(parameters));

    // The access request component is added before acquireAccess is tried, so it is in place
    // whether access succeeds or gets locked.
    _container.add(accessRequest.getComponent(), "First");

    try {
      accessRequest.acquireAccess();
    } catch(final DataAccessControlling.AccessDeniedException e) {
      // Lock access request and provide a (plugin specific) label to the user.
      accessRequest.lock(e, dataAccessControlling.getAcquireAccessLabel());

      Logging.logWarning("Access to denied for plug-in '" + _plugin + "': " + e.getMessage(), ContinuousReportPanel.class);
      // Rethrowing is what makes start skip loadData; start catches the exception and does nothing
      // else.
      throw e;
    }
  }

  /**
   * Called from the executor in start or from the access request's loader; the stream is built on
   * that thread and only the UI setup moves to the event thread.
   */
  private void loadData(final ParameterMap parameters) {
    try {
      final DataStreamBuilder<T> streamBuilder = _session.createDataStreamBuilder();
      final Filterable filterable = streamBuilder.getAspect(Filterable.TYPE);

      if(filterable != null) {
        // The start parameters become the stream filter; without a Filterable aspect they are not
        // used.
        filterable.setFilter(parameters);
      }

      final DataStream<T> dataStream = streamBuilder.createDataStream();
      final DataSnippetProvider<T> snippetProvider = _session.createDataSnippetProvider();

      EventDispatchThreadHelper.invokeLater(() -> startLoading(dataStream, snippetProvider));
    } catch(final Exception e) {
      // A setup failure is only logged: startLoading never runs, so no model is installed and the
      // overlay is not shown.
      Logging.logWarning("Failed setting up data stream for plug-in " + _plugin, e, ContinuousReportPanel.class);
    }
  }

  private void startLoading(final DataStream<T> dataStream, final DataSnippetProvider<T> snippetProvider) {
    _container.setLayerVisible(true);

    // The image loader receives the list's repaint as its callback for finished images.
    final ImageLoader<T> imageLoader = new ImageLoader<>(snippetProvider, _list::repaint);
    final ResultListRenderer<T> renderer = new ResultListRenderer<>(_context, _plugin, snippetProvider, imageLoader);
    final ResultListModel<T> model = new ResultListModel<>(dataStream);

    _renderer = renderer;
    _renderer.start();
    _model = model;
    _model.addListener(new ReportListListener());
    // The init callback is moved onto the event thread before touching the list; it uses the local
    // renderer and model, not the fields, so the list receives exactly the pair built in this
    // call.
    _model.init(() -> SwingUtilities.invokeLater(() -> {
      _list.setCellRenderer(renderer);
      _list.setModel(model);
      _container.setLayerVisible(false);
    }));
  }

  /**
   * Releases the pair put in place by the most recent startLoading; a part that was never created
   * is skipped.
   */
  public void close() {
    if(_renderer != null) {
      _renderer.close();
    }

    if(_model != null) {
      _model.close();
    }
  }

  @Override
  public void dragGestureRecognized(DragGestureEvent dge) {
    // Only the single selected value is dragged; with no selection no drag starts and
    // TransferContext is left unchanged.
    final T selectedValue = _list.getSelectedValue();

    if(selectedValue != null) {
      final ReportTransferable<T> transferable = new ReportTransferable<>(_supplier, selectedValue);

      if(DragSource.isDragImageSupported()) {
        final int index = _list.getSelectedIndex();
        // The drag image is the selected row drawn by the current renderer as unselected and
        // unfocused, widened to the viewport width.
        final JComponent component = _renderer.getListCellRendererComponent(_list, selectedValue, index, false, false);

        component.setPreferredSize(new Dimension(_scrollPane.getViewport().getWidth(), component.getPreferredSize().height));

        final BufferedImage dragImage = ImageUtil.createComponentImage(component);
        // Offset of the drag image from the cursor, in pixels.
        final Point imageOffset = new Point(20, 20);

        dge.startDrag(null, dragImage, imageOffset, transferable, this);
      } else {
        // Without drag image support, macOS still gets a 1x1 transparent image with the platform
        // offset, while other systems start a drag without an image.
        if(OsUtil.isAnyMac()) {
          dge.startDrag(null, IconLibrary.transparent1x1.getImage(), DragHandler.MAC_OS_DRAG_POINT_OFFSET, transferable, this);
        } else {
          dge.startDrag(null, transferable, this);
        }
      }

      // Published after startDrag so other components can read the transferable during the drag;
      // dragDropEnd clears it.
      TransferContext.getInstance().setCurrentTransferable(transferable);
    }
  }

  @Override
  public <A> void registerSupplier(final TransferType<A> type, final Supplier<T, A> supplier) {
    // Called back by TransferSupplying.registerSuppliers from the constructor.
    _supplier.put(type, supplier);
  }

  @Override
  public void dragEnter(DragSourceDragEvent dsde) {

  }

  @Override
  public void dragOver(DragSourceDragEvent dsde) {

  }

  @Override
  public void dropActionChanged(DragSourceDragEvent dsde) {

  }

  @Override
  public void dragExit(DragSourceEvent dse) {

  }

  @Override
  public void dragDropEnd(DragSourceDropEvent dsde) {
    // Clears the transferable published in dragGestureRecognized, whether or not the drop
    // succeeded.
    TransferContext.getInstance().setCurrentTransferable(null);
  }

  interface ProgressListener {
    void onProgress(int loaded, int total);
  }

  /**
   * Forwards the model's progress to the panel's listeners; changes in loading state are not
   * forwarded.
   */
  private class ReportListListener implements ResultListModel.ModelListener {
    @Override
    public void onLoading(boolean loading) {
      // ignore
    }

    @Override
    public void onProgress(int loaded, int total) {
      notifyProgress(loaded, total);
    }
  }

  private class ClickListener extends MouseAdapter {
    private final JavaClientExecutableReportItem<T> _defaultItem;

    ClickListener(JavaClientExecutableReportItem<T> defaultItem) {
      _defaultItem = defaultItem;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void mouseClicked(final MouseEvent e) {
      // The second event of a double click has click count 2 and is dropped, so a double click
      // runs the item once, on its first click; right and middle clicks never run it.
      if(e.getClickCount() > 1 || e.getButton() != MouseEvent.BUTTON1) {
        return;
      }

      final ListModel<?> model = _list.getModel();
      // Until startLoading has installed a ResultListModel the list keeps its initial model, and
      // clicks do nothing.
      if(model instanceof ResultListModel) {
        final int index = _list.locationToIndex(e.getPoint());
        // JList.locationToIndex returns -1 for an empty list; otherwise a click below the last row
        // maps to the nearest row.
        if(index > -1) {
          final T value = ((ResultListModel<T>) model).getElementAt(index);
          if(value != null) {
            // The context carries the shared context, renderer, list and clicked value, and the
            // item runs only if it reports itself enabled for it.
            final ReportContextImpl<T> context = new ReportContextImpl<>(_context, _renderer, _list, value);
            if(_defaultItem.isEnabled(context)) {
              _defaultItem.execute(context);
            }
          }
        }
      }
    }
  }
}
