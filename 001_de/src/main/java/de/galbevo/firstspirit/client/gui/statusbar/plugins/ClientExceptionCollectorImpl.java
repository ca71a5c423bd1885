/*
 * Gathers client errors, warnings and notices into a table model, signals them through a status
 * bar label and an optional popup, and shows them in a details panel from which the user can
 * check, copy, report or move entries into a separate exception history. Entries arrive through
 * notify and collectException and are appended to ExceptionCollectorModel on the event dispatch
 * thread. Each arrival updates the label, may raise a popup and notifies every registered
 * CollectorListener with the combined active and history count. The same object also listens for
 * connection, GUI property and application tab model changes and forwards what it learns to
 * SystemData. A screenshot is attached to new entries at most once per minute, shared across all
 * instances.
 */
package de.galbevo.firstspirit.client.gui.statusbar.plugins;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ConnectionHandler;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.MediaDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.applications.AppTabConfig;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabsHandler;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplication;
import de.galbevo.firstspirit.client.gui.statusbar.StatusBarPluginExtension;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tabbing.TabModelReader;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.MediaDndUtil;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.report.ApplicationTabInfo;
import de.galbevo.firstspirit.client.report.ClientReportingAgentImpl;
import de.galbevo.firstspirit.client.report.SystemData;
import de.galbevo.firstspirit.client.ui.NotificationPopup;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsPopupMenu;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.manager.ClientApplicationManager;
import de.galbevo.firstspirit.report.CollectorListener;
import de.galbevo.firstspirit.server.ManagerProvider;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Implementation for browsing all gathered exceptions of running operations.
 */
public class ClientExceptionCollectorImpl implements ClientExceptionCollector, StatusBarPluginExtension,
		ModelChangeListener, SystemData.ApplicationTabsModelProvider {

	/**
	 * Logger class
	 */
	private static final Class<?> LOGGER = ClientExceptionCollector.class;

	/**
	 * Date/time format
	 */
	private static final DateFormat DATE_TIME_INSTANCE = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	/**
	 * Icon of this collector
	 */
	private static final ImageIcon WARNING_ICON = IconLibrary.statusBarWaring;

	/**
	 * Minimum gap before another screenshot. LAST_SCREENSHOT_TIME is static and is read and
	 * written only inside the synchronized static takeScreenshot, so the throttle is shared by all
	 * instances and by the nested model.
	 */
	private static final long DELAY_BETWEEN_SCREENSHOTS = TimeUnit.MINUTES.toMillis(1);
	private static long LAST_SCREENSHOT_TIME;

	/**
	 * Host used to read resources
	 */
	private final Host _host;

	/**
	 * Model with all collected exceptions
	 */
	private final ExceptionCollectorModel _model;

	/**
	 * modelchange dispatcher to listen to connection changes and gui properties
	 */
	private ModelChangeDispatcher _modelChangeDispatcher;

	/**
	 * Whether the exception collector is currently running
	 */
	private final AtomicBoolean _isRunning;

	/**
	 * Label to show status
	 */
	private GlowLabel _label;

	/**
	 * View for this collector
	 */
	private JPanel _detailsView;

	/**
	 * Exception history containing the entries moved out of this collector
	 */
	private final ClientExceptionHistory _exceptionHistory;

	/*
	 * Connection properties, computed from connection change and gui properties change model events
	 */
	private double _connectionSpeed;
	/**
	 * Last values read from the GUI properties map. Each is 0 when its key is missing or the map
	 * is null, and both are pushed into SystemData on every change.
	 */
	private double _projectLoadDuration;
	/**
	 * Replaced by a fresh list on every application tab change and handed out as is by
	 * getApplicationTabsModel.
	 */
	private List<ApplicationTabInfo> _applicationTabs;
	/**
	 * Guarded by synchronizing on the list itself in addListener, removeListener and onCollect.
	 */
	private final List<CollectorListener> _listener;
	/**
	 * Set through setParent. showNotification expects its component to be an
	 * IoMonitorPlugin.IoMonitorComponent and anchors the popup on its IO indicator.
	 */
	private StatusBarPluginExtension _parent;
	/**
	 * Latest connection from the connection model change. Application tab infos read it when they
	 * count registered URLs.
	 */
	private Connection _connection;

	/**
	 * Creates a new exception collector.
	 * @param host This hosts resources are used.
	 * @param registerAtActionProcessor Register this collector to the action processor for connection and
	 * 									properties change.
	 */
	public ClientExceptionCollectorImpl(Host host, boolean registerAtActionProcessor) {
		_host = host;
		_model = new ExceptionCollectorModel();
		_isRunning = new AtomicBoolean(false);
		_exceptionHistory = new ClientExceptionHistory(host);
		_listener = new ArrayList<>();
		_applicationTabs = new ArrayList<>();

		// Register at the action processor to receive model changes.
		if (registerAtActionProcessor) {
			// Registration is handed to GuiUtil.execute rather than done inline. Once registered,
			// model changes reach onModelChange.
			GuiUtil.execute(new Runnable() {
				@Override
				public void run() {
					getActionProcessor().register(ClientExceptionCollectorImpl.this);
				}
			});
		}

		// Makes this collector the source SystemData uses for the application tab list returned by
		// getApplicationTabsModel.
		SystemData.setApplicatonTabModelProvider(this);
	}

	/**
	 * Returns the lookup for the action processor.
	 *
	 * @return action processor
	 */
	private static ActionProcessor getActionProcessor() {
		// Looked up on every call rather than cached in a field.
		return LookUp.getNotNull(ActionProcessor.class);
	}

	@Override
	public void notify(final String message, LogEntry.LogLevel logLevel, final boolean showBubble) {
		// A null level is treated as INFO, so a call with null still produces an entry and an info
		// log line.
		LogEntry.LogLevel level = logLevel == null ? LogEntry.LogLevel.INFO : logLevel;
		// Only ERROR notices try to capture a screenshot. Even then, takeScreenshot gives null
		// when the last one was taken less than a minute ago.
		BufferedImage screenshot = level == LogEntry.LogLevel.ERROR ? takeScreenshot() : null;
		// Notices carry no session id, client info or throwable, and the timestamp is taken now.
		final LogEntry entry = new LogEntry(0, null, message, null, true, System.currentTimeMillis(), null, level, screenshot);
		_model.add(entry);
		// The showBubble flag decides only whether a popup may appear; the label and the listeners
		// are updated either way.
		setNewExceptionAppeared(showBubble);
		// The entry is also written to the ordinary log at its own level, with the collector
		// interface as category.
		switch (level) {
			case DEBUG:
				Logging.logDebug(message, LOGGER);
				break;
			case INFO:
				Logging.logInfo(message, LOGGER);
				break;
			case WARN:
				Logging.logWarning(message, LOGGER);
				break;
			case ERROR:
				Logging.logError(message, LOGGER);
				break;
		}
	}

	@Override
	public void collectException(String message, Throwable throwable) {
		// Unlike notify, every exception entry attempts a screenshot through the model's add
		// regardless of level, and it always asks for the popup.
		_model.add(message, throwable);
		setNewExceptionAppeared();
	}

	@Override
	public void collectException(long sessionId, String clientInfo, String message, Throwable throwable) {
		// Same as the two-argument form, but keeps the session id and client info of the reporting
		// client.
		_model.add(sessionId, clientInfo, message, throwable);
		setNewExceptionAppeared();
	}

	@Override
	public List<LogEntry> getEntries() {
		// Unmodifiable view over the model's list. Entries still waiting to be appended on the
		// event dispatch thread may not be in it yet.
		return _model.getEntries();
	}

	@Override
	public ClientExceptionHistory getHistory() {
		return _exceptionHistory;
	}

	@Override
	public JComponent getComponent() {
		// The status bar shows only the warning label, which stays hidden until the first entry
		// arrives.
		return getLabel();
	}

	@Override
	public JPanel getDetailsView() {
		// Built lazily on first request and reused afterwards. The host must be a GuiHost or the
		// cast fails.
		if (_detailsView == null) {
			_detailsView = new CollectorViewPanel((GuiHost) _host, _model);
		}

		return _detailsView;
	}

	@Override
	public Icon getIcon() {
		return IconLibrary.statusBarWaring;
	}

	@Override
	public String getName() {
		return _host.getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_Title");
	}

	@Override
	public void start() {
		_isRunning.set(true);
	}

	@Override
	public boolean isRunning() {
		return _isRunning.get();
	}

	@Override
	public void stop() {
		_isRunning.set(false);
		// Stopping also removes this object from LookUp. isRunning only reports the flag.
		LookUp.unregister(this);
	}

	@Override
	public int getTabIndex() {
		// Index 0 is this panel's tab. actionPerformed selects getTabIndex() + 1 to switch to the
		// tab after it.
		return 0;
	}

	@Override
	public float getAlignmentX() {
		return 0.0f;
	}

	@Override
	public float getAlignmentY() {
		return 0.05f;
	}

	@Override
	public void setParent(StatusBarPluginExtension parent) {
		_parent = parent;
	}

	private JLabel getLabel() {
		// Created once and hidden at first. setNewExceptionAppeared makes it visible and
		// setNoExceptionsAvailable hides it again.
		if (_label == null) {
			_label = new GlowLabel();
			_label.setIcon(WARNING_ICON);
			_label.setVisible(false);
		}

		return _label;
	}

	private void setNewExceptionAppeared() {
		// Exceptions always request a popup; only notify can suppress it.
		setNewExceptionAppeared(true);
	}

	private void setNewExceptionAppeared(final boolean showInfoBubble) {
		// The label changes and the popup run on the event dispatch thread, and the task finishes
		// by notifying listeners.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			public void run() {
				getLabel().setIcon(WARNING_ICON);
				getLabel().setVisible(true);

				// The popup needs all three conditions: the caller asked for it,
				// mustShowNotification agrees, and the label is on screen to anchor it.
				if (showInfoBubble && mustShowNotification() && getLabel().isShowing()) {
					showNotification();
				}
				onCollect();
			}
		});
		// When there is no screen or the label is not displayed, listeners are notified right away
		// as well, so they are then notified both here and from the queued task.
		if (GraphicsEnvironment.isHeadless() || !getLabel().isShowing()) {
			onCollect();
		}
	}

	private boolean mustShowNotification() {
		// Compares entries with LogEntry.equalsTo. The popup is wanted when the two newest active
		// entries differ and the two newest history entries do not. With fewer than two entries, a
		// model returns a placeholder for the missing position, so an active model with one entry
		// compares that entry with a placeholder.
		final ExceptionCollectorModel historyModel = _exceptionHistory.getModel();
		return !_model.getPreviousEntry().equalsTo(_model.getNewestEntry()) && historyModel.getPreviousEntry().equalsTo(historyModel.getNewestEntry());
	}

	private void showNotification() {
		// Any RuntimeException, such as a failed cast of the parent component or of the extensions
		// dialog, is caught and logged at debug level, so a popup problem does not stop
		// collection.
		try {
			final LogEntry logEntry = _model.getNewestEntry();
			final long timestamp = logEntry.getTimestamp();
			final String dateTime = getTimeDateString(timestamp);
			final String message = logEntry.getMessage();
			final String showDetails = _host.getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ShowDetails");

			// The popup is anchored on the IO indicator of the parent status bar component.
			// setParent must therefore have been called with a plugin whose component is an
			// IoMonitorComponent.
			final JLabel parent = ((IoMonitorPlugin.IoMonitorComponent) _parent.getComponent()).getIoIndicator();
			final Icon icon;

			// DEBUG entries fall to the default branch and share the ERROR icon.
			switch (logEntry.getLevel()) {
				case INFO:
					icon = IconLibrary.InfoIcon;
					break;
				case WARN:
					icon = IconLibrary.WarningIcon;
					break;
				case ERROR:
				default:
					icon = IconLibrary.statusBarWaring;
					break;
			}
			// The title is the localized error label, " - " and the entry's formatted time. The
			// details button opens the extensions dialog through InfoPopupAction.
			NotificationPopup.FACTORY.createErrorPopup(parent, null,
					_host.getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollector_Error") + " - " + dateTime,
					message, icon, showDetails, new InfoPopupAction((Window) IoMonitorPlugin.getExtensionsDialog()), 5000, 2);
		} catch (RuntimeException e) {
			Logging.logDebug("cannot display notification popup - " + e, e, ClientExceptionCollectorImpl.class);
		}
	}

	private void setNoExceptionsAvailable() {
		// Hides the label but still notifies listeners, whose count then includes any history
		// entries.
		getLabel().setVisible(false);
		onCollect();
	}

	private static String getTimeDateString(final long timestamp) {
		// Formats the millisecond timestamp with the shared medium date and time format of the
		// default locale.
		return getDateTimeInstance().format(timestamp);
	}

	private synchronized static Format getDateTimeInstance() {
		return DATE_TIME_INSTANCE;
	}

	@Override
	public Collection<ModelType> getModelTypes() {
		// A new dispatcher is built on every call and replaces the one onModelChange forwards to,
		// so only the receivers enrolled below stay active.
		_modelChangeDispatcher = new ModelChangeDispatcher();

		// Remembers the connection for later use by the tab infos; a null model clears it.
		ConnectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Connection>() {
			@Override
			public void onModelChange(ActionProcess process, Connection model) {
				_connection = model;
			}
		});

		GuiPropertiesHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<Map<String, Object>>() {
			@Override
			public void onModelChange(ActionProcess process, Map<String, Object> model) {
				// Values are cast to Double, so each key must hold a Double when present. A
				// missing key counts as 0.
				if (model != null) {
					Object conSpeed = model.get("connectionSpeed");
					_connectionSpeed = conSpeed != null ? (Double) conSpeed : 0d;
					Object loadDuration = model.get("projectLoadDuration");
					_projectLoadDuration = loadDuration != null ? (Double) loadDuration : 0d;
					SystemData.setProjectLoadDuration(_projectLoadDuration);
					SystemData.setConnectionSpeed(_connectionSpeed);
				} else {
					// A null map resets both values to 0 and publishes those zeros as well.
					_connectionSpeed = 0d;
					_projectLoadDuration = 0d;
					SystemData.setProjectLoadDuration(_projectLoadDuration);
					SystemData.setConnectionSpeed(_connectionSpeed);
				}
			}
		});

		ApplicationTabsHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<ApplicationTabsHandler.TabSelectionModel>() {
			@Override
			public void onModelChange(ActionProcess process, final ApplicationTabsHandler.TabSelectionModel model) {
				// A new list is built on each change, so a caller holding the previous list keeps
				// an unchanged snapshot.
				_applicationTabs = new ArrayList<>();
				if (null != model) {
					// The connection is captured once per change and tested when URLs are counted.
					final Connection connection = _connection;
					model.traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
						@Override
						public boolean evaluate(TabContext context, TabConfiguration configuration) {
							// Each tab's state is read now and frozen in the info object below.
							// Only the URL count is looked up again on every call.
							final boolean selected = context.isSelected();
							ApplicationType<?, ?> appType = null;
							if (configuration instanceof AppTabConfig) {
								appType = ((AppTabConfig) configuration).getApplicationType();
							}
							final ClientApplicationManager.AppTabRegisterStatus status = model.getStatus(context);
							String name = configuration.getTabText();

							// A tab registered under the CONTENT_INLINE_PREVIEW identifier is
							// reported as a browser application, whatever its configuration says.
							if (status != null && "CONTENT_INLINE_PREVIEW".equals(status.getIdentifier())) {
								appType = BrowserApplication.TYPE;
							}

							final ApplicationType<?, ?> finalAppType = appType;
							_applicationTabs.add(new ApplicationTabInfo() {
								@Override
								public String getName() {
									return name;
								}

								@Override
								public boolean isSelected() {
									return selected;
								}

								@Override
								public ClientApplicationManager.AppTabRegisterStatus getRegisterStatus() {
									return status;
								}

								@Override
								public ApplicationType<?, ?> getApplicationType() {
									return finalAppType;
								}

								@Override
								public int getRegisteredUrlsCount() {
									// Gives 0 when the tab has no register status or the captured
									// connection is not a ManagerProvider. Otherwise it asks the
									// ClientApplicationManager for the count under the status
									// identifier.
									if (status != null && connection instanceof ManagerProvider) {
										return ((ManagerProvider) _connection).getManager(ClientApplicationManager.class).
												getRegisteredAppUrlsCount(status.getIdentifier());
									}
									return 0;
								}
							});
							return true;
						}
					});
				}
			}
		});

		// The model types returned are those that the three enrolments above registered with the
		// dispatcher.
		return _modelChangeDispatcher.getModelTypes();
	}

	@Override
	public void addListener(CollectorListener listener) {
		synchronized (_listener) {
			_listener.add(listener);
		}
	}

	@Override
	public void removeListener(CollectorListener listener) {
		synchronized (_listener) {
			_listener.remove(listener);
		}
	}

	private void onCollect() {
		synchronized (_listener) {
			// The count is recomputed for each listener while the listener lock is held, so
			// listeners run under that lock.
			for (CollectorListener listener : _listener) {
				int count = getEntries().size();
				LogEntry newestEntry = null;
				// With no active entries, the event carries only the history size and no newest
				// entry. Otherwise it carries the active plus history size and the newest active
				// entry; for example, 3 active and 5 history entries give a count of 8.
				if (count == 0) {
					count = _exceptionHistory.getModel().getEntries().size();
				} else {
					newestEntry = _model.getNewestEntry();
					count += _exceptionHistory.getModel().getEntries().size();
				}
				listener.onCollect(new CollectorListener.CollectorEvent(this, count, newestEntry));
			}
		}
	}

	@Override
	public void onModelChange(ActionProcess process, ModelChangeEvent event) {
		// Relies on getModelTypes having created the dispatcher; before that,
		// _modelChangeDispatcher is null.
		_modelChangeDispatcher.onModelChange(process, event);
	}

	@Override
	public List<ApplicationTabInfo> getApplicationTabsModel() {
		// Returns the live list, not a copy.
		return _applicationTabs;
	}

	private static synchronized BufferedImage takeScreenshot() {
		// Takes a screenshot only when more than a minute has passed since the last one. Example:
		// with the last shot at T, a call at T + 60000 ms gives null because T is not greater than
		// T, while a call at T + 60001 ms takes a new shot and moves the mark. The mark starts at
		// 0, so the first call takes one.
		final long curentTime = System.currentTimeMillis();
		if (((curentTime - DELAY_BETWEEN_SCREENSHOTS) > LAST_SCREENSHOT_TIME)) {
			LAST_SCREENSHOT_TIME = curentTime;
			return ClientReportingAgentImpl.INSTANCE.takeBestScreenshot();
		} else {
			return null;
		}
	}

	/**
	 * A table model for displays collected exceptions/errors.
	 */
	public static class ExceptionCollectorModel extends AbstractTableModel {

		private static final long serialVersionUID = 0l;

		/**
		 * A synchronized list, so the model can be read from other threads. It is transient, so a
		 * serialized model carries no entries.
		 */
		private final transient List<LogEntry> _entries;

		ExceptionCollectorModel() {
			_entries = Collections.synchronizedList(new ArrayList<LogEntry>());
		}

		@Override
		public int getRowCount() {
			return _entries.size();
		}

		@Override
		public int getColumnCount() {
			// Column 0 holds the checked flag and column 1 the LogEntry itself, drawn by
			// StackTraceDetailRenderer.
			return 2;
		}

		/**
		 * Add a throwable to the collector list and inform repaint listeners.
		 *
		 * @param throwable throwable to add
		 */
		public void add(final Throwable throwable) {
			// An empty message is used when none is given.
			add("", throwable);
		}

		/**
		 * Add a throwable and a message to the collector list and inform repaint listeners.
		 *
		 * @param throwable throwable to add
		 */
		public void add(final String message, final Throwable throwable) {
			// Defaults the session id to 0 and the client info to null.
			add(0, null, message, throwable);
		}

		/**
		 * Add a throwable and a message to the collector list and inform repaint listeners.
		 *
		 * @param throwable throwable to add
		 */
		public void add(final long sessionId, final String clientInfo, final String message, final Throwable throwable) {
			// The timestamp is the current time.
			add(sessionId, clientInfo, message, throwable, System.currentTimeMillis());
		}

		/**
		 * Add a throwable and a message to the collector list and inform repaint listeners.
		 *
		 * @param throwable throwable to add
		 */
		public void add(final long sessionId, final String clientInfo, final String message, final Throwable throwable, long timestamp) {
			// Every entry built here tries for a throttled screenshot, so at most one entry per
			// minute across the process gets one.
			final LogEntry entry = new LogEntry(sessionId, clientInfo, message, throwable, true, timestamp, takeScreenshot());
			add(entry);
		}

		public void add(final LogEntry entry) {
			// The append and the insert event both happen in a task for the event dispatch thread,
			// which keeps table model events on Swing's thread. Callers cannot rely on the entry
			// being present when add returns.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_entries.add(entry);
					// The row index is looked up after appending; indexOf finds the first equal
					// entry.
					int index = indexOf(entry);
					fireTableRowsInserted(index, index);
				}
			});
		}

		/**
		 * Remove the given {@link LogEntry} from the model and inform the repaint listeners.
		 *
		 * @param entry the entry to delete from the model
		 */
		public void remove(final LogEntry entry) {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The index is read before removal, because afterwards the entry can no longer
					// be found.
					int index = indexOf(entry);
					_entries.remove(entry);
					fireTableRowsDeleted(index, index);
				}
			});
		}

		/**
		 * Remove the entries in the given {@link Collection}.
		 *
		 * @param entries log entries to delete
		 */
		public void remove(final Collection<LogEntry> entries) {
			// Unlike the single-entry forms, this runs on the calling thread. An empty collection
			// fires no event.
			if (!entries.isEmpty()) {
				_entries.removeAll(entries);
				fireTableDataChanged();
			}
		}

		/**
		 * Removes all log entries in the given rows.
		 *
		 * @param rows indices of rows removes (aka log entries)
		 */
		public void remove(final int[] rows) {
			// Entries are collected before any removal, so earlier removals do not shift the later
			// row indices.
			Collection<LogEntry> result = new ArrayList<LogEntry>();
			for (final int row : rows) {
				result.add(_entries.get(row));
			}
			_entries.removeAll(result);
			// The event covers the range from the first to the last given row; for example, rows
			// {1, 3} report rows 1 to 3 as deleted.
			fireTableRowsDeleted(rows[0], rows[rows.length - 1]);
		}

		/**
		 * Remove the entry in the given row (index).
		 *
		 * @param row log entry in row (index) to remove
		 */
		public void remove(final int row) {
			_entries.remove(row);
			fireTableRowsDeleted(row, row);
		}

		int getEntryRow(LogEntry logEntry) {
			return _entries.indexOf(logEntry);
		}

		/**
		 * Gets checked log entries of the model.
		 *
		 * @return Collection of selected <code>LogEntry</code>'s
		 */
		List<LogEntry> getCheckedEntries() {
			// An entry is checked when its selected flag is set, which is the flag that column 0's
			// checkbox edits.
			List<LogEntry> result = new ArrayList<LogEntry>();
			for (final LogEntry entry : _entries) {
				final boolean selected = entry.isSelected();
				if (selected) {
					result.add(entry);
				}
			}
			return result;
		}

		LogEntry getNewestEntry() {
			// An empty model returns a fresh placeholder entry instead of null, so callers can
			// compare without null checks.
			if (_entries.size() < 1) {
				return new LogEntry(null, false, 0);
			}
			return _entries.get(_entries.size() - 1);
		}

		LogEntry getPreviousEntry() {
			// With fewer than two entries the previous position is a placeholder; for example, a
			// single entry is the newest and a placeholder is the previous.
			if (_entries.size() < 2) {
				return new LogEntry(null, false, 0);
			}
			return _entries.get(_entries.size() - 2);
		}

		/**
		 * Remove all checked entries from the model.
		 */
		void removeCheckedEntries() {
			// Runs on the calling thread through remove(Collection).
			remove(getCheckedEntries());
		}

		public void clear() {
			// An empty model fires nothing. Otherwise a single rows-deleted event for row 0 is
			// sent.
			if (!_entries.isEmpty()) {
				_entries.clear();
				fireTableRowsDeleted(0, 0);
			}
		}

		private int indexOf(final LogEntry entry) {
			return _entries.indexOf(entry);
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			switch (columnIndex) {
				case 0:
					// Column 0 yields the Boolean flag and column 1 yields the entry object for
					// the detail renderer.
					return _entries.get(rowIndex).isSelected();
				case 1:
					return _entries.get(rowIndex);
			}
			// Any other column yields a placeholder string.
			return "???";
		}

		@Override
		public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
			switch (columnIndex) {
				case 0:
					// Only the checkbox column is written, and its value must be a Boolean. Edits
					// to column 1 store nothing.
					_entries.get(rowIndex).setSelected((Boolean) aValue);
			}
		}

		@Override
		public Class<?> getColumnClass(final int col) {
			switch (col) {
				case 0:
					// Returns renderer classes as column classes. initGui sets the renderers and
					// editors on the columns explicitly.
					return StackTraceDetailRenderer.BooleanRenderer.class;
				case 1:
					return StackTraceDetailRenderer.class;
				default:
					return String.class;
			}
		}

		@Override
		public String getColumnName(final int col) {
			// All names are empty because the table has no header.
			return "";
		}

		@Override
		public boolean isCellEditable(final int rowIndex, final int colIndex) {
			// Both columns are editable, so clicks reach the checkbox and the detail editor set up
			// in initGui.
			switch (colIndex) {
				case 0:
					return true;
				case 1:
					return true;
				default:
					return false;
			}
		}

		public boolean isEmpty() {
			return _entries.isEmpty();
		}

		public int size() {
			return _entries.size();
		}

		public void selectAll(final boolean select) {
			// Fires one cell update event per row for column 0; for example, three entries give
			// three events.
			for (final LogEntry entry : _entries) {
				entry.setSelected(select);
				fireTableCellUpdated(indexOf(entry), 0);
			}
		}

		public List<LogEntry> getEntries() {
			// Read-only view of the live synchronized list, not a copy.
			return Collections.unmodifiableList(_entries);
		}

		public LogEntry get(int index) {
			return _entries.get(index);
		}
	}

	/**
	 * Details panel: a two-column table over the shared model, placed above a row of buttons, with
	 * keyboard shortcuts, a context menu and a drop target for screenshot images. It moves entries
	 * into the exception history and reacts to property changes from the history panel.
	 */
	class CollectorViewPanel extends JPanel implements ActionListener, TableModelListener, PropertyChangeListener {

		/**
		 * Used both as the fixed row height and to turn a drop's y position into a row.
		 */
		final static int COLLAPSED_TABLE_ROW_HEIGHT = 90;

		private final static String ACTION_CLOSE_ON_ESC = "ESC";
		private final static String ACTION_SELECT_ALL = "SELECT_ALL";
		private final static String ACTION_DESELECT_ALL = "DESELECT_ALL";
		private final static String ACTION_ZIP_REPORT = "ZIP_REPORT";
		private final static String ACTION_COMMAND_CLOSE = "CLOSE";
		private final static String ACTION_COMMAND_SEND = "SEND";
		private final static String ACTION_COMMAND_SAVE = "SAVE";
		private final static String ACTION_COMMAND_SEEN = "SEEN";
		private final static String ACTION_COMMAND_CLIPBOARD = "REPORT";
		/**
		 * These command constants equal the action keys, so _actions lookups by either name reach
		 * the same action.
		 */
		private final static String ACTION_COMMAND_SELECT_ALL = ACTION_SELECT_ALL;
		private final static String ACTION_COMMAND_DESELECT_ALL = ACTION_DESELECT_ALL;
		private final static String ACTION_COMMAND_ZIP_REPORT = ACTION_ZIP_REPORT;

		/**
		 * Filled in installActions and used by the menu items and by enableActions.
		 */
		private final Map<String, Action> _actions;
		/**
		 * Filled in getButtonsPanel; enableButtons walks through it.
		 */
		private final Map<String, AbstractButton> _buttons;

		private JTable _table;
		private final GuiHost _host;
		private final ExceptionCollectorModel _model;
		private JScrollPane _scrollPane;
		private JPanel _buttonsPanel;

		CollectorViewPanel(final GuiHost host, final ExceptionCollectorModel model) {
			this._host = host;
			this._model = model;
			// The panel listens to its own model, so the tab title count follows every change.
			_model.addTableModelListener(this);
			_actions = new HashMap<String, Action>();
			_buttons = new HashMap<String, AbstractButton>();
			initGui();
			requestFocusInWindow();
		}

		@Override
		public void addNotify() {
			// The root pane is found through the window ancestor, which exists only once the panel
			// is in a window. Key bindings and listeners are therefore installed here rather than
			// in the constructor, and this runs again each time the panel is added.
			super.addNotify();
			installActions();
			installListener();
			updateTabTitle();
			if (_table != null) {
				// Forces a full refresh each time the panel is shown again.
				_model.fireTableDataChanged();
				_table.repaint();
			}
		}

		void updateTabTitle() {

			final JTabbedPane tabbedPane = getTabbedPane();
			// Nothing to do while the panel is not inside a tabbed pane.
			if (tabbedPane == null) {
				return;
			}
			// The tab is found by the collector's icon, so this must be the same icon object used
			// when the tab was added.
			final int index = tabbedPane.indexOfTab(getIcon());

			if (index != -1) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						String name = ClientExceptionCollectorImpl.this.getName();
						// The title is the collector name, two spaces and the entry count in
						// parentheses; with three entries it reads "Name  (3)".
						tabbedPane.setTitleAt(index, name + "  (" + _model.size() + ')');
					}
				});
			}
		}

		@Override
		public void tableChanged(final TableModelEvent e) {
			// getDetailsView creates the panel if needed, so the check below never sees null. The
			// title is refreshed on whichever panel the collector hands out.
			final JPanel panel = getDetailsView();
			if (panel != null) {
				((CollectorViewPanel) panel).updateTabTitle();
			}
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// While the history's comment panel is visible, all actions and buttons here are
			// disabled. They are enabled again when it hides.
			if ("commentsPanelVisible".equals(evt.getPropertyName())) {
				final boolean newState = (Boolean) evt.getNewValue();
				enableActions(!newState);
				enableButtons(!newState);
			} else if ("close".equals(evt.getPropertyName())) {
				// A close from the history panel hides the status label and informs listeners.
				setNoExceptionsAvailable();
			}
		}

		private JTabbedPane getTabbedPane() {
			// GuiUtil finds the tabbed pane holding the details view tab, or null when there is
			// none.
			return GuiUtil.getTabbedPaneForTab(getDetailsView());
		}

		private void installActions() {
			final Action closeOnEscapeAction = new AbstractAction() {
				private static final long serialVersionUID = 0L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Escape hides the whole window holding the panel rather than disposing of it.
					final Window window = SwingUtilities.windowForComponent(CollectorViewPanel.this);
					window.setVisible(false);
				}
			};
			closeOnEscapeAction.putValue(Action.NAME, getResourceBundle().getString("global_Close"));
			_actions.put(ACTION_CLOSE_ON_ESC, closeOnEscapeAction);

			final Action selectAllAction = new AbstractAction() {
				private static final long serialVersionUID = 0L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					_model.selectAll(true);
				}
			};
			selectAllAction.putValue(Action.NAME, getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_SelectAll"));
			_actions.put(ACTION_SELECT_ALL, selectAllAction);

			final Action deselectAllAction = new AbstractAction() {
				private static final long serialVersionUID = 0L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					_model.selectAll(false);
				}
			};
			deselectAllAction.putValue(Action.NAME, getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_DeselectAll"));
			_actions.put(ACTION_DESELECT_ALL, deselectAllAction);

			final Action zipReportAction = new AbstractAction() {
				private static final long serialVersionUID = 0L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					// Delegates to the history panel's export; nothing happens when no history
					// view exists.
					final JPanel panel = _exceptionHistory.getDetailsView();
					if (panel != null) {
						((ClientExceptionHistory.HistoryViewPanel) panel).exportReport();
					}
				}
			};
			zipReportAction.putValue(Action.NAME, getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_ZipReport"));
			_actions.put(ACTION_ZIP_REPORT, zipReportAction);

			// Bindings go on the window's root pane so that the shortcuts work wherever focus is
			// in that window. Escape closes and Ctrl+A checks all; the two bindings below deselect
			// and export.
			final JRootPane jRootPane = getRootPane();
			final ActionMap actions = jRootPane.getActionMap();
			final InputMap input = jRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_CLOSE_ON_ESC);
			actions.put(ACTION_CLOSE_ON_ESC, closeOnEscapeAction);

			input.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK), ACTION_SELECT_ALL);
			actions.put(ACTION_SELECT_ALL, selectAllAction);

			// Deselect all and the zip report use the same keystrokes as in the exception history, so
			// typing a plain A is taken by neither of them.
			input.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), ACTION_DESELECT_ALL);
			actions.put(ACTION_DESELECT_ALL, deselectAllAction);

			input.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), ACTION_ZIP_REPORT);
			actions.put(ACTION_ZIP_REPORT, zipReportAction);

			// The maps are set back on the root pane, with the input map registered for the
			// ancestor-of-focused-component condition.
			jRootPane.setActionMap(actions);
			jRootPane.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, input);
		}

		private void installListener() {
			// Listens to the history panel for its comments-panel visibility and close events,
			// which propertyChange handles.
			final JPanel panel = _exceptionHistory.getDetailsView();
			if (panel != null) {
				panel.addPropertyChangeListener("commentsPanelVisible", this);
				panel.addPropertyChangeListener("close", this);
			}
			_table.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// On release, the right button or the platform's popup trigger opens the
					// context menu.
					if (GuiUtil.isRightMouseButton(e) || e.isPopupTrigger()) {
						showBaseContextMenu(e);
					}
				}
			});
		}

		@Override
		public JRootPane getRootPane() {
			// Requires a RootPaneContainer window ancestor; called before the panel is in a
			// window, it fails on null.
			return ((RootPaneContainer) SwingUtilities.getWindowAncestor(this)).getRootPane();
		}

		private void initGui() {
			// Three columns (15 px border, fill, 15 px border) and seven rows: border, table, 50
			// px, 1 px line, 20 px gap, buttons at preferred height, border.
			double border = 15.0;
			double rowsGap = 20.0;
			double[][] size =
					{
							{border, TableLayout.FILL, border},
							{border, TableLayout.FILL, 50.0, 1.0, rowsGap, TableLayout.PREFERRED, border}
					};

			LayoutManager tbl = new TableLayout(size);
			setLayout(tbl);
			putClientProperty("Synthetica.tabbedPane.keepOpacity", true);
			putClientProperty("Synthetica.tabbedPane.keepChildrenOpacity", false);

			_table = new JTable(_model) {
				@Override
				public boolean getScrollableTracksViewportHeight() {
					// The table stretches to the viewport's height when its rows are shorter, so
					// clicks and drops on the empty space below the last row still land on the
					// table.
					final Container viewport = getParent();
					return viewport instanceof JViewport && getPreferredSize().height < viewport.getHeight();
				}
			};
			_table.putClientProperty("Synthetica.tabbedPane.keepOpacity", true);
			_table.setOpaque(false);
			_table.setRowHeight(COLLAPSED_TABLE_ROW_HEIGHT);
			// Single row selection only; cells are not selected individually.
			_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_table.setCellSelectionEnabled(false);
			_table.setRowSelectionAllowed(true);

			// Column 0 is a fixed 25 px checkbox column that both edits and renders through
			// BooleanRenderer.
			TableColumn column = _table.getColumnModel().getColumn(0);
			column.setCellEditor(new StackTraceDetailRenderer.BooleanRenderer());
			column.setCellRenderer(new StackTraceDetailRenderer.BooleanRenderer());
			column.setPreferredWidth(25);
			column.setMaxWidth(25);
			column.setMinWidth(25);
			column = _table.getColumnModel().getColumn(1);
			// Separate detail renderer instances serve as the editor and the renderer for the
			// entry column.
			column.setCellEditor(new StackTraceDetailRenderer(_host, _table));
			column.setCellRenderer(new StackTraceDetailRenderer(_host, _table));
			_table.setShowGrid(false);
			_table.setRowMargin(9);
			// No header and no grid; a 9 px row margin separates the entries.
			_table.setTableHeader(null);
			_table.putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true);
			_table.putClientProperty("DragRecognitionSupportEnabled", true);
			// Accepts copy, move and reference drops of images and attaches them as the screenshot
			// of the entry under the drop point.
			MediaDndHelper.createDropHandler(_table, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_REFERENCE, new TransferDataHandler() {
				@Override
				public boolean acceptTransfer(TransferEvent transferEvent) {
					// The drop location is converted into table coordinates, and the row under it
					// is selected as feedback while dragging.
					final Point point = SwingUtilities.convertPoint(transferEvent.getDragOrigin(), transferEvent.getLocation(), _table);
					final int currentRow = _table.rowAtPoint(point);
					if (currentRow > -1) {
						_table.setRowSelectionInterval(currentRow, currentRow);
					}
					// Accepts when the data is externalizable or a supported media flavor. Whether
					// it really is an image is checked in consumeTransfer.
					return DndHelper.isExternalizableDataFlavor(transferEvent) || MediaDndHelper.isDataFlavorSupported(transferEvent);
				}

				@Override
				public boolean consumeTransfer(TransferEvent transferEvent) {
					// external files as java transferable
					final List<EnhancedFile> enhancedFiles = MediaDndUtil.getTransferable(transferEvent.getTransferable());
					// Only the first dropped file is used, and only if the media constraints from
					// the user service class it as a picture.
					if (!enhancedFiles.isEmpty()) {
						final EnhancedFile enhancedFile = enhancedFiles.get(0);
						final MediaConstraintsAgent mediaConstraintsAgent =
								UserServiceDelegatingSpecialistsBroker.from(_host.getUserService()).requireSpecialist(MediaConstraintsAgent.TYPE);
						if (enhancedFile.isPicture(mediaConstraintsAgent)) {
							final BufferedImage bufferedImage = ImageUtil.loadImageFromFile(enhancedFile.getFile());

							final Point point = SwingUtilities.convertPoint(transferEvent.getDragOrigin(), transferEvent.getLocation(), _table);
							// The row is computed from the y position and the fixed row height. A
							// drop below the last row gives no entry.
							final int rowAtPoint = getRowForLocation(point);
							final LogEntry logEntryAtPoint = getLogEntryAtRow(rowAtPoint);
							// When no entry lies at the drop row, this branch gives up and the
							// internal media path below is tried.
							if (logEntryAtPoint != null) {
								logEntryAtPoint.setScreenShot(bufferedImage);
								// The renderer's cache for this entry is cleared so the cell is
								// redrawn with the new image; only that cell is repainted.
								StackTraceDetailRenderer.clearCache(logEntryAtPoint);
								final Rectangle cellRect = _table.getCellRect(rowAtPoint, 1, true);
								_table.repaint(cellRect);
								return true;
							}
						}
					}
					// internal media drag
					final List<TransferDataItem<Media>> draggedElements = MediaDndHelper.getInstance().getDraggedElements(transferEvent);
					if (!draggedElements.isEmpty()) {
						// Only the first dragged media element counts, and only if it is a
						// picture.
						final TransferDataItem<Media> mediaTransferDataItem = draggedElements.get(0);
						final Media data = mediaTransferDataItem.getData();
						if (data.getType() == Media.PICTURE) {
							// The picture is read in the project's master language at its original
							// resolution.
							final Picture mediaContent = (Picture) data.getMediaContent(_host.getProject().getMasterLanguage());
							try {
								final InputStream inputStream = mediaContent.getInputStream(_host.getProject().getOriginalResolution());
								final BufferedImage bufferedImage = ImageUtil.loadImageFromStream(inputStream);

								final Point point = SwingUtilities.convertPoint(transferEvent.getDragOrigin(), transferEvent.getLocation(), _table);
								final int rowAtPoint = getRowForLocation(point);
								final LogEntry logEntryAtPoint = getLogEntryAtRow(rowAtPoint);
								// A drop outside any row is refused.
								if (logEntryAtPoint == null) {
									return false;
								}
								logEntryAtPoint.setScreenShot(bufferedImage);
								StackTraceDetailRenderer.clearCache(logEntryAtPoint);
								final Rectangle cellRect = _table.getCellRect(rowAtPoint, 1, true);
								_table.repaint(cellRect);
								return true;
							} catch (final IOException e) {
								Logging.logWarning("Could not read image stream!", e, LOGGER);
								return false;
							}
						}
					}
					return false;
				}

				@Override
				public boolean hasTransferLock() {
					// Always reports the lock as held; setting it does nothing.
					return true;
				}

				@Override
				public void setTransferLock(boolean lock) {

				}
			});
			// Horizontal unit increment and vertical block increment are both 15 px.
			_scrollPane = new JScrollPane(_table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			_scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			_scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
			_scrollPane.getVerticalScrollBar().setBlockIncrement(15);
			_scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
			_scrollPane.getVerticalScrollBar().setBlockIncrement(15);

			// A one-pixel gray separator that fills row 3 across all three columns, between the
			// table and the buttons.
			final JComponent linePanel = new JPanel();
			linePanel.setOpaque(true);
			linePanel.putClientProperty("Synthetica.tabbedPane.keepOpacity", true);
			linePanel.setPreferredSize(new Dimension(getPreferredSize().width, 1));
			linePanel.setBackground(Color.GRAY);

			// TableLayout constraint strings give the cells as "col1, row1, col2, row2".
			add(_scrollPane, "1, 1, 1, 1");
			add(linePanel, "0, 3, 2, 3");
			add(getButtonsPanel(), "1, 5, 1, 5");
		}

		/**
		 * Returns the entry of the given row, or null when the row lies outside the model.
		 */
		private LogEntry getLogEntryAtRow(final int row) {
			return row >= 0 && row < _model.size() ? _model.get(row) : null;
		}

		/**
		 * Divides y by the row height and rounds down. For example, y = 200 with 90 px rows gives
		 * 2.22, so row 2; a point above the table gives a negative row, which getLogEntryAtRow
		 * maps to null.
		 */
		private int getRowForLocation(Point location) {
			int r;
			final double currentRow = location.getY() / _table.getRowHeight();
			r = (int) Math.floor(currentRow);
			return r;
		}

		JPanel getButtonsPanel() {
			// Built once. Nine columns: 30 px indent, icon buttons, gap, fill, gap, send, gap,
			// close, 0 px; three rows: 0, preferred, 12 px bottom space.
			if (_buttonsPanel == null) {

				_buttonsPanel = new JPanel();
				double border = 0.0;
				double colsGap = 10.0;
				double[][] size =
						{
								{30.0, TableLayout.PREFERRED, colsGap, TableLayout.FILL, colsGap, TableLayout.PREFERRED, colsGap, TableLayout.PREFERRED, border},
								{border, TableLayout.PREFERRED, 12.0}
						};
				LayoutManager tbl = new TableLayout(size);
				_buttonsPanel.setLayout(tbl);

				JPanel leftButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
				leftButtonsPanel.setBackground(Color.BLACK);
				leftButtonsPanel.repaint();

				// Each icon button overrides isEnabled to answer true only when at least one entry
				// is checked, so its state follows the model without explicit updates.
				AbstractButton clipboardButton = new StoreHoverButton(IconLibrary.copyToClipboard) {
					public boolean isEnabled() {
						return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
					}
				};
				clipboardButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_CopyToClipboard"));
				clipboardButton.setActionCommand(ACTION_COMMAND_CLIPBOARD);
				clipboardButton.addActionListener(this);
				leftButtonsPanel.add(clipboardButton);
				_buttons.put(ACTION_COMMAND_CLIPBOARD, clipboardButton);

				AbstractButton saveButton = new StoreHoverButton(IconLibrary.CST_save_normal) {
					public boolean isEnabled() {
						return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
					}
				};
				saveButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_GenerateReport"));
				saveButton.setActionCommand(ACTION_COMMAND_SAVE);
				saveButton.addActionListener(this);
				leftButtonsPanel.add(saveButton);
				_buttons.put(ACTION_COMMAND_SAVE, saveButton);

				AbstractButton selectAllButton = new StoreHoverButton(IconLibrary.selectAll) {
					public boolean isEnabled() {
						return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
					}
				};
				selectAllButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_SelectAll"));
				selectAllButton.setActionCommand(ACTION_COMMAND_SELECT_ALL);
				selectAllButton.addActionListener(this);
				leftButtonsPanel.add(selectAllButton);
				_buttons.put(ACTION_COMMAND_SELECT_ALL, selectAllButton);

				AbstractButton deselectAllButton = new StoreHoverButton(IconLibrary.deselectAll) {
					public boolean isEnabled() {
						return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
					}
				};
				deselectAllButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_DeselectAll"));
				deselectAllButton.setActionCommand(ACTION_COMMAND_DESELECT_ALL);
				deselectAllButton.addActionListener(this);
				leftButtonsPanel.add(deselectAllButton);
				_buttons.put(ACTION_COMMAND_DESELECT_ALL, deselectAllButton);

				AbstractButton seenButton = new StoreHoverButton(IconLibrary.workflowCloseIcon) {
					public boolean isEnabled() {
						return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
					}
				};
				seenButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_MoveElements"));
				seenButton.setActionCommand(ACTION_COMMAND_SEEN);
				seenButton.addActionListener(this);
				leftButtonsPanel.add(seenButton);
				_buttons.put(ACTION_COMMAND_SEEN, seenButton);

				_buttonsPanel.add(leftButtonsPanel, "1, 1, 1, 1, L, C");


				// Send follows the same checked-entries rule. Its width is increased by 75 px, as
				// is the width of Close.
				AbstractButton sendButton = new FsButton(getResourceBundle().getString("de.galbevo.firstspirit.chat.sendMessageMsg")) {
					public boolean isEnabled() {
						return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
					}
				};
				sendButton.setPreferredSize(new Dimension(sendButton.getPreferredSize().width + 75, sendButton.getPreferredSize().height));
				sendButton.setToolTipText(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorImpl_SendToServerTooltip"));
				sendButton.setActionCommand(ACTION_COMMAND_SEND);
				sendButton.addActionListener(this);
				_buttonsPanel.add(sendButton, "5, 1, 5, 1, R, C");
				_buttons.put(ACTION_COMMAND_SEND, sendButton);

				// Close has no override and so stays enabled.
				AbstractButton closeButton = new FsButton(getResourceBundle().getString("global_Close"));
				closeButton.setPreferredSize(new Dimension(closeButton.getPreferredSize().width + 75, closeButton.getPreferredSize().height));
				closeButton.setToolTipText(getResourceBundle().getString("global_Close"));
				closeButton.setActionCommand(ACTION_COMMAND_CLOSE);
				closeButton.addActionListener(this);
				_buttonsPanel.add(closeButton, "7, 1, 7, 1, R, C");
				_buttons.put(ACTION_COMMAND_CLOSE, closeButton);

			}
			return _buttonsPanel;
		}

		private ActionListener getRootPaneAction(final Object actionCommand) {
			// Looks the action up in the root pane's map filled by installActions; it is null if
			// that has not run.
			return getRootPane().getActionMap().get(actionCommand);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final String cmd = e.getActionCommand();
			// Close moves every entry to the history, hides the label and then runs the Escape
			// action to hide the window.
			if (ACTION_COMMAND_CLOSE.equals(cmd)) {
				moveAllEntries();
				setNoExceptionsAvailable();
				getRootPaneAction(ACTION_CLOSE_ON_ESC).actionPerformed(e);
			} else if (ACTION_COMMAND_SAVE.equals(cmd)) {
				// Save works only when the history view exists: it moves all entries, switches to
				// the history tab and opens its comment area.
				final JPanel panel = _exceptionHistory.getDetailsView();
				if (panel != null) {
					moveAllEntries();
					getTabbedPane().setSelectedIndex(getTabIndex() + 1);
					((ClientExceptionHistory.HistoryViewPanel) panel).showCommentTextArea();
				}
			} else if (ACTION_COMMAND_SEEN.equals(cmd)) {
				// Seen moves only the checked entries and then switches to the history tab.
				moveSelectedEntries();
				getTabbedPane().setSelectedIndex(getTabIndex() + 1);
			} else if (ACTION_COMMAND_CLIPBOARD.equals(cmd)) {
				ClipboardLogEntryExporter.export(_model.getCheckedEntries());
			} else if (ACTION_COMMAND_DESELECT_ALL.equals(cmd)) {
				// The select, deselect and zip commands from the buttons reuse the same actions as
				// the shortcuts.
				_actions.get(ACTION_COMMAND_DESELECT_ALL).actionPerformed(e);
			} else if (ACTION_COMMAND_SELECT_ALL.equals(cmd)) {
				_actions.get(ACTION_SELECT_ALL).actionPerformed(e);
			} else if (ACTION_COMMAND_ZIP_REPORT.equals(cmd)) {
				_actions.get(ACTION_COMMAND_ZIP_REPORT).actionPerformed(e);
			} else if (ACTION_COMMAND_SEND.equals(cmd)) {
				// Sending runs through GuiUtil.execute, and the entries move to the history after
				// the report call returns.
				GuiUtil.execute(new Runnable() {
					@Override
					public void run() {
						ClientReportingAgentImpl.INSTANCE.sendErrorReport();
						moveAllEntries();
					}
				});
			}
		}

		private void moveAllEntries() {
			// Each entry is collapsed, and the same object is handed to the history before the
			// model is emptied. Iteration runs over the read-only view.
			for (final LogEntry entry : getModel().getEntries()) {
				entry.setCollapsed(true);
				_exceptionHistory.addLogEntry(entry);
			}
			getModel().clear();
		}

		private void moveSelectedEntries() {
			for (final LogEntry entry : getModel().getCheckedEntries()) {
				// The history receives a new entry built from five fields only: session id, client
				// info, detail message, throwable and timestamp. The screenshot and the flags are
				// not passed on.
				_exceptionHistory.addLogEntry(entry.getSessionId(), entry.getClientInfo(), entry.getDetailMessage(), entry.getThrowable(), entry.getTimestamp());
			}
			getModel().removeCheckedEntries();
		}

		private ExceptionCollectorModel getModel() {
			// The same model as _model, read back from the table.
			return (ExceptionCollectorModel) _table.getModel();
		}

		private ResourceBundle getResourceBundle() {
			// Every label comes from the host's bundle, so a missing host fails fast here.
			if (getHost() == null) {
				throw new IllegalStateException("host should not be null.");
			}
			return getHost().getResourceBundle();
		}

		public GuiHost getHost() {
			return _host;
		}

		void showBaseContextMenu(MouseEvent event) {
			// The menu is rebuilt on each right-click. The first four items share the actions from
			// installActions, so enableActions also affects them.
			JPopupMenu popup = new FsPopupMenu();

			popup.add(getSelectAllItem());
			popup.add(getDeselectAllItem());
			popup.add(getZipItem());
			popup.addSeparator();
			popup.add(getCloseItem());
			popup.addSeparator();
			popup.add(getRemoveScreenShotItem());
			popup.add(getSendReportItem());

			// Only in dev mode, an extra item throws an exception on purpose.
			if (SystemSettings.isDevMode()) {
				popup.add(getGenerateExceptionItem());
			}

			popup.show(this, event.getX(), event.getY());
		}

		private JMenuItem getGenerateExceptionItem() {
			return new JMenuItem(new AbstractAction("DevMode only: Generate an Exception for Testing!!!") {

				private static final long serialVersionUID = 1426373903906003917L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					// The message carries the current time, so each generated exception differs.
					throw new NullPointerException("WTF - " + System.currentTimeMillis());
				}
			});
		}

		private JMenuItem getRemoveScreenShotItem() {
			return new JMenuItem(
					new AbstractAction(getResourceBundle().getString("fs-resource.fs.client.gui.statusbar.ClientExceptionCollectorThumbnail_Remove")) {
						private static final long serialVersionUID = 1L;

						@Override
						public boolean isEnabled() {
							// Enabled only while a table row is selected.
							return super.isEnabled() && CollectorViewPanel.this._table.getSelectedRow() > -1;
						}

						@Override
						public void actionPerformed(final ActionEvent e) {
							deleteSelectionScreenshot();
						}
					});
		}

		private JMenuItem getSendReportItem() {
			return new JMenuItem(new AbstractAction(getResourceBundle().getString("de.galbevo.firstspirit.chat.sendMessageMsg")) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isEnabled() {
					// Same rule as the Send button: at least one entry must be checked.
					return !_model.isEmpty() && !_model.getCheckedEntries().isEmpty();
				}

				@Override
				public void actionPerformed(final ActionEvent e) {
					GuiUtil.execute(new Runnable() {
						@Override
						public void run() {
							ClientReportingAgentImpl.INSTANCE.sendErrorReport();
							// As with the Send button, all entries move to the history after
							// sending, not just the checked ones.
							moveAllEntries();
						}
					});
				}
			});
		}

		private void deleteSelectionScreenshot() {
			// Works on the selected row, which the menu item's enabled check requires.
			final int selectedRow = _table.getSelectedRow();
			final LogEntry logEntry = _model.get(selectedRow);
			// Clearing the screenshot and the renderer cache, then repainting only that cell,
			// removes the image from the view.
			logEntry.setScreenShot(null);
			StackTraceDetailRenderer.clearCache(logEntry);
			final Rectangle cellRect = _table.getCellRect(selectedRow, 1, true);
			_table.repaint(cellRect);
		}

		JMenuItem getSelectAllItem() {
			final JMenuItem item = new JMenuItem();
			// The item takes its text and enabled state from the shared action.
			item.setAction(_actions.get(ACTION_COMMAND_SELECT_ALL));
			return item;
		}

		JMenuItem getDeselectAllItem() {
			final JMenuItem item = new JMenuItem();
			item.setAction(_actions.get(ACTION_COMMAND_DESELECT_ALL));
			return item;
		}

		JMenuItem getZipItem() {
			final JMenuItem item = new JMenuItem();
			item.setAction(_actions.get(ACTION_COMMAND_ZIP_REPORT));
			return item;
		}

		JMenuItem getCloseItem() {
			final JMenuItem item = new JMenuItem();
			item.setAction(_actions.get(ACTION_CLOSE_ON_ESC));
			return item;
		}

		private void enableActions(final boolean enabled) {
			// Applies to every action, so closing with Escape is also disabled while the comments
			// panel is shown.
			for (final Map.Entry<String, Action> entry : _actions.entrySet()) {
				entry.getValue().setEnabled(enabled);
			}
		}

		private void enableButtons(final boolean enabled) {
			for (final Map.Entry<String, AbstractButton> entry : _buttons.entrySet()) {
				entry.getValue().setEnabled(enabled);
			}
		}
	}

	/**
	 * Action for the popup's details button; it shows the given window.
	 */
	private static class InfoPopupAction extends AbstractAction {

		private static final long serialVersionUID = 0L;
		private final Window _window;

		private InfoPopupAction(final Window window) {
			this._window = window;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The extensions dialog may be null, in which case the button does nothing.
			if (_window != null) {
				_window.setVisible(true);
			}
		}
	}
}
