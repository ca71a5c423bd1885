/*
 * A Swing frame that shows a TasksView, built from a SpecialistsBroker and a TaskQuery, under a
 * title made of the localized task-list label and the current user's login name. The GuiHost
 * constructors wrap the host in a broker and pass it to the broker constructor. The frame listens
 * to its own window events: each activation refreshes the view through update, and a closed event
 * disposes the frame. Escape only hides the frame, while fireProjectIsClosing hides and disposes
 * it. Showing it through setVisible(true) first re-centres it against the active frame.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.workflow.TasksView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * A window that shows a list of tasks.
 *
 */
public class TaskWindow extends JFrame implements ClosableWindow, WindowListener {

	/**
	 * Fixed size applied by setBounds, which replaces whatever size pack computed from the view's
	 * preferred size.
	 */
	private static final int WINDOW_WIDTH = 600;
	private static final int WINDOW_HEIGHT = 600;

	private final TasksView _tasksView;

	public TaskWindow(final GuiHost host) {
		this(host, TaskQuery.create().resultCount(0));
	}

	public TaskWindow(final GuiHost host, final TaskQuery query) {
		// Wraps the host so the UI, localization and user agents are all resolved through one
		// broker.
		this(GuiHostDelegatingSpecialistsBroker.from(host), query);
	}

	public TaskWindow(final SpecialistsBroker broker, final TaskQuery query) {
		// createTitle has to be static because it runs inside the super call, before any instance
		// field exists.
		super(createTitle(broker));
		setIconImage(broker.requireSpecialist(UIAgent.TYPE).getApplicationIcon());
		this._tasksView = new TasksView(broker, query);
		getContentPane().add(_tasksView.getComponent(), BorderLayout.CENTER);

		// pack lays out the view, but the setBounds call below then forces the fixed 600x600 size.
		pack();

		final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame on the screen; on a 1920x1080 screen this gives x=660 and y=240. On a
		// screen narrower or lower than 600 the offset turns negative and is clamped to 0, which
		// keeps the top-left corner on screen.
		int loc_x = (d.width - WINDOW_WIDTH) / 2;
		int loc_y = (d.height - WINDOW_HEIGHT) / 2;

		if (loc_x < 0) {
			loc_x = 0;
		}
		if (loc_y < 0) {
			loc_y = 0;
		}
		setBounds(loc_x, loc_y, WINDOW_WIDTH, WINDOW_HEIGHT);

		// Escape hides the frame without disposing it, so the same view is kept and shown again
		// later.
		final ActionListener hide = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
			}
		};
		addWindowListener(this);
		// This binding makes Escape work wherever the keyboard focus is inside the frame.
		this.getRootPane().registerKeyboardAction(hide, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	private static String createTitle(final SpecialistsBroker broker) {
		final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
		final User user = broker.requireSpecialist(UserAgent.TYPE).getUser();
		return localizationAgent.getMessage("de.galbevo.firstspirit.client_TaskListMsg") + " (" + localizationAgent.getMessage("global_User") + ": " + user.getLoginName() + ")";
	}

	public void setSelectedTasks(final List<Task> tasks) {
		_tasksView.setSelctedTasks(tasks);
	}

	public void update() {
		_tasksView.update();
	}

	/**
	 * Hides the frame first, then dispose releases its native window resources.
	 */
	public void fireProjectIsClosing() {
		setVisible(false);
		dispose();
	}

	@Override
	public void setVisible(final boolean b) {
		// The frame is re-centred each time it is shown, and hiding it leaves its position
		// unchanged.
		if (b) {
			GuiUtil.centerComponentOnScreenFromParentComponent(this, GuiUtil.getActiveFrame());
		}
		super.setVisible(b);
	}

	public void windowOpened(final WindowEvent windowEvent) {

	}

	public void windowDeactivated(final WindowEvent windowEvent) {

	}

	public void windowClosing(final WindowEvent windowEvent) {

	}

	public void windowClosed(final WindowEvent windowEvent) {
		dispose();
	}

	public void windowIconified(final WindowEvent windowEvent) {

	}

	public void windowDeiconified(final WindowEvent windowEvent) {
	}

	/**
	 * Every activation reloads the task list, so bringing the frame back into focus shows fresh
	 * data.
	 */
	public void windowActivated(final WindowEvent windowEvent) {
		update();
	}
}
