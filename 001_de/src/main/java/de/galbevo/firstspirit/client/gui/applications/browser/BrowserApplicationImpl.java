/*
 * Presents a browser engine inside a Swing tab and exposes URL and HTML loading, scripting, CSS
 * injection and listener notification on top of it. Open and set-content requests become action
 * events on the ActionProcessor, and getHandle later receives them, creates the browser if it can,
 * attaches its component to the panel, records a tracking hit and forwards the load. The browser
 * factory arrives through a ClientViewModel change routed by the dispatcher built in
 * getModelTypes; until then getBrowser returns null and most calls do nothing or return null.
 * Browser callbacks update the address field, scale box and tab context on the event thread and
 * are passed on to registered BrowserListeners through a single-thread executor. tearDown sets a
 * flag that makes getBrowser return null, then shuts the browser down under the creation lock and
 * unregisters from the processor.
 */
package de.galbevo.firstspirit.client.gui.applications.browser;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgentImpl;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.ClientViewHandler;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ApplicationEvents;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.control.UserSettingsProvider;
import de.galbevo.firstspirit.client.control.UserSettingsProviderImpl;
import de.galbevo.firstspirit.client.gui.JavaClientApiImpl;
import de.galbevo.firstspirit.client.gui.applications.AbstractApplicationService;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabAppearance;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabView;
import de.galbevo.firstspirit.client.gui.applications.Browser;
import de.galbevo.firstspirit.client.gui.applications.BrowserFactory;
import de.galbevo.firstspirit.client.gui.applications.BrowserNodeEventSupporting;
import de.galbevo.firstspirit.client.gui.applications.BrowserNodeHandlerBuilder;
import de.galbevo.firstspirit.client.gui.applications.DocumentGoneException;
import de.galbevo.firstspirit.client.gui.applications.Location;
import de.galbevo.firstspirit.client.gui.applications.ScaleComboBox;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.report.tracking.HitBuilders;
import de.galbevo.firstspirit.report.tracking.HitCategory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Basic and standalone tab view for usage of browser components.
 */
public class BrowserApplicationImpl
		extends Browser.Listener.Adapter
		implements BrowserApplication, ApplicationTabView<BrowserApplication>, ActionHandler, ModelChangeListener,
		           ApplicationTabAppearance
{
	/**
	 * Class passed to Logging as the source of warnings and errors.
	 */
	private static final Class<BrowserApplicationImpl> LOGGER = BrowserApplicationImpl.class;

	/**
	 * Url identifier for HTML content.
	 */
	public static final String HTML_CONTENT_URL = "HtmlContent";

	/**
	 * Name of browser application scale combo box for gui testing.
	 */
	public static final String TEST_NAME_BROWSER_APPLICATION_IMPL_SCALE_COMBO_BOX_NAME = "BrowserApplicationImpl.ScaleComboBox";

	private final UserSettingsProvider _userSettingsProvider;
	/**
	 * Guards lazy creation of _browser in getBrowser and is held for all of tearDown, so creation
	 * and shutdown never overlap.
	 */
	private final ReentrantLock _createBrowserLock = new ReentrantLock();
	private BrowserFactory _engineFactory;
	private ScaleComboBox _scaleBox;
	private TabContext _context;
	private Browser _browser;
	/**
	 * Set once factory creation has thrown and never reset, so creation is never retried
	 * afterwards.
	 */
	private boolean _browserInavailable;
	private JPanel _panel;
	private FsTextField _locationField;
	private final ActionProcessor _processor;
	private final BrowserApplicationConfiguration _configuration;
	/**
	 * Concurrent set, so listeners can be added or removed while enqueueBrowserEvent copies it.
	 */
	private final Set<BrowserListener> _browserListeners;
	/**
	 * One worker thread, so listener notifications run one after another in the order the
	 * callbacks arrived, off the browser's callback thread.
	 */
	private final ExecutorService _executor;
	/**
	 * getHandle compares event types by identity, so only the objects built in this constructor
	 * are matched.
	 */
	private final ActionEventType _urlActionEventType;
	private final ActionEventType _setHtmlContentActionEventType;
	/**
	 * Becomes true once the browser component is in the panel, which keeps initBrowserComp from
	 * adding it twice.
	 */
	private final AtomicBoolean _browserCompInitialized;
	/**
	 * Checked first in getBrowser; once set, every later getBrowser call returns null.
	 */
	private final AtomicBoolean _tearDownStarted;
	private final AbstractApplicationService _applicationService;
	/**
	 * Cached engine icon, cleared whenever a new factory arrives so getIcon works it out again.
	 */
	private Icon _icon;
	private ModelChangeDispatcher _dispatcher;
	private GuiPropertiesHandler.GuiPropertyHandler _guiPropertyHandler;

	public BrowserApplicationImpl(final ActionProcessor processor, final AbstractApplicationService applicationService,
								  final BrowserApplicationConfiguration configuration)
	{
		_processor = processor;
		final ActionEventsAgentImpl actionEventsAgent = new ActionEventsAgentImpl(processor);
		_applicationService = applicationService;
		// A null configuration falls back to the default produced by the generator.
		_configuration = configuration != null ? configuration : BrowserApplicationConfiguration.GENERATOR.invoke();
		_userSettingsProvider = new UserSettingsProviderImpl(actionEventsAgent);
		_browserListeners = new ConcurrentHashSet<BrowserListener>();
		_executor =
				Executors.newSingleThreadExecutor(ConfigurableThreadFactory.create(BrowserListener.class.getSimpleName(),
				                                                                   true));
		// Names carry the engine type, e.g. "browserApplicationOpenUrl_" followed by the
		// configured engine type.
		_urlActionEventType = new ActionEventType("browserApplicationOpenUrl_" + _configuration.getEngineType());
		_setHtmlContentActionEventType = new ActionEventType(
				"browserApplicationSetHtmlContent_" + _configuration.getEngineType());
		_browserCompInitialized = new AtomicBoolean(false);
		_tearDownStarted = new AtomicBoolean(false);
		_guiPropertyHandler = new GuiPropertiesHandler.GuiPropertyHandlerImpl(actionEventsAgent);
		// Registers this handler with the processor so the two event types reach getHandle;
		// tearDown undoes it.
		processor.register(this);
	}

	@Override
	public BrowserApplication getApplication()
	{
		return this;
	}

	@Override
	public Collection<ActionEventType> getHandleTypes()
	{
		// The two event types this handler accepts; any other type makes getHandle throw.
		return Arrays.asList(_urlActionEventType, _setHtmlContentActionEventType);
	}

	@Override
	public Handle<?> getHandle(final ActionProcess process, final ActionEvent event)
	{
		if (event.getType() == _urlActionEventType)
		{
			// This call may create the browser; when no browser can be had the request is dropped
			// but still reported as done.
			if (getBrowser() != null)
			{
				final Window activeWindow = GuiUtil.getActiveWindow(null);
				// The hit UUID is name-based, so the same event type name always yields the same
				// UUID; the screen name is the active window's class, or empty when there is none.
				final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
						.setUUID(UUID.nameUUIDFromBytes(_urlActionEventType.getName().getBytes()))
						.setCategory(HitCategory.SA.name())
						.setLabel(getClass().getName())
						.setAction(_urlActionEventType.getName())
						.setScreenName(activeWindow == null ? "" : activeWindow.getClass().getName());
				final Location location = (Location) event.getData();
				if (location != null)
				{
					// Attaches the browser component if the view has already been built; if not,
					// getViewComponent attaches it later, and the load below still goes ahead.
					initBrowserComp();
					final Browser browser = getBrowser();
					if (browser != null)
					{
						// The hit is tracked only when a browser is present, with its engine type
						// as the value.
						eventBuilder.setValue(browser.getEngineType().name()).build().track(GuiHostDelegatingSpecialistsBroker.from(LookUp.getNotNull(
								GuiHost.class)));
						browser.openUrl(location, null);
					}
				}
			}
			return Handle.done();
		}
		else if (event.getType() == _setHtmlContentActionEventType)
		{
			if (getBrowser() != null)
			{
				final Window activeWindow = GuiUtil.getActiveWindow(null);
				final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
						.setUUID(UUID.nameUUIDFromBytes(_setHtmlContentActionEventType.getName().getBytes()))
						.setCategory(HitCategory.SA.name())
						.setLabel(getClass().getName())
						.setAction(_setHtmlContentActionEventType.getName())
						.setScreenName(activeWindow == null ? "" : activeWindow.getClass().getName());
				final String html = (String) event.getData();
				if (html != null)
				{
					// Same sequence as the URL branch: attach the component, track the hit, then
					// hand the HTML to the engine.
					initBrowserComp();
					final Browser browser = getBrowser();
					if (browser != null)
					{
						eventBuilder.setValue(browser.getEngineType().name()).build().track(GuiHostDelegatingSpecialistsBroker.from(LookUp.getNotNull(
								GuiHost.class)));
						browser.setHtmlContent(html, null);
					}
				}
			}
			return Handle.done();
		}
		// Reached for any event type other than the two returned by getHandleTypes.
		throw new IllegalArgumentException("unknown event type = " + event.getType());
	}

	@Override
	public Collection<ModelType> getModelTypes()
	{
		// Builds a fresh dispatcher on each call; onModelChange uses it, so this method must run
		// before any model change arrives.
		_dispatcher = new ModelChangeDispatcher();
		ClientViewHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<ClientViewHandler.ClientViewModel>()
		{
			@Override
			public void onModelChange(final ActionProcess process, final ClientViewHandler.ClientViewModel model)
			{
				if (model != null)
				{
					// Swapping the factory only matters while no browser exists yet; an existing
					// _browser is kept.
					_engineFactory = model.getBrowserFactory(_configuration.getEngineType());
					_icon = null;
				}
			}
		});
		return _dispatcher.getModelTypes();
	}

	@Override
	public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
	{
		_dispatcher.onModelChange(process, event);
	}

	@Override
	public Store.Type getBorderType()
	{
		return null;
	}

	@Override
	public FontStyle getFontStyle()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public Icon getIcon()
	{
		if (_icon == null)
		{
			// Uses tryLock so the caller never waits on browser creation; if the lock is busy the
			// icon stays null and is worked out again on the next call.
			final Browser browser = getBrowser(false);
			if (browser != null)
			{
				switch (browser.getEngineType())
				{
					// Only the CHROME engine maps to an icon; for other engines the icon stays
					// null.
					case CHROME:
						_icon = IconLibrary.chrome;
						break;
				}

			}
		}
		return _icon;
	}

	public String getEngineVersion()
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			return browser.getVersion();
		}
		return null;
	}

	public EngineType getEngineType()
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			switch (browser.getEngineType())
			{
				case CHROME:
					return EngineType.CHROME;
			}

		}
		// Without a browser, falls back to the engine type from the configuration.
		return _configuration.getEngineType();
	}

	@Override
	public void openUrl(final String url)
	{
		if (getBrowser() == null)
		{
			// With no browser yet, asks the processor to load the configured engine before the
			// open event is sent.
			_processor.process(ApplicationEvents.loadBrowserEngine(_configuration.getEngineType()));
		}
		// The tab URL is registered with the service before the open event is processed.
		_applicationService.registerTabUrl(url);
		_processor.process(new DefaultActionEvent(_urlActionEventType, new Location(url)));
	}

	@Override
	public void openUrl(final Location location)
	{
		if (getBrowser() == null)
		{
			_processor.process(ApplicationEvents.loadBrowserEngine(_configuration.getEngineType()));
		}
		_applicationService.registerTabUrl(location.getUrl());
		_processor.process(new DefaultActionEvent(_urlActionEventType, location));
	}

	public String getUrl()
	{
		// Null when the address bar is off or the view has not been built yet.
		return _locationField != null ? _locationField.getText() : null;
	}

	@Override
	public void addBrowserListener(final BrowserListener listener)
	{
		_browserListeners.add(listener);
	}

	@Override
	public void removeBrowserListener(final BrowserListener listener)
	{
		_browserListeners.remove(listener);
	}

	public void saveTo(final String url, final File file, final ProgressListener listener) throws IOException
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			browser.saveTo(url, file, listener);
		}
		else
		{
			// Unlike the other delegating methods, saving without a browser fails instead of doing
			// nothing.
			throw new IllegalStateException("Browser is not initialized!");
		}
	}

	@Override
	public void focus()
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			browser.focus();
		}
	}

	public void setHtmlContent(final String html)
	{
		if (getBrowser() == null)
		{
			_processor.process(ApplicationEvents.loadBrowserEngine(_configuration.getEngineType()));
		}
		// Registers an identifier such as "HtmlContent(Docs)" for a page titled Docs, or
		// "HtmlContent(" plus a hex hash when no title is found.
		_applicationService.registerTabUrl(HTML_CONTENT_URL + "(" + getHtmlIdentifier(html) + ')');
		_processor.process(new DefaultActionEvent(_setHtmlContentActionEventType, html));
	}

	@Override
	public Document getCurrentDocument()
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			return browser.getCurrentDocument();
		}
		else
		{
			// A missing browser is reported as a gone document rather than as null.
			throw new DocumentGoneException();
		}
	}

	public String getCurrentTitle()
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			return browser.getCurrentTitle();
		}
		return null;
	}

	@Override
	public void executeScript(final String script)
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			browser.executeScript(script);
		}
	}

	public void executeScriptMethod(final String methodIdentifier, final Object... arguments)
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			browser.executeScriptMethod(methodIdentifier, arguments);
		}
	}

	public Object evaluateScript(final String script)
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			return browser.evaluateScript(script);
		}
		return null;
	}

	public Object evaluateScriptMethod(final String methodIdentifier, final Object... arguments)
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			return browser.evaluateScriptMethod(methodIdentifier, arguments);
		}
		return null;
	}

	@Override
	public String convertToScript(final Object object)
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			return browser.convertToScript(object);
		}
		return null;
	}

	public void inject(final Object object, final String name)
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			// The object's runtime class is passed as the injected type, so the object must not be
			// null.
			browser.inject(object, object.getClass(), name);
		}
	}

	@Override
	public void injectCSS(final String css)
	{
		final Browser browser = getBrowser();
		if (browser != null)
		{
			browser.injectCSS(css);
		}
	}

	@Override
	public <T> BrowserNodeHandlerBuilder<T> createNodeHandlerBuilder()
	{
		final Browser browser = getBrowser();
		// Returns null when there is no browser or the engine does not support node events.
		if (browser instanceof BrowserNodeEventSupporting)
		{
			return ((BrowserNodeEventSupporting) browser).createNodeHandlerBuilder();
		}
		return null;
	}

	private void enqueueBrowserEvent(final UnaryProcedure<BrowserListener> caller)
	{
		// Works on a copy, so listeners added or removed later do not change this delivery;
		// nothing is submitted when the copy is empty.
		final Set<BrowserListener> listeners = new HashSet<BrowserListener>(_browserListeners);

		if (!listeners.isEmpty())
		{
			_executor.submit(new Runnable()
			{
				@Override
				public void run()
				{
					for (final BrowserListener listener : listeners)
					{
						// Each listener is guarded on its own, so one that fails does not stop the
						// rest; a gone document is logged only as a warning.
						try
						{
							caller.invoke(listener);
						}
						catch (DocumentGoneException e)
						{
							Logging.logWarning(
									"error handling browser event. browser listener=" + listener + " - " + e, e,
									LOGGER);
						}
						catch (Exception e)
						{
							Logging.logError("error handling browser event. browser listener=" + listener + " - " + e, e,
											 LOGGER);
						}
					}
				}
			});
		}
	}

	@Override
	public JComponent getViewComponent()
	{
		// The panel is built once and returned unchanged on later calls until tearDown clears it.
		if (_panel == null)
		{
			final JPanel panel = new JPanel(new BorderLayout());
			_panel = panel;

			if (_configuration.showAddressBar())
			{
				_locationField = new FsTextField();
				_locationField.setName("tabBreadcrumbLabel");
				_locationField.setEditable(false);
				// The scale box is created only if a browser exists while the view is being built;
				// otherwise the address bar has the text field alone.
				final Browser browser = getBrowser();
				if (browser != null)
				{
					_scaleBox = new ScaleComboBox(browser, _userSettingsProvider);
					GuiUtil.setGuiTestName(_scaleBox, TEST_NAME_BROWSER_APPLICATION_IMPL_SCALE_COMBO_BOX_NAME);
				}
				final JPanel locationPanel = new JPanel();
				locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.LINE_AXIS));
				locationPanel
						.setPreferredSize(new Dimension(locationPanel.getPreferredSize().width, 30));
				locationPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
				locationPanel.add(_locationField);
				if (_scaleBox != null)
				{
					locationPanel.add(Box.createHorizontalStrut(4));
					locationPanel.add(_scaleBox);
				}
				panel.add(locationPanel, BorderLayout.SOUTH);
			}

			// Adds the browser component if a browser is available now; otherwise the next open or
			// set-content event attaches it.
			initBrowserComp();
		}
		return _panel;
	}

	private void initBrowserComp()
	{
		// Reads _panel once, so a concurrent tearDown clearing the field cannot cause a null
		// dereference here.
		final JPanel panel = _panel;
		if (panel != null && !_browserCompInitialized.get())
		{
			final Browser browser = getBrowser();
			if (browser != null)
			{
				panel.add(browser.getBrowserComponent(), BorderLayout.CENTER);
				_browserCompInitialized.set(true);
			}
		}
	}

	@Override
	public JComponent getStatusComponent()
	{
		return null;
	}

	@Override
	public void tearDown()
	{
		// Set before taking the lock, so getBrowser calls that start from now on return null at
		// once instead of creating a browser.
		_tearDownStarted.set(true);
		_createBrowserLock.lock();
		try
		{
			final JPanel panel = _panel;
			final Browser browser = _browser;
			if (panel != null && browser != null)
			{
				browser.removeBrowserListener(this);
				browser.shutDown();
				// The component is removed on the Swing event thread, after the browser has
				// already been shut down.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						panel.remove(browser.getBrowserComponent());
					}
				});
			}
			// Clearing the panel makes later initBrowserComp calls do nothing.
			_panel = null;
			if (_scaleBox != null)
			{
				_scaleBox.tearDown();
			}
			_processor.unregister(this);
		}
		finally
		{
			_createBrowserLock.unlock();
		}
	}

	@Override
	public void setContext(final TabContext context)
	{
		_context = context;
	}

	@Override
	public void onDocumentLoad(final String url)
	{
		if (_context != null)
		{
			// Marks the tab as loading; onDocumentComplete clears the property again.
			_context.setProperty("loading", Boolean.TRUE);
		}
	}

	@Override
	public void onDocumentComplete(final String url)
	{
		// The scale box is disabled on each location change and enabled again here on the event
		// thread, then the selected scale is applied to the new document.
		if (_scaleBox != null)
		{
			final ScaleComboBox box = _scaleBox;
			EventDispatchThreadHelper.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					box.setEnabled(true);
				}
			});
			updateScaleFactor();
		}
		if (_context != null)
		{
			_context.setProperty("loading", null);
		}
		final GuiHost host = LookUp.getNotNull(GuiHost.class);
		final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(host);
		// The Java client API is injected again after each completed document.
		JavaClientApiImpl.inject(getBrowser(), broker, _guiPropertyHandler);

		final UnaryProcedure<BrowserListener> caller = new UnaryProcedure<BrowserListener>()
		{
			@Override
			public void invoke(final BrowserListener listener)
			{
				listener.onDocumentComplete(url);
			}
		};
		enqueueBrowserEvent(caller);
	}

	@Override
	public void onLocationChange(final String url)
	{
		if (_locationField != null)
		{
			// UI changes are posted to the event thread; putting the caret at 0 keeps the start of
			// the URL in view.
			EventDispatchThreadHelper.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					_locationField.setText(url);
					_locationField.setCaretPosition(0);
					if (_scaleBox != null)
					{
						_scaleBox.setEnabled(false);
					}
				}
			});
		}

		final UnaryProcedure<BrowserListener> caller = new UnaryProcedure<BrowserListener>()
		{
			@Override
			public void invoke(final BrowserListener listener)
			{
				listener.onLocationChange(url);

			}
		};
		enqueueBrowserEvent(caller);
	}

	private void updateScaleFactor()
	{
		final Browser scalable = getBrowser();
		if (_scaleBox != null && scalable != null)
		{
			// Applies the factor of the item selected in the scale box to the browser's viewport.
			scalable.getViewport().setScaleFactor(_scaleBox.getSelectedItem().getFactor());
		}
	}

	private Browser getBrowser()
	{
		return getBrowser(true);
	}

	/**
	 * With forceLock the caller waits for the lock; without it tryLock is used and null is
	 * returned if the lock is busy. A browser is created only when none exists, no earlier attempt
	 * failed and a factory is set; any Throwable from create marks the engine unavailable for
	 * good.
	 */
	private Browser getBrowser(final boolean forceLock)
	{
		if (_tearDownStarted.get())
		{
			return null;
		}

		boolean locked = forceLock;
		if (forceLock)
		{
			_createBrowserLock.lock();
		}
		else
		{
			locked = _createBrowserLock.tryLock();
		}

		if (locked)
		{
			try
			{
				final BrowserFactory engineFactory = _engineFactory;
				if (_browser == null && !_browserInavailable && engineFactory != null)
				{
					try
					{
						_browser = engineFactory.create();
						// The listener is added inside the try, so a failure here also marks the
						// engine as unavailable.
						_browser.addBrowserListener(this);
					}
					catch (Throwable e)
					{
						_browserInavailable = true;
						Logging.logWarning("Could not create browser!", e, LOGGER);
					}
				}
				return _browser;
			}
			finally
			{
				_createBrowserLock.unlock();
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Looks for a case-sensitive "<title>" tag only within the first 1536 characters and takes the
	 * text up to the next '<'; 7 is the length of "<title>". For "<html><title>Docs</title>" this
	 * gives "Docs". Without a tag, or without a following '<' inside the first 1536 characters, it
	 * returns the hex hash code of the whole string; null input gives "null".
	 */
	private static String getHtmlIdentifier(final String html)
	{
		if (html != null)
		{
			final String truncated;
			if (html.length() > 1536)
			{
				truncated = html.substring(0, 1536);
			}
			else
			{
				truncated = html;
			}

			final int titleStart = truncated.indexOf("<title>");

			if (titleStart != -1)
			{
				final int titleEnd = truncated.indexOf('<', titleStart + 7);

				if (titleEnd != -1)
				{
					return truncated.substring(titleStart + 7, titleEnd);
				}
			}

			return Integer.toHexString(html.hashCode());
		}
		return "null";
	}
}
