/*
 * Builds and runs the launcher's main window. main creates a LauncherContext and the frame. The
 * constructor sets up logging, one ApplicationController shared by every panel and view, an
 * optional system tray icon, and a six-row single-column GridBag layout. The window is an
 * undecorated utility frame kept near the bottom-right corner of the usable screen area, and it is
 * moved back there on each setVisible call. Other parts of the launcher are mostly reached through
 * events fired on the context: view selection, server update, application preparation and shutdown
 * preparation.
 */
package de.galbevo.firstspirit.launcher;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.event.application.ApplicationPrepareEvent;
import de.galbevo.firstspirit.launcher.event.launcher.PrepareShutdownEvent;
import de.galbevo.firstspirit.launcher.event.server.UpdateServerEvent;
import de.galbevo.firstspirit.launcher.event.view.ViewSelectionEvent;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.ui.panels.DividingPanel;
import de.galbevo.firstspirit.launcher.ui.panels.LauncherContentPanel;
import de.galbevo.firstspirit.launcher.ui.panels.LauncherTopPanel;
import de.galbevo.firstspirit.launcher.ui.panels.PrimaryApplicationsPanel;
import de.galbevo.firstspirit.launcher.ui.panels.ViewSelectionPanel;
import de.galbevo.firstspirit.launcher.ui.views.LastUsedApplicationsView;
import de.galbevo.firstspirit.launcher.ui.views.RunningApplicationsView;
import de.galbevo.firstspirit.launcher.ui.views.ServerApplicationsView;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.DynamicIconUtils;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Images;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * The main frame that is displayed to the user.
 *
 */
public class LauncherFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Gap in pixels that updateLocation leaves between the window and the right and bottom edges
	 * of the maximum window bounds.
	 */
	private static final int SCREEN_EDGE_OFFSET = 5;
	/**
	 * Initial window size in pixels; updateLocation reads getWidth and getHeight, so this size
	 * must be set before the first placement.
	 */
	private static final Dimension DEFAULT_SIZE = new Dimension(402, 626);
	private final LauncherContext _context;
	/**
	 * Result of createTrayIcon, fixed once during construction and reported by
	 * isTrayIconSupported.
	 */
	private final boolean _supportsTrayIcon;
	/**
	 * The primary applications panel and all three registered views receive this same controller
	 * instance.
	 */
	private ApplicationController _applicationController;

	/**
	 * Main method of the program.
	 *
	 * @param args The command line arguments.
	 * @throws IOException If an I/O error occurs.
	 *
	 */
	public static void main(final String[] args) throws IOException {
		LauncherContext context = new LauncherContext();
		// Constructing the frame builds the whole UI and the tray icon; the overridden setVisible
		// then shows the frame and places it in the corner.
		LauncherFrame window = new LauncherFrame(context);
		window.setVisible(true);
	}

	/**
	 * Creates a new {@code LauncherFrame}.
	 *
	 * @param context The {@code LauncherContext} of the tool.
	 * @throws HeadlessException If {@code GraphicsEnvironment.isHeadless} returns {@code true}.
	 *
	 */
	LauncherFrame(@NotNull LauncherContext context) throws HeadlessException {
		super("FirstSpirit Launcher");
		// Logging is initialized first so the version line below and any tray icon warnings are
		// recorded.
		Logging.initialize(context, new Logging.DefaultLoggingConfiguration());
		Logging.info("Starting Launcher with version " + context.getVersion(), LauncherFrame.class);
		setIconImages(UIUtils.getFSIconImages());
		_context = context;
		// The controller must exist before createUI, because the panels and views are constructed
		// with it.
		_applicationController = new ApplicationController(_context);
		// Runs after _context is assigned, because the tray menu actions capture the context.
		_supportsTrayIcon = createTrayIcon();

		createUI();
		setType(Type.UTILITY);
		setUndecorated(true);
		// Closing only hides the window; the process ends through shutdown, for example from the
		// tray quit item.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setSize(DEFAULT_SIZE);
		// Runs after setSize, because the corner position depends on the current window size.
		updateLocation();
		revalidate();
		repaint();
		createEventHandlers();
	}

	/**
	 * Returns false and logs a warning in two cases: the platform has no system tray, or any
	 * exception occurs while building or adding the icon. The frame still works without a tray
	 * icon.
	 */
	private boolean createTrayIcon() {
		if (!SystemTray.isSupported()) {
			Logging.warn("SystemTray is not supported!", LauncherFrame.class);
			return false;
		}

		try {
			final PopupMenu popup = new PopupMenu();
			final TrayIcon trayIcon = new TrayIcon(Images.ICON_64x64.getImage(),
					"FirstSpirit ToolBox");
			trayIcon.setImageAutoSize(true);
			// Clicking the tray icon defers bringToFront to a later pass of the Swing event queue,
			// which shows a hidden window again.
			trayIcon.addActionListener(e -> SwingUtilities.invokeLater(this :: bringToFront));
			final SystemTray tray = SystemTray.getSystemTray();

			final MenuItem item = new MenuItem(Localization.getString("LauncherFrame.buttons.aboutDialog"));
			item.addActionListener(e -> UIUtils.showAboutDialog(_context));
			popup.add(item);
			final MenuItem item2 = new MenuItem(Localization.getString("global_quit"));
			// The quit item calls shutdown, which ends the JVM.
			item2.addActionListener(e -> shutdown());
			popup.add(item2);

			trayIcon.setPopupMenu(popup);
			// Adding the icon to the tray can fail; that failure is caught below and turns into a
			// false result.
			tray.add(trayIcon);
		} catch (Exception e) {
			Logging.warn("Error creating tray icon!", e, LauncherFrame.class);
			return false;
		}

		return true;
	}

	private void createEventHandlers() {
		UIUtils.createHoverListener(_context, this);
	}

	/**
	 * Sets always-on-top briefly so that toFront raises the window above other windows. The flag
	 * is cleared in a later event-queue task so the window does not stay pinned on top.
	 */
	private void bringToFront() {
		setAlwaysOnTop(true);
		setVisible(true);
		toFront();
		SwingUtilities.invokeLater(() -> setAlwaysOnTop(false));
	}

	/**
	 * Returns whether tray icons are supported on the current system.
	 *
	 * @return {@code true} if tray icons are supported, {@code false} otherwise.
	 *
	 */
	public boolean isTrayIconSupported() {
		return _supportsTrayIcon;
	}

	@Override
	public void setVisible(final boolean b) {
		// Repositions on every show or hide, so the window returns to the corner even if the
		// screen bounds have changed since the last placement.
		super.setVisible(b);
		updateLocation();
	}

	/**
	 * Fills rows 0 to 5 in this order: top bar, primary applications, divider, view area, divider,
	 * view selection. The view area is created before the selection panel because the selection
	 * panel needs it.
	 */
	private void createUI() {
		JPanel mainContentPanel = new JPanel(new GridBagLayout());
		mainContentPanel.setBorder(BorderFactory.createLineBorder(Colors.LAUNCHER_BORDER.getColor()));
		UIUtils.setBackground(mainContentPanel, Colors.GRAY.getColor());
		setContentPane(mainContentPanel);

		createTopPanel(mainContentPanel);
		createPrimaryApplicationsPanel(mainContentPanel);
		createUpperDivider(mainContentPanel);
		LauncherContentPanel viewPanel = createViewPanel(mainContentPanel);
		createLowerDivider(mainContentPanel);
		createViewSelectionPanel(mainContentPanel, viewPanel);
	}

	private void createTopPanel(@NotNull JPanel contentPanel) {
		GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
		builder.fill(GridBagConstraints.HORIZONTAL);
		builder.xy(0, 0);
		builder.weightX(1.0);
		contentPanel.add(new LauncherTopPanel(this, _context), builder.create());
	}

	private void createPrimaryApplicationsPanel(@NotNull JPanel contentPanel) {
		GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
		builder.fill(GridBagConstraints.HORIZONTAL);
		builder.xy(0, 1);
		builder.weightX(1.0);
		contentPanel.add(new PrimaryApplicationsPanel(_context, _applicationController), builder.create());
	}

	private void createUpperDivider(@NotNull JPanel contentPanel) {
		GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
		builder.fill(GridBagConstraints.HORIZONTAL);
		builder.xy(0, 2);
		contentPanel.add(new DividingPanel(_context), builder.create());
	}

	@NotNull
	private LauncherContentPanel createViewPanel(@NotNull JPanel mainContentPanel) {
		final LauncherContentPanel contentPanel = new LauncherContentPanel();
		GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
		builder.fill(GridBagConstraints.BOTH);
		builder.xy(0, 3);
		// This is the only row with a vertical weight, so it takes all height the other rows leave
		// free within the 626-pixel window.
		builder.weights(1.0, 1.0);
		mainContentPanel.add(contentPanel, builder.create());
		return contentPanel;
	}

	private void createLowerDivider(@NotNull JPanel contentPanel) {
		GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
		builder.fill(GridBagConstraints.HORIZONTAL);
		builder.xy(0, 4);
		contentPanel.add(new DividingPanel(_context), builder.create());
	}

	private void createViewSelectionPanel(@NotNull JPanel contentPanel, @NotNull LauncherContentPanel viewPanel) {
		GridBagConstraintsBuilder builder = GridBagConstraintsBuilder.builder();
		builder.fill(GridBagConstraints.HORIZONTAL);
		builder.xy(0, 5);
		ViewSelectionPanel viewSelectionPanel = new ViewSelectionPanel(_context, viewPanel);
		// The three views are registered with the selection panel, which switches the shared view
		// area between them.
		viewSelectionPanel.registerView(new ServerApplicationsView(_context, _applicationController));
		viewSelectionPanel.registerView(new LastUsedApplicationsView(_context, _applicationController));
		viewSelectionPanel.registerView(new RunningApplicationsView(_context, _applicationController));
		contentPanel.add(viewSelectionPanel, builder.create());
		// The initial selection is fired only after all views are registered, so the view with
		// this id can be found.
		_context.fireEvent(new ViewSelectionEvent("lastUsedApplications"));
	}

	private void updateLocation() {
		// Only the width and height of the bounds are used, so the origin is taken as 0,0.
		// Example: with bounds of 1920x1040 and the default 402x626 size, x = 1920 - 402 - 5 =
		// 1513 and y = 1040 - 626 - 5 = 409.
		final Rectangle maximumWindowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		final int screenWidth = (int) maximumWindowBounds.getWidth();
		final int screenHeight = (int) maximumWindowBounds.getHeight();
		final int x = screenWidth - getWidth() - SCREEN_EDGE_OFFSET;
		final int y = screenHeight - getHeight() - SCREEN_EDGE_OFFSET;
		setLocation(x, y);
	}

	/**
	 * Refreshes icons, switches to the running applications view, announces the server, and raises
	 * the window. The application itself is only created and announced through
	 * ApplicationPrepareEvent; it is not run directly here.
	 */
	void startApplication(@NotNull Configuration configuration) {
		Logging.info("Launching application...", Launcher.class);
		DynamicIconUtils.updateIcons(_context, configuration);
		_context.fireEvent(new ViewSelectionEvent("runningApplications"));
		_context.fireEvent(new UpdateServerEvent(configuration));
		bringToFront();

		// start process
		final boolean primary = configuration.isPrimaryPlugin();
		Application application = new Application(_context, configuration, primary);
		_context.fireEvent(new ApplicationPrepareEvent(application));
	}

	/**
	 * Performs necessary operations and exits the application.
	 *
	 */
	public void shutdown() {
		// The shutdown preparation event is fired just before System.exit(0) terminates the JVM
		// with status 0.
		_context.fireEvent(new PrepareShutdownEvent());
		System.exit(0);
	}
}
