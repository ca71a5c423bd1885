/*
 * Opens a form to name a bookmark group. When the context component is showing, the form appears
 * as an undecorated flyout anchored over it; otherwise it appears as a dialog centered on the
 * active window. Both paths build a BookmarkGroupPanel, prefill it when an existing group is
 * given, and attach a SaveAction and a DiscardAction. Saving renames the existing group, or asks
 * BookmarkAgent to create a shared or private group, then passes the result to the optional
 * callback. setContext must be called before perform for the flyout to be used at all.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.bookmark.BookmarkAgent;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.DropShadowBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Creates a new bookmark group. Displays a flyout or dialog to enter the name.
 */
public class CreateBookmarkGroup
{
	private final SpecialistsBroker _broker;
	/**
	 * Optional anchor. While it is null or not showing, perform falls back to the dialog.
	 */
	private Component _context;

	public CreateBookmarkGroup(final SpecialistsBroker broker)
	{
		_broker = broker;
	}

	/**
	 * Optionally specify a context component to anchor the creater edit window.
	 *
	 * @param context anchor component
	 */
	public void setContext(final Component context)
	{
		_context = context;
	}

	/**
	 * @param group to be edited or <code>null</code> to create a new group
	 * @param callback called with the modified or created group on save, may be <code>null</code>
	 */
	public void perform(final BookmarkGroup group, final UnaryProcedure<BookmarkGroup> callback)
	{
		// Read once into a local, so both the check and the flyout use the same component.
		final Component context = _context;
		// The flyout needs the anchor's on-screen location, which AWT only provides for a showing
		// component.
		if( context != null && context.isShowing() )
		{
			showFlyout(context, group, callback);
		}
		else
		{
			showDialog(group, callback);
		}
	}

	private void showFlyout(final Component source, final BookmarkGroup group, final UnaryProcedure<BookmarkGroup> callback)
	{
		final Window sourceWindow = SwingUtilities.getWindowAncestor(source);
		// The window is created on a translucency-capable configuration and made non-opaque, so
		// areas the panels leave unpainted, such as the drop shadow, are not filled with a window
		// background.
		final SelfDisposingWindow window = SelfDisposingWindow.create(sourceWindow, AWTUtilitiesWrapper.getTranslucencyCapableGC());
		AWTUtilitiesWrapper.setWindowOpaque(window, false);

		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		final JPanel contentPane = new JPanel(new BorderLayout(0, 0));
		{
			final JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

			final JPanel contextArea = new JPanel();
			contextArea.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, UIManager.getColor("activeCaptionBorder")));
			// Preferred, minimum and maximum sizes are equal, so BoxLayout keeps this strip fixed.
			// For a 200x24 source, the strip is 215x24 and the glue takes the remaining width.
			contextArea.setPreferredSize(new Dimension(source.getWidth() + 15, source.getHeight()));
			contextArea.setMinimumSize(new Dimension(source.getWidth() + 15, source.getHeight()));
			contextArea.setMaximumSize(new Dimension(source.getWidth() + 15, source.getHeight()));
			topPanel.add(contextArea);

			// make glue panel extend horizontally
			topPanel.add(Box.createGlue());
			contentPane.add(topPanel, BorderLayout.NORTH);
		}

		final JPanel containerWrapper = new JPanel(new BorderLayout(0, 0));
		// The drop shadow sits outside a 1-pixel caption-coloured line around the form.
		containerWrapper.setBorder(BorderFactory.createCompoundBorder(new DropShadowBorder(UIManager.getColor("Control"), 0, 5, 1, 12, false, false, true, true), BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder"))));
		containerWrapper.setOpaque(false);
		contentPane.add(containerWrapper, BorderLayout.CENTER);

		final BookmarkGroupPanel groupPanel = new BookmarkGroupPanel(_broker);
		groupPanel.setOpaque(true);
		// With a null group the panel stays empty, which means a new group will be created.
		if( group != null )
		{
			groupPanel.set(group);
		}
		final JLabel label = new JLabel(localizationAgent.getMessage(
				"fs-resource.fs.client.gui.navigation.user.bookmarks.BookmarksNavigationCardConfiguration_CreateBookmarkGroup"));
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		groupPanel.add(label, BorderLayout.NORTH);

		// set actions
		final SaveAction saveAction = new SaveAction(_broker, group, groupPanel, callback);
		groupPanel.setSaveAction(saveAction);
		final DiscardAction cancelAction = new DiscardAction(window);
		groupPanel.setDiscardAction(cancelAction);

		containerWrapper.add(groupPanel, BorderLayout.CENTER);

		window.setContentPane(contentPane);
		window.pack();
		// The window's top-left corner is placed on the source's top-left corner, so the context
		// strip covers the source and the form hangs below it.
		final Point location = source.getLocationOnScreen();
		window.setLocation(location.x, location.y);
		// Any focus loss, including a switch to another application, hides the flyout.
		window.addWindowFocusListener(new WindowFocusListener(window));

		window.setVisible(true);

		// give focus to the group panel
		groupPanel.requestFocus();
	}

	private void showDialog(final BookmarkGroup group, final UnaryProcedure<BookmarkGroup> callback)
	{
		final Window appWindow = _broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow();
		final Window activeWindow = GuiUtil.getActiveWindow(appWindow);
		// Checked only when assertions are enabled; otherwise a null window goes straight to
		// dialog creation.
		assert activeWindow != null;
		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final SelfDisposingDialog dialog = SelfDisposingDialog.create(activeWindow, true);
		dialog.setTitle(localizationAgent.getMessage("firtspirit.toolbar.NewBookmark"));

		final BookmarkGroupPanel bookmarkPanel = new BookmarkGroupPanel(_broker);

		if( group != null )
		{
			bookmarkPanel.set(group);
		}

		final SaveAction saveAction = new SaveAction(_broker, group, bookmarkPanel, callback);
		bookmarkPanel.setSaveAction(saveAction);

		// set CANCEL action
		final DiscardAction cancelAction = new DiscardAction(dialog);
		bookmarkPanel.setDiscardAction(cancelAction);

		dialog.setContentPane(bookmarkPanel);
		dialog.pack();
		// Centered on the owner that create set, which is the active window found above.
		GuiUtil.centerWindow(dialog, dialog.getOwner());
		bookmarkPanel.requestFocus();
		dialog.setVisible(true);
	}

	/**
	 * Shared by the flyout and the dialog. It finds its window through the panel, so it works
	 * inside either container.
	 */
	private static class SaveAction extends AbstractAction
	{
		private static final long serialVersionUID = 6925852593446435116L;

		private final SpecialistsBroker _broker;
		private final BookmarkGroup _group;
		private final BookmarkGroupPanel _groupPanel;
		private final UnaryProcedure<BookmarkGroup> _callback;

		SaveAction(final SpecialistsBroker broker, final BookmarkGroup group, final BookmarkGroupPanel groupPanel, final UnaryProcedure<BookmarkGroup> callback)
		{
			_broker = broker;
			_group = group;
			_groupPanel = groupPanel;
			_callback = callback;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			final Window window = SwingUtilities.getWindowAncestor(_groupPanel);
			// The window is hidden before the group is changed or the callback runs.
			window.setVisible(false);

			// save group changes
			if( _group != null )
			{
				// An existing group is only renamed; the panel's shared flag is ignored here.
				_group.setName(_groupPanel.getGroupName());
				if( _callback != null )
				{
					_callback.invoke(_group);
				}
			}
			else
			{
				BookmarkAgent bookmarkAgent = _broker.requireSpecialist(BookmarkAgent.TYPE);
				BookmarkGroup created;

				// The shared flag from the panel decides which agent method creates the group.
				if( _groupPanel.isShared() )
				{
					created = bookmarkAgent.createSharedGroup(_groupPanel.getGroupName());
				}
				else
				{
					created = bookmarkAgent.createGroup(_groupPanel.getGroupName());
				}

				// The callback is optional. A new group is created whether or not it is set.
				if( _callback != null )
				{
					_callback.invoke(created);
				}
			}
		}
	}

	/**
	 * Discards the dialog.
	 */
	private static class DiscardAction extends AbstractAction
	{
		private static final long serialVersionUID = -7176376584097773820L;

		/**
		 * Either the flyout window or the dialog, depending on which path built the action.
		 */
		private final Window _window;

		DiscardAction(final Window window)
		{
			_window = window;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Only hides the window; no group is created or changed.
			_window.setVisible(false);
		}
	}

	/**
	 * Hide the window when focus is lost.
	 */
	private static class WindowFocusListener extends WindowAdapter
	{
		private final SelfDisposingWindow _window;

		WindowFocusListener(final SelfDisposingWindow window)
		{
			_window = window;
		}

		@Override
		public void windowLostFocus(final WindowEvent e)
		{
			_window.setVisible(false);
		}
	}
}
