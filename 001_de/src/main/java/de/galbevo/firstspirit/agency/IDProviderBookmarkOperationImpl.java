/*
 * Lets a user bookmark one store element through a small editing panel, shown either as a flyout
 * anchored to a context component or as a dialog centred on the active window. perform picks the
 * form, and both paths wire the same panel to a SaveAction and a DiscardAction. Saving hides the
 * window, then builds an IDProviderBookmark from the panel's group, description and master flag.
 * Discarding or, for the flyout, losing focus only hides the window.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmarkPanel;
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

public class IDProviderBookmarkOperationImpl implements IDProviderBookmarkOperation {

  private final SpecialistsBroker _broker;

  /**
   * Anchor component for the flyout; it may stay null, in which case perform always uses the
   * dialog.
   */
  private Component _context;


  public IDProviderBookmarkOperationImpl(final SpecialistsBroker broker) {
    _broker = broker;
  }


  @Override
  public void setContext(final Component component) {
    _context = component;
  }

  @Override
  public void perform(final IDProvider element) {
    // Read into a local once, so the null check, the showing check and the flyout all use the same
    // component.
    final Component context = _context;
    // A component that is set but not currently on screen has no usable screen location, so it
    // also falls back to the dialog.
    if (context != null && context.isShowing()) {
      showFlyout(context, element);
    } else {
      showDialog(element);
    }
  }

  private void showFlyout(final Component source, final IDProvider element) {
    final Window sourceWindow = SwingUtilities.getWindowAncestor(source);
    final SelfDisposingWindow window = SelfDisposingWindow.create(sourceWindow, AWTUtilitiesWrapper.getTranslucencyCapableGC());
    // The window is non-opaque, as is the wrapper at 401, so the area around the bookmark panel
    // and its shadow border is not filled with a solid background.
    AWTUtilitiesWrapper.setWindowOpaque(window, false);

    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

    final JPanel contentPane = new JPanel(new BorderLayout(0, 0));
    final JPanel topPanel = new JPanel();
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
    final JPanel contextArea = new JPanel();
    contextArea.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, UIManager.getColor("activeCaptionBorder")));
    // The top strip is 15 pixels wider than the anchor and just as tall, so a 100x24 anchor gives
    // a 115x24 strip. The strip's left and right borders frame the anchor, and the glue fills the
    // rest of the row.
    final Dimension size = new Dimension(source.getWidth() + 15, source.getHeight());
    contextArea.setPreferredSize(size);
    contextArea.setMinimumSize(size);
    contextArea.setMaximumSize(size);
    topPanel.add(contextArea);
    topPanel.add(Box.createGlue());
    contentPane.add(topPanel, BorderLayout.NORTH);

    final JPanel containerWrapper = new JPanel(new BorderLayout(0, 0));
    containerWrapper.setBorder(BorderFactory.createCompoundBorder(new DropShadowBorder(UIManager.getColor("Control"), 0, 5, 1.0F, 12, false, false, true, true),
            BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder"))));
    containerWrapper.setOpaque(false);
    contentPane.add(containerWrapper, BorderLayout.CENTER);

    // The panel sets its own opaque background, because it sits inside the non-opaque wrapper.
    final IDProviderBookmarkPanel bookmarkPanel = new IDProviderBookmarkPanel(_broker);
    bookmarkPanel.setOpaque(true);
    bookmarkPanel.set(element);
    final JLabel label = new JLabel(localizationAgent.getMessage("firtspirit.toolbar.NewBookmark"));
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    bookmarkPanel.add(label, BorderLayout.NORTH);
    final SaveAction saveAction = new SaveAction(element, bookmarkPanel);
    bookmarkPanel.setSaveAction(saveAction);
    final DiscardAction cancelAction = new DiscardAction(window);
    bookmarkPanel.setDiscardAction(cancelAction);
    containerWrapper.add(bookmarkPanel, BorderLayout.CENTER);

    window.setContentPane(contentPane);
    window.pack();
    final Point location = source.getLocationOnScreen();
    // Placing the window at the anchor's screen position makes the top strip cover the anchor, so
    // the panel appears to hang below it.
    window.setLocation(location.x, location.y);
    // Clicking outside the flyout takes focus from it, and the listener then hides it. This is the
    // flyout's only way to close besides save and discard.
    window.addWindowFocusListener(new WindowFocusListener(window));
    window.setVisible(true);
    bookmarkPanel.requestFocus();
  }

  private void showDialog(final IDProvider element) {
    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
    final Window appWindow = uiAgent.getApplicationWindow();
    final Window activeWindow = GuiUtil.getActiveWindow(appWindow);
    // Checked only when assertions are enabled; otherwise a null window is passed straight on.
    assert activeWindow != null;

    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

    // create dialog
    final SelfDisposingDialog dialog = SelfDisposingDialog.create(activeWindow, true);
    dialog.setTitle(localizationAgent.getMessage("firtspirit.toolbar.NewBookmark"));

    final IDProviderBookmarkPanel bookmarkPanel = new IDProviderBookmarkPanel(_broker);
    bookmarkPanel.set(element);
    final SaveAction saveAction = new SaveAction(element, bookmarkPanel);
    bookmarkPanel.setSaveAction(saveAction);
    final DiscardAction cancelAction = new DiscardAction(dialog);
    bookmarkPanel.setDiscardAction(cancelAction);
    dialog.setContentPane(bookmarkPanel);

    dialog.pack();
    // position
    GuiUtil.centerWindow(dialog, dialog.getOwner());
    // Focus is requested before the dialog is shown, whereas the flyout requests it after
    // setVisible.
    bookmarkPanel.requestFocus();
    dialog.setVisible(true);
  }


  private static class SaveAction extends AbstractAction {
    private static final long serialVersionUID = 6925852593446435116L;

    private final transient IDProvider _element;
    private final IDProviderBookmarkPanel _bookmarkPanel;

    SaveAction(final IDProvider element, final IDProviderBookmarkPanel bookmarkPanel) {
      _element = element;
      _bookmarkPanel = bookmarkPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // The window is looked up from the panel at click time, so the same action serves both the
      // flyout and the dialog.
      final Window w = SwingUtilities.getWindowAncestor(_bookmarkPanel);
      w.setVisible(false);
      final BookmarkGroup group = _bookmarkPanel.getGroup();
      // The bookmark belongs to whatever group is selected in the panel when Save is pressed, not
      // to a group fixed when the panel was built.
      final IDProviderBookmark bookmark = group.createBookmark(IDProviderBookmark.class);
      bookmark.setElement(_element);
      bookmark.setName(_bookmarkPanel.getDescription());
      bookmark.setMaster(_bookmarkPanel.isMaster());
      bookmark.save();
    }
  }

  private static class DiscardAction extends AbstractAction {
    private static final long serialVersionUID = -7176376584097773820L;
    private final Window _window;

    DiscardAction(final Window w) {
      _window = w;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // Only hides the window; no bookmark is created.
      _window.setVisible(false);
    }
  }


  private static class WindowFocusListener extends WindowAdapter {

    private final SelfDisposingWindow _window;

    public WindowFocusListener(final SelfDisposingWindow window) {
      _window = window;
    }

    @Override
    public void windowLostFocus(final WindowEvent e) {
      _window.setVisible(false);
    }
  }

}
