/*
 * Drives a status-bar light and tooltip for the client connection's byte traffic, and hosts
 * extension components stacked over that light. start() takes the connection's IoStatistic, turns
 * on counting and launches a daemon IoPoll thread that copies the send and receive totals into
 * IoMonitorModel every 20 ms. The model fires property changes, and propertyChange turns them into
 * tooltip refreshes and on/off states of the light; IoMonitorComponent moves all label work onto
 * the Swing event thread. Extensions are kept by name in the model, and their components go into
 * the overlay panel. A release on the light or on an extension component opens a details dialog
 * that start() creates.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.gui.statusbar.DetailViewDialog;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPlugin;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPluginExtension;
import de.galbevo.firstspirit.client.io.CallStatistic;
import de.galbevo.firstspirit.client.io.ConnectionImpl;
import de.galbevo.firstspirit.client.io.IoStatistic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

/**
 * The IoMonitorPlugin shows the data-flow of the current connection and allows to choose registered plugin
 * extensions to be displayed.
 */
public class IoMonitorPlugin
  implements StatusBarPlugin, PropertyChangeListener {
  /**
   * Class object handed to Logging as the log category.
   */
  private static final Class<?> LOGGER = IoMonitorPlugin.class;

  private final IoMonitorComponent _component;
  private final IoMonitorModel _model;

  /**
   * Created by start() and interrupted and cleared by stop(), so it is null before the first start
   * and after each stop.
   */
  private Thread _ioMonitorUpdateThread;

  private final Host _host;
  /**
   * Set in start() before the poll thread exists, so every tooltip update that propertyChange
   * triggers has a statistic to read.
   */
  private IoStatistic _ioStatistic; //last statistic

  private boolean _isRunning;
  private MouseAdapter _mouseAdapter;
  /**
   * Static, so one dialog is shared by all plugin instances and replaced on each start();
   * DialogMouseAdapter reads it through getExtensionsDialog, so it is only present once start()
   * has run.
   */
  private static DetailViewDialog _detailsDialog;


  public IoMonitorPlugin(final Host host) {
    super();
    _host = host;
    _model = new IoMonitorModel();
    // Only the two byte-count properties are observed; the model fires them from the poll thread,
    // so propertyChange runs on that thread too.
    _model.addPropertyChangeListener(IoMonitorModel.BEAN_PROPERTY_RXBYTES, this);
    _model.addPropertyChangeListener(IoMonitorModel.BEAN_PROPERTY_TXBYTES, this);
    _component = new IoMonitorComponent();

    //install mouse listener for displaying additional information
    installMouseListener();
  }

  /**
   * The same adapter instance serves clicks on the light and the events forwarded through
   * dispatchMouseEvent.
   */
  private void installMouseListener() {
    _mouseAdapter = new DialogMouseAdapter();
    _component.getIoIndicator().addMouseListener(_mouseAdapter);
  }

  public static Component getExtensionsDialog() {
    return _detailsDialog;
  }

  @Override
  public void dispatchMouseEvent(final MouseEvent mouseEvent) {
    _mouseAdapter.mouseReleased(mouseEvent);
  }

  public IoMonitorComponent getIoMonitorComponent() {
    return _component;
  }

  @Override
  public JComponent getComponent() {
    return getIoMonitorComponent();
  }

  @Override
  public JPanel getDetailsView() {
    return null;
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public int getTabIndex() {
    return 0;
  }

  @Override
  public String getName() {
    return "IoMonitor";
  }

  @Override
  public float getAlignmentX() {
    return 0.5f;
  }

  @Override
  public float getAlignmentY() {
    return 0.5f;
  }

  @Override
  public void setParent(final StatusBarPluginExtension parent) {
    //NOP
  }

  @Override
  public void installExtension(final StatusBarPluginExtension extension) {
    installExtension(extension, null);
  }

  /**
   * Adds the extension's component to the overlay at the extension's own alignment, makes releases
   * on it open the details dialog, and then registers the extension in the model. Any exception,
   * including the model's IllegalArgumentException for a name already registered, is logged at
   * debug level and not rethrown.
   */
  @Override
  public void installExtension(final StatusBarPluginExtension extension, final MouseListener mouseListener) {
    try {

      final IoMonitorComponent component = (IoMonitorComponent) getComponent();
      if (component != null) {
        final JComponent extensionComponent = extension.getComponent();
        // The parent link and the model registration below happen even when the extension supplies
        // no component.
        extension.setParent(this);
        if (extensionComponent != null) {
          ((IoMonitorComponent) getComponent()).
              addComponent(extensionComponent, extension.getAlignmentX(), extension.getAlignmentY(), mouseListener);
          extensionComponent.addMouseListener(new MouseAdapter() {
              @Override
              public void mouseReleased(final MouseEvent e) {
                dispatchMouseEvent(e);
              }
            });
        }
      }

      _model.addExtension(extension);

    } catch (Exception e) {
      Logging.logDebug("Can not install IoMonitorPlugin extension '" + extension.getName() + "'", e, LOGGER);
    }
  }

  @Override
  public void removeExtension(final StatusBarPluginExtension extension) {
    removeExtension(extension.getName());
  }

  /**
   * An unknown name does nothing. The component leaves the panel before the model entry is
   * dropped, and any failure is only logged.
   */
  public void removeExtension(final String extensionName) {
    try {
      final StatusBarPluginExtension extension = _model.getExtensionByName(extensionName);
      if (extension != null) {
        final IoMonitorComponent monitorComponent = (IoMonitorComponent) getComponent();
        if (monitorComponent != null) {
          monitorComponent.remove(extension.getComponent());
        }
        _model.removeExtension(extension.getName());
      }

    } catch (Exception e) {
      Logging.logDebug("Can not remove StatusBarPlugin '" + extensionName + "'", e, LOGGER);
    }
  }

  @Override
  public List<StatusBarPluginExtension> getExtensions() {
    return _model.getExtensions();
  }

  /**
   * A change counts as traffic when the new total exceeds the last marked total by more than
   * TX_RX_THRESHOLD_VALUE bytes. Example: with a mark of 0 and a new rx of 1500, 1500 > 1024, so
   * the light goes on and 1500 becomes the mark; a later rx of 2000 is not above 2524, so the
   * light goes off and the mark stays 1500. Both branches drive one light, so when tx and rx both
   * change in a poll round, the rx event, fired second, sets the final state.
   */
  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    if (IoMonitorModel.BEAN_PROPERTY_RXBYTES.equals(evt.getPropertyName())) {

      getIoMonitorComponent().updateTooltip(_ioStatistic);
      final Long rxBytes = (Long) evt.getNewValue();
      if (rxBytes > _model.getLastRxBytes() + IoMonitorModel.TX_RX_THRESHOLD_VALUE) {
        getIoMonitorComponent().enableIoActivity(true);
        _model.setLastRxBytes(rxBytes);
      } else {
        getIoMonitorComponent().enableIoActivity(false);
      }

    } else if (IoMonitorModel.BEAN_PROPERTY_TXBYTES.equals(evt.getPropertyName())) {
      getIoMonitorComponent().updateTooltip(_ioStatistic);
      final Long txBytes = (Long) evt.getNewValue();
      if (txBytes > _model.getLastTxBytes() + IoMonitorModel.TX_RX_THRESHOLD_VALUE) {
        getIoMonitorComponent().enableIoActivity(true);
        _model.setLastTxBytes(txBytes);
      } else {
        getIoMonitorComponent().enableIoActivity(false);
      }
    }
  }

  @Override
  @findbugs.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
  public void start() {
    getIoMonitorComponent().installComponent();
    final ConnectionImpl connection = (ConnectionImpl) _host.getConnection();
    assert connection != null : "Connection should never be null";
    _ioStatistic = connection.getIoStatistic();

    _ioStatistic.setCounting(true);

    _ioMonitorUpdateThread = new Thread(new IoPoll(_model, _ioStatistic), "IoMonitorUpdateThread");
    // A daemon thread, so the poll loop does not keep the JVM running.
    _ioMonitorUpdateThread.setDaemon(true);
    _ioMonitorUpdateThread.start();
    _isRunning = true;
    startExtensions();
    _detailsDialog = new DetailViewDialog((GuiHost) _host, Collections.<StatusBarPlugin>singletonList(this));
  }

  /**
   * Starts only extensions that are not yet running, so a repeated call starts none twice.
   */
  private void startExtensions() {
    for (final StatusBarPluginExtension extension : _model.getExtensions()) {
      if (!extension.isRunning()) {
        extension.start();
      }
    }
  }

  /**
   * Stops only running extensions, mirroring startExtensions.
   */
  private void stopExtensions() {
    for (final StatusBarPluginExtension extension : _model.getExtensions()) {
      if (extension.isRunning()) {
        extension.stop();
      }
    }
  }

  @Override
  public boolean isRunning() {
    return _isRunning;
  }

  /**
   * Requires a prior start(), because only start() sets the thread field. The interrupt ends the
   * poll loop, and the light keeps whatever state it last had.
   */
  @Override
  public void stop() {
    stopExtensions();
    _ioMonitorUpdateThread.interrupt();
    _ioMonitorUpdateThread = null;
    _isRunning = false;
  }

  /**
   * Plugin component panel
   */
  static class IoMonitorComponent extends OverLayPanel {
    private JLabel _statusLabel;
    private JToolTip _toolTip;
    private final StringBuilder _tooltipText = new StringBuilder();
    /**
     * Last MOUSE_MOVED event seen over the label, written on the event thread and replayed by
     * updateTooltip so that a visible tooltip refreshes.
     */
    private volatile MouseEvent _mouseEvent;
    /**
     * Mirror of the label's enabled state, so a repeated call with the same value skips
     * setEnabled.
     */
    private boolean _isIoActivity;


    private IoMonitorComponent() {
      super();
      final Dimension size = new Dimension(28, 29);
      setMinimumSize(size);
      setMaximumSize(size);
      setSize(size);
    }

    public void installComponent() {
      // Called from start(); the label is created here unless an earlier getIoIndicator call
      // already built it. MyMouseAdapter has an empty release handler.
      addComponent(getIoIndicator(), 0.2f, 0.3f);
      getIoIndicator().revalidate();
      getIoIndicator().addMouseListener(new MyMouseAdapter());
    }


    /**
     * Builds the label only once, but each call still switches activity on and re-sets the name
     * that processMouseMotionEvent checks before accepting an event.
     */
    public JLabel getIoIndicator() {
      if (_statusLabel == null) {
        _statusLabel = new LoadingIndicator(16) {
          @Override
          public JToolTip createToolTip() {
            // Keeps the tooltip Swing creates, so updateTooltip can tell whether it is currently
            // showing.
            _toolTip = super.createToolTip();
            return _toolTip;
          }

          @Override
          @findbugs.SuppressWarnings("DE_MIGHT_IGNORE")
          protected void processMouseMotionEvent(final MouseEvent e) {
            if (e != null) {
              final Object source = e.getSource();
              if (source != null) {
                if (source instanceof JComponent) {
                  final Component comp = (Component) source;
                  if ("IoIndicatorLabel".equals(comp.getName()) && comp.isShowing()) {
                    final Window window = SwingUtilities.getWindowAncestor(_statusLabel);
                    if (window != null) {
                      try {
                        super.processMouseMotionEvent(e);
                      } catch (Exception ignore) {
                        //NOP
                      }
                    }
                    if (e.getID() == MouseEvent.MOUSE_MOVED) {
                      _mouseEvent = e;
                    }
                  }
                }
              }
            }
          }
        };
        _statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      // Runs on every call, so each tooltip update switches the light on just before the state
      // queued by propertyChange is applied.
      enableIoActivity(true);
      _statusLabel.setName("IoIndicatorLabel");
      return _statusLabel;
    }


    /**
     * Invokes the action stored under postTip in the component's action map, and returns quietly
     * when there is none.
     */
    public static void postToolTip(JComponent comp) {
      Action action = comp.getActionMap().get("postTip");
      if (action == null) {
        return;
      }
      ActionEvent ae = new ActionEvent(comp,
                                       ActionEvent.ACTION_PERFORMED,
                                       "postTip",
                                       EventQueue.getMostRecentEventTime(),
                                       0);
      action.actionPerformed(ae);
    }

    /**
     * Same as postToolTip, but for the action stored under hideTip.
     */
    public static void hideToolTip(JComponent comp) {
      final Action action = comp.getActionMap().get("hideTip");
      if (action == null) {
        return;
      }
      final ActionEvent ae = new ActionEvent(comp,
                                             ActionEvent.ACTION_PERFORMED,
                                             "hideTip",
                                             EventQueue.getMostRecentEventTime(),
                                             0);
      action.actionPerformed(ae);
    }

    /**
     * Callable from any thread: off the event thread it re-queues itself with invokeLater, so the
     * poll thread never touches the label directly.
     */
    public void enableIoActivity(final boolean enable) {
      if (EventQueue.isDispatchThread()) {
        if (_isIoActivity != enable) {
          _isIoActivity = enable;
          _statusLabel.setEnabled(enable);
        }
      } else {
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            enableIoActivity(enable);
          }
        });
      }
    }

    /**
     * Formats value in whichever of the units picked for rx and tx has the higher ordinal in
     * SizeUnit, so both tooltip figures share one unit.
     */
    public static String humanReadableRxTx(final long value, final long rx, final long tx) {
      final StringUtil.SizeUnit receivedUnit = StringUtil.getHumanReadableSizeUnit(rx, StringUtil.SizeUnit.DYNAMIC);
      final StringUtil.SizeUnit sendUnit = StringUtil.getHumanReadableSizeUnit(tx, StringUtil.SizeUnit.DYNAMIC);

      final StringUtil.SizeUnit sizeUnit = StringUtil.SizeUnit.values()[Math.max(receivedUnit.ordinal(), sendUnit.ordinal())];
      return StringUtil.getHumanReadableSize(value, sizeUnit, true, 2, 2);
    }

    private static class MyMouseAdapter extends MouseAdapter {

      @Override
      public void mouseReleased(final MouseEvent e) {
      }
    }

    /**
     * Runs on the event thread and rebuilds the text: first the rx and tx totals, then one block
     * for each call statistic whose count is above zero. If the tooltip is showing and a move
     * event was captured, replaying that event makes the visible tooltip pick up the new text.
     */
    public void updateTooltip(final IoStatistic statistic) {
      if (!EventQueue.isDispatchThread()) {
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            updateTooltip(statistic);
          }
        });
        return;
      }
      // The builder is reused across updates, so it is emptied first.
      _tooltipText.delete(0, _tooltipText.length());
      _tooltipText.append("rx: ")
          .append(humanReadableRxTx(statistic.getReceivedBytes(), statistic
              .getReceivedBytes(), statistic
              .getSendBytes()));
      _tooltipText.append(" tx: ")
          .append(humanReadableRxTx(statistic.getSendBytes(), statistic.
              getReceivedBytes(), statistic
              .getSendBytes()));

      for (final CallStatistic cs : statistic.getCallStatistic()) {
        if (cs != null && cs.getCount() > 0) {
          _tooltipText.append("\nname: ").append(cs.getName()).append(", ");
          _tooltipText.append("\ncount: ").append(cs.getCount()).append(", ");
          _tooltipText.append("\nsum: ").append(cs.getSum()).append(", ");
          _tooltipText.append("\nmax: ").append(cs.getMax()).append(", ");
          _tooltipText.append("\nmin: ").append(cs.getMin()).append(", ");
          _tooltipText.append("\navg: ").append(cs.getAverage()).append(", ");
          _tooltipText.append("\ndev: ").append(cs.getStandardDeviation()).append(", ");
        }
      }
      getIoIndicator().setToolTipText(_tooltipText.toString());
      if (_toolTip != null && _toolTip.isShowing() && _mouseEvent != null) {
        _toolTip.revalidate();
        getIoIndicator().dispatchEvent(_mouseEvent);
      }
    }
  }

  //----------------------------------------------------
  // INTERNAL DATA MODEL IMPLEMENTATION
  //----------------------------------------------------

  /**
   * Internal IoMonitor data model
   */
  private static class IoMonitorModel {
    /**
     * Bytes a total must grow beyond the last mark before the change counts as activity.
     */
    public static final int TX_RX_THRESHOLD_VALUE = 1024;
    public static final String BEAN_PROPERTY_RXBYTES = "rxBytes";
    public static final String BEAN_PROPERTY_TXBYTES = "txBytes";

    private long _txBytes;
    private long _rxBytes;

    /**
     * Marks for propertyChange. They advance only when a change passes the threshold, so small
     * changes add up until together they pass it.
     */
    private long _lastTxBytes;
    private long _lastRxBytes;
    private final PropertyChangeSupport _propertyChangeSupport;
    /**
     * Keyed by extension name, so names must be unique; being a HashMap, it gives getExtensions no
     * defined order.
     */
    private final Map<String, StatusBarPluginExtension> _extensions;


    public IoMonitorModel() {
      super();
      _extensions = new HashMap<String, StatusBarPluginExtension>();
      _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    /**
     * A second extension with the same name is rejected, not swapped in.
     */
    public void addExtension(final StatusBarPluginExtension extension) {
      if (!_extensions.containsKey(extension.getName())) {
        _extensions.put(extension.getName(), extension);
      } else {
        throw new IllegalArgumentException("Extension with the name " + extension.getName() + " already registered.");
      }
    }

    public void removeExtension(final StatusBarPluginExtension extension) {
      removeExtension(extension.getName());
    }

    /**
     * An unknown name is an error here, while the plugin's own removeExtension checks the name
     * first.
     */
    public void removeExtension(final String extensionName) {
      if (_extensions.containsKey(extensionName)) {
        _extensions.remove(extensionName);
      } else {
        throw new IllegalArgumentException("Extension with the name " + extensionName + " not registered.");
      }
    }

    /**
     * Returns a read-only snapshot, so later adds and removes do not show in it.
     */
    public List<StatusBarPluginExtension> getExtensions() {
      final List<StatusBarPluginExtension> result = new ArrayList<StatusBarPluginExtension>(_extensions.size());
      for (final Map.Entry<String, StatusBarPluginExtension> entry : _extensions.entrySet()) {
        result.add(entry.getValue());
      }
      return Collections.unmodifiableList(result);
    }

    public int numExtension() {
      return getExtensions().size();
    }

    public StatusBarPluginExtension getExtensionByName(final String extensionName) {
      if (_extensions.containsKey(extensionName)) {
        return _extensions.get(extensionName);
      }
      return null;
    }

    /**
     * Fires before storing, so listeners get the previous value. PropertyChangeSupport sends
     * nothing when the old and new values are equal, so an idle connection produces no events.
     */
    public void setTxBytes(final long sendBytes) {
      firePropertyChange(BEAN_PROPERTY_TXBYTES, _txBytes, sendBytes);
      _txBytes = sendBytes;
    }

    public void setRxBytes(final long receivedBytes) {
      firePropertyChange(BEAN_PROPERTY_RXBYTES, _rxBytes, receivedBytes);
      _rxBytes = receivedBytes;
    }

    public long getLastTxBytes() {
      return _lastTxBytes;
    }

    public void setLastTxBytes(final long lastTxBytes) {
      _lastTxBytes = lastTxBytes;
    }

    public long getLastRxBytes() {
      return _lastRxBytes;
    }

    public void setLastRxBytes(final long lastRxBytes) {
      _lastRxBytes = lastRxBytes;
    }

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
      if (_propertyChangeSupport != null) {
        _propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
      }
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
      if (_propertyChangeSupport != null) {
        _propertyChangeSupport.addPropertyChangeListener(listener);
      }
    }

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
      if (_propertyChangeSupport != null) {
        _propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
      }
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
      if (_propertyChangeSupport != null) {
        _propertyChangeSupport.removePropertyChangeListener(listener);
      }
    }

    /**
     * Called from the poll thread, so listeners run on that thread.
     */
    public void firePropertyChange(String propertyName, final Object oldValue, final Object newValue) {
      _propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

  }

  //----------------------------------------------------
  // INTERNAL POLL IMPLEMENTATION
  //----------------------------------------------------

  /**
   * Polls the io statistic and passes the byte counts to the model
   * (internal)
   */
  private static class IoPoll implements Runnable {

    private final IoMonitorModel _model;
    private final IoStatistic _ioStatistic;

    private IoPoll(final IoMonitorModel model, final IoStatistic ioStatistic) {
      _model = model;
      _ioStatistic = ioStatistic;
    }

    @Override
    public void run() {
      try {
        while (true) {
          _model.setTxBytes(_ioStatistic.getSendBytes());
          _model.setRxBytes(_ioStatistic.getReceivedBytes());

          Thread.sleep(20);
        }
      } catch (InterruptedException ignore) {
        //NOP, interrupted
        Thread.interrupted();
      }
    }
  }


  /**
   * Transparent panel whose OverlayLayout stacks all children over the same area, positioned by
   * their alignment values.
   */
  private static class OverLayPanel extends JPanel {

    private OverLayPanel() {
      super();
      LayoutManager overlayLayout = new OverlayLayout(this);
      setLayout(overlayLayout);
      setOpaque(false);
      setBackground(new Color(0, 0, 0, 0));
    }

    public void addComponent(JComponent component, float alignmentX, float alignmentY) {
      addComponent(component, alignmentX, alignmentY, null);
    }

    public void addComponent(JComponent component, float alignmentX, float alignmentY,
                             MouseListener mouseListener) {
      if (mouseListener != null) {
        component.addMouseListener(mouseListener);
      }
      // A child without an explicit maximum size is capped at the panel's current size; for
      // IoMonitorComponent that is the 28x29 set in its constructor, unless layout has resized it
      // since.
      if (!component.isMaximumSizeSet()) {
        component.setMaximumSize(getSize());
      }
      component.setAlignmentX(alignmentX);
      component.setAlignmentY(alignmentY);
      add(component);
    }

    /**
     * Inserts at the given stacking index and, unlike the other variant, leaves the maximum size
     * untouched.
     */
    public void addComponent(JComponent component, float alignmentX, float alignmentY, int index,
                             MouseListener mouseListener) {
      if (mouseListener != null) {
        component.addMouseListener(mouseListener);
      }
      component.setAlignmentX(alignmentX);
      component.setAlignmentY(alignmentY);
      add(component, index);
    }

  }

  /**
   * Opens whatever dialog start() last stored; it reaches the dialog through the static getter, so
   * it needs no plugin instance.
   */
  private static class DialogMouseAdapter extends MouseAdapter {
    @Override
    public void mouseReleased(MouseEvent e) {
      getExtensionsDialog().setVisible(true);
    }
  }

}
